package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadResult.Failed
import com.jetbrains.toolbox.DownloadResult.NotConnected
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.session
import java.util.Base64
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {
  /**
   * Loads and decodes profile details data from the user profile API endpoint
   */
  suspend fun provideProfileDetails(
    token: OAuthSecureToken,
    baseUrl: String
  ): SpaceProfileDetails {
    return requestDetails(
      token = token,
      url = with(SpaceAccountConstants) { "$baseUrl${SPACE_PROFILE_INFO_URL}" },
      deserializer = SpaceProfileDetails.serializer()
    )
  }

  /**
   * Loads and decodes organization details data from the organization settings API endpoint
   * and loads the organization logo if one is set
   */
  suspend fun provideOrganizationDetails(
    token: OAuthSecureToken,
    baseUrl: String
  ): OrganizationDetails {
    val orgUrl = with(SpaceAccountConstants) { "$baseUrl${SPACE_ORGANIZATION_INFO_URL}" }
    val globalSettings = requestDetails(token, orgUrl, SpaceOrganizationDetails.serializer())
    return OrganizationDetails(
      name = globalSettings.name,
      logoUrl = globalSettings.logoId?.let { logoId ->
        runCatching { requestOrganizationLogo(token, baseUrl, logoId) }.getOrNull()
      }
    )
  }

  private suspend fun <D> requestDetails(
    token: OAuthSecureToken,
    url: String,
    deserializer: DeserializationStrategy<D>
  ): D {
    val session = coroutineScope { coroutineContext.session }
    val (result, resultBytes) = session.getAsync(url, MAX_DOWNLOAD_SIZE, null, token.authorizationHeader)
    when {
      result.isSuccessful -> {
        return jsonx.decodeFromString(deserializer, String(resultBytes))
      }
      else -> throw IllegalStateException("Cannot request account details for $url with: ${result.retrieveMessage()}")
    }
  }

  /**
   * Requests the logo of the current organization in the Space Account settings and returns it as a string representation of the base64 encoded image.
   *
   * @param logoId image identifier in the settings of the current organization
   *
   * @return base64 string of the organization's logo
   */
  private suspend fun requestOrganizationLogo(
    token: OAuthSecureToken,
    baseUrl: String,
    logoId: String
  ): String {
    val session = coroutineScope { coroutineContext.session }
    val url = with(SpaceAccountConstants) { "$baseUrl$SPACE_AVATAR_URL$logoId" }
    val (result, resultBytes) = session.getAsync(url, MAX_DOWNLOAD_SIZE, authorization = token.authorizationHeader)
    when (val res = result) {
      is DownloadResult.Downloaded -> {
        res.contentType?.let { content ->
          if (content.contains(SVG_IMAGE_MIME_TYPE)) {
            error("The content type of the file at URL: $url is invalid")
          }
        }
        val encodedValue = Base64.getEncoder().encode(resultBytes)
        val base64Logo = String(encodedValue, Charsets.UTF_8)
        return "data:${res.contentType}$BASE64_IMAGE_PREFIX$base64Logo"
      }
      else -> throw IllegalStateException("Cannot load organization logo by URL $url with: ${result.retrieveMessage()}")
    }
  }

  private fun DownloadResult.retrieveMessage(): String {
    return when (this) {
      is Failed -> error
      is NotConnected -> error
      else -> this.toString()
    }
  }

}

private const val BASE64_IMAGE_PREFIX = ";base64,"
private const val SVG_IMAGE_MIME_TYPE = "image/svg"
