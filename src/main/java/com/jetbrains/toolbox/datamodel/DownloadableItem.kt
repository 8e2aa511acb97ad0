/*
 * Adds a download URL and an optional authenticator to the checksums and download size of a remote
 * signature item.
 */
package com.jetbrains.toolbox.datamodel

interface DownloadableItem : RemoteSignatureItem {
    val downloadUrl: String
    val auth: Authenticator?
}
