package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

object ApplicationPackageVerifier {
    internal fun verify(signature: RemoteSignatureItem, file: File) {
        verifyFileSize(signature, file)
        verifyChecksums(signature, file)
    }

    fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
        for (checksumA in a.checksums) {
            for (checksumB in b.checksums) {
                if ((checksumA == checksumB)) {
                    return true
                }
            }
        }

        return false
    }
}
