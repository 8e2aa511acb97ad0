package com.jetbrains.toolbox.datamodel

/**
 * What a downloaded file is checked against.
 */
interface RemoteSignatureItem {
    val checksums: List<RemoteChecksum>
    val downloadSize: Long
}
