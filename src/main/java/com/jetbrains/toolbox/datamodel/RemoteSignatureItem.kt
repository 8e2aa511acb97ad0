/*
 * Describes a remote item by its list of checksums and its download size.
 */
package com.jetbrains.toolbox.datamodel

interface RemoteSignatureItem {
    val checksums: List<RemoteChecksum>
    val downloadSize: Long
}
