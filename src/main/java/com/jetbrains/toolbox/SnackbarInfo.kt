/*
 * Builds the in-app snackbar notifications as immutable values, with one companion factory per
 * situation. Each factory picks a header, body and button labels, mostly localized through i18n.tr
 * or i18n.tra, and adds an optional FusEnums.NotificationType and a display duration. Every
 * message key comes by fixed index from one shared strings table. That table is filled once when
 * the companion initializes: two encoded blobs are split into length-prefixed entries by
 * decodeBlob, and each entry is XORed back to text by unmask and decode. So each index depends on
 * where its entry sits in the blobs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.tra

/**
 * The private constructor forces callers through the factories. Header, body and labels are not
 * stored; they are only combined into the two legacy fields.
 */
class SnackbarInfo private constructor(
    header: String,
    body: String,
    actionLabel: String? = null,
    dismissLabel: String? = null,
    val notificationType: FusEnums.NotificationType? = null,
    val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite
) {
    /**
     * The !! makes construction throw if joining header and body yields null.
     */
    val legacyMessage: String = Strings(header, body).join()!!
    /**
     * Unlike legacyMessage, a null result is kept here, since some factories pass no labels.
     */
    val legacyActionLabel: String? = Strings(actionLabel, dismissLabel).join()

    companion object {

        // Message keys and constants are kept encoded and decoded once when the companion is initialized.
        private val strings: Array<String> = decodeStrings()

        fun closeIDEs(): SnackbarInfo {
            return SnackbarInfo(
                i18n.tr(strings[36]),
                i18n.tr(strings[53]),
                actionLabel = i18n.tr(strings[50]),
                dismissLabel = i18n.tr(strings[21]),
                notificationType = FusEnums.NotificationType.CLOSE_IDES_PROMPT
            )
        }

        // The order of proxyUrl and strings[10] must match the placeholders in the message for
        // strings[24].
        fun editProxySettings(proxyUrl: String): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[49]),
                body = i18n.tr(strings[24], proxyUrl, strings[10]),
                actionLabel = i18n.tr(strings[29]),
                dismissLabel = i18n.tr(strings[60]),
                notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT
            )
        }

        // All issues become one newline-separated argument, so an empty list gives an empty
        // string. No dismiss label is offered.
        fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[27]),
                body = i18n.tr(
                    strings[54],
                    strings[10],
                    version,
                    compatibilityIssues.joinToString("\n")
                ),
                actionLabel = i18n.tr(strings[47]),
                dismissLabel = null,
                notificationType = FusEnums.NotificationType.COMPATIBILITY_ISSUES_NOTIFICATION
            )
        }

        // This uses a Short duration and sets no notification type.
        fun toolLogsNotFound(toolName: String): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[55]),
                body = i18n.tr(strings[64], toolName),
                actionLabel = i18n.tr(strings[47]),
                duration = InAppNotificationDuration.Short
            )
        }

        fun uninstallFeedback(toolName: String): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[6], toolName),
                body = i18n.tr(strings[4]),
                actionLabel = i18n.tr(strings[15]),
                dismissLabel = i18n.tr(strings[35]),
                notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
                duration = InAppNotificationDuration.Long
            )
        }

        fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[20]),
                body = i18n.tr(
                    strings[34],
                    certInfo.subject,
                    certInfo.issuer,
                    certInfo.validTo,
                    certInfo.sha256fingerprint
                ),
                actionLabel = i18n.tr(strings[63]),
                dismissLabel = i18n.tr(strings[45]),
                notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT
            )
        }

        // The body is the raw error text, passed through without translation.
        fun updateError(error: String): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[40]),
                body = error,
                actionLabel = i18n.tr(strings[32]),
                dismissLabel = i18n.tr(strings[28]),
                notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
                duration = InAppNotificationDuration.Long
            )
        }

        fun statisticsWasSent(): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[42]),
                body = i18n.tr(strings[43]),
                actionLabel = i18n.tr(strings[47])
            )
        }

        // i18n.tra takes key-to-value pairs, and strings[10] is supplied under key strings[9] in
        // both the body and the action label.
        fun enterpriseMinimumSupportedVersion(
            organization: String,
            version: String,
        ): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[52]),
                body = i18n.tra(
                    strings[57],
                    strings[9] to strings[10],
                    strings[23] to organization,
                    strings[1] to version
                ),
                actionLabel = i18n.tra(
                    strings[30],
                    strings[9] to strings[10]
                ),
                dismissLabel = i18n.tr(strings[21]),
                notificationType = null,
                duration = InAppNotificationDuration.Indefinite,
            )
        }

        // Unlike the previous factory, there is no dismiss label and a different header and body
        // key.
        fun enterpriseMinimumSupportedVersionNoUpdate(
            organization: String,
            version: String,
        ): SnackbarInfo {
            return SnackbarInfo(
                header = i18n.tr(strings[3]),
                body = i18n.tra(
                    strings[14],
                    strings[12] to strings[18],
                    strings[23] to organization,
                    strings[1] to version
                ),
                actionLabel = i18n.tr(strings[46]),
                dismissLabel = null,
                notificationType = null,
                duration = InAppNotificationDuration.Indefinite,
            )
        }

        // The table entries are used directly without i18n.tr, so these texts are not translated.
        fun test(): SnackbarInfo {
            return SnackbarInfo(
                header = strings[38],
                body = strings[25],
                actionLabel = strings[47],
                dismissLabel = strings[21]
            )
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Both blobs together must fill all 65 slots. The unchecked cast below does not check
            // for slots left null.
            val result = arrayOfNulls<String>(65)
            // The first blob writes from index 0, and the second continues at the count this call
            // returns.
            var count = decodeBlob("", 35, 53, result, 0)
            count = decodeBlob("", 6, 58, result, count)
            return result as Array<String>
        }

        // Each entry after the first is prefixed by a char holding its length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Position starts at -1 because each pass first steps over the length char. For the
            // first entry, position becomes 0 and chars 0 to 34 are read, then position is 35. If
            // the blob is longer, blob[35] gives the next length and reading resumes at 36.
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, unmask(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    // The returned index is start plus the number of entries decoded, which is the
                    // next free slot.
                    return index
                }
                length = blob[position].code
            }
        }

        // Only single-char entries get an extra XOR with 0xf. Longer entries pass through
        // unchanged.
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7, so index 8 uses 77, like index 1. It is combined
                // with the blob's key before XORing.
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 77
                    2 -> 81
                    3 -> 105
                    4 -> 19
                    5 -> 9
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical instance, so equal table entries share one object.
            return String(chars).intern()
        }
    }
}
