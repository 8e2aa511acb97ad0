/*
 * Models one application entry read from a remote feed, with its identity, versions, quality,
 * licensing, package and install or uninstall actions. It fulfils DownloadableItem by passing
 * checksums, URL, size and auth through from its package. The companion comparators order items by
 * major version and build, or by quality first. The date helpers turn optional strings into dates
 * and return null when parsing fails instead of throwing.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

@Serializable
data class RemoteFeedItem(
    @SerialName("id") val applicationType: String,
    val name: String,
    val supersedes: List<SupersededApplication> = listOf(),
    val vendor: Vendor? = null,
    val description: String = "",
    @SerialName("description_i18n") val descriptionTranslated: Map<String, String> = mapOf(),
    @SerialName("order_value") val orderValue: Int = 0,
    val expires: String = "",
    val released: String = "",
    val launched: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("home_url") val homeUrl: String = "",
    @SerialName("home_url_i18n") val homeUrlTranslated: Map<String, String> = mapOf(),
    val version: String,
    @SerialName("major_version") val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
    val build: String,
    val quality: ApplicationQuality = ApplicationQuality.default,
    @SerialName("whats_new") val whatsNew: WhatsNew? = null,
    @SerialName("supported_languages") val languages: List<SupportedLanguage> = listOf<SupportedLanguage>(),
    val licensing: RemoteFeedItemLicensing? = null,
    @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
    val `package`: ApplicationPackage,
    @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,
    @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
    val uninstall: UninstallOptions? = null,
    val activation: Activation? = null,
    @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    @SerialName("product_overview") val productOverview: ProductOverview? = null
) : DownloadableItem {
    companion object {
        /**
         * Puts higher major versions first, then higher builds first within the same major
         * version, because it compares app2's build against app1's and so reverses Version's own
         * ordering.
         */
        val compareByVersion = Comparator<RemoteFeedItem> { app1, app2 ->
            if (app1.majorVersion == app2.majorVersion) {
                Version(app2.build).compareTo(Version(app1.build))
            } else app2.majorVersion.compareTo(app1.majorVersion)
        }

        /**
         * Higher quality order comes first. On a tie it calls compareByVersion with the arguments
         * swapped, which reverses that order, so within one quality lower major versions and
         * builds come first.
         */
        val compareByQualityAndVersion = Comparator<RemoteFeedItem> { app1, app2 ->
            if (app1.qualityOrder().compareTo(app2.qualityOrder()) == 0) {
                compareByVersion.compare(app2, app1)
            } else app2.qualityOrder().compareTo(app1.qualityOrder())
        }
        /**
         * Has the same body as compareByVersion; the item name is never compared.
         */
        val compareByNameAndVersion = Comparator<RemoteFeedItem> { app1, app2 ->
            if (app1.majorVersion == app2.majorVersion) {
                Version(app2.build).compareTo(Version(app1.build))
            } else app2.majorVersion.compareTo(app1.majorVersion)
        }
    }

    fun isValid(): Boolean {
        // Online items skip the checks below, since their empty version would otherwise fail them.
        if (isOnline()) return true
        // An empty string counts as a missing value.
        val result = applicationType != "" && version != "" && `package`.isValid()
        if (!result) Logger.error("Found item that is invalid $applicationType $version ${`package`.isValid()}")
        return result
    }

    // This matches exactly the case that isValid exempts: type jetbrains_client, an empty version
    // and a Zip package.
    fun isOnline(): Boolean = applicationType == "jetbrains_client" && version == "" && `package`.type == ApplicationPackageType.Zip

    val supersededTypes: List<String>
        get() = supersedes.map { it.id }

    fun getMajorReleaseDate(): LocalDate? {
        return try {
            // If licensing or its releaseDate is null, LocalDate.parse throws on the null text,
            // and the catch below turns that into a null result.
            LocalDate.parse(licensing?.releaseDate, DateTimeFormatter.ISO_DATE)
        } catch (t: Throwable) {
            // A failure is logged only when a license is required, so missing dates on free items
            // stay silent.
            if (licensing?.required == true) {
                Logger.debug("Failed to parse major releaseDate of ${presentableFullNameAndVersionAndBuild}: $t")
            }
            null
        }
    }

    fun getBuyURL(): String {
        return licensing?.buyUrl ?: homeUrl
    }

    val presentableFullName: String
        get() = name

    val presentableDescription: String
        get() = description

    // An empty version leaves out the trailing space, e.g. "App" instead of "App ".
    val presentableFullNameAndVersion: String
        get() = if (version.isEmpty()) name else "$name $version"

    // The "EAP" label is added whatever the quality is.
    val presentableFullNameAndVersionAndBuild: String
        get() = "$name $version EAP $build"

    fun getPostInstallSteps(): List<AdditionalInstallStep> = afterInstall?.steps ?: emptyList()

    fun getBeforeUninstallSteps(): List<AdditionalInstallStep> = beforeUninstall?.steps ?: emptyList()

    fun qualityOrder() = quality.order

    fun versionOrder() = majorVersion.order

    fun getExpirationDate(): Instant? =
        expires.let {
            try {
                // LocalDateTime.from drops any offset written in the text and reads the time in
                // the system's current offset, not the offset in force on that date. An empty or
                // malformed string gives null.
                LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(it)).toInstant(OffsetDateTime.now().offset)
            } catch (throwable: Throwable) {
                null
            }
        }

    val launchDate: Instant?
        get() = try {
            // Parsing goes through the extension that FreshnessPeriod provides; an empty string or
            // any failure gives null.
            if (launched.isEmpty()) null else with(FreshnessPeriod) { launched.parseFreshnessDate() }
        } catch (t: Throwable) {
            null
        }

    fun toJson(): JsonObject {
        // The cast holds because a class serialized by its own serializer encodes as a JSON
        // object.
        return jsonx.encodeToJsonElement(serializer(), this) as JsonObject
    }

    // All DownloadableItem members are passed through from the package.
    override val checksums: List<RemoteChecksum>
        get() = `package`.checksums

    override val downloadUrl: String
        get() = `package`.url

    override val downloadSize: Long
        get() = `package`.size

    override val auth: Authenticator?
        get() = `package`.auth

    fun isEqualByID(that: RemoteFeedItem): Boolean {
        // Identity depends on type and build only, so items that differ in version or any other
        // field still match, unlike the data class equals.
        return this.applicationType == that.applicationType && this.build == that.build
    }

    override fun toString(): String {
        return "Remote application: ${presentableFullNameAndVersionAndBuild}"
    }
}
