/*
 * Models one serialized patch taking an application from one build to another, exposing its url
 * and size as a DownloadableItem and ordering patches by source build, then by target build.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemotePatchItem(
  @SerialName("application_id") val applicationType: String,
  @SerialName("from_build") val buildFrom: String,
  @SerialName("to_build") val buildTo: String,
  val os: RemoteOs,
  val type: String,
  val url: String,
  val size: Long,
  override val checksums: List<RemoteChecksum>,
  override val auth: Authenticator? = null,
  val command: List<String> = emptyList(),
  val asserts: PatchAsserts? = null,
) : Comparable<RemotePatchItem>, DownloadableItem {

  override val downloadUrl: String
    get() = url

  override val downloadSize: Long
    get() = size

  fun isValid(): Boolean {
    // Only the three identifiers are checked for emptiness; os, url, size and checksums are not
    // validated.
    return applicationType != "" && buildFrom != "" && buildTo != ""
  }

  /**
   * Builds are compared as Version values, not strings; target builds decide only when source
   * builds are equal.
   */
  override operator fun compareTo(other: RemotePatchItem): Int =
    if (buildFrom == other.buildFrom) {
      Version(buildTo).compareTo(Version(other.buildTo))
    }
    else {
      Version(buildFrom).compareTo(Version(other.buildFrom))
    }
}
