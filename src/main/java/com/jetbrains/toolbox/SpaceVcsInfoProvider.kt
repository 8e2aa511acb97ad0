/*
 * Turns a project's VCS URLs into VcsInfo entries tagged with a repository provider.
 * provideInfosIfExist first matches the URLs against the given Space projects by full path and
 * reuses the provider from each matched project's first VcsInfo. Only if no URL matches does it
 * parse every URL via getOrRetrieve. There, getDomain picks the provider domain from the host and
 * the service's known instances. These lookups compare against entries of a string table built in
 * the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.net.URI
import org.tinylog.kotlin.Logger

class SpaceVcsInfoProvider(
    private val spaceService: SpaceService
) {
    fun provideInfosIfExist(spaceProjects: List<Project>, projectVcsUrls: List<String>): List<VcsInfo> {
        val spaceVcsProjectByFullPath = spaceProjects
            .associateBy { it.fullPath }

        // Keeps only URLs equal to some project's fullPath; the provider is null when that project
        // reports no VcsInfo.
        val jbaVcsProvided = projectVcsUrls
            .mapNotNull { url ->
                spaceVcsProjectByFullPath[url]?.let { project ->
                    VcsInfo(url, project.getVcsInfo().firstOrNull()?.repoProvider)
                }
            }

       // A single matching URL is enough to skip the fallback for all the other URLs.
       return  jbaVcsProvided.ifEmpty { projectVcsUrls.mapNotNull { getOrRetrieve(it) } }
    }


    private fun getOrRetrieve(cloneUrl: String): VcsInfo? {
        // URLs that yield no URI are dropped rather than failing the whole list.
        val uri = cloneUrl.toURI() ?: return null
        val domain = getDomain(uri) ?: return null

        return VcsInfo(
            remoteUrl = cloneUrl,
            repoProvider = RepoProvider(
                type = RepoType.Space,
                domain = domain
            )
        )
    }

    private fun getDomain(cloneURI: URI): String? {
        val host = cloneURI.host

        if (host == null) {
            Logger.warn(strings[1] + cloneURI)
            return null
        }

        return if (host == strings[0]) {
            // When the host equals the table entry, the domain is taken from the URL path, and a
            // fixed suffix is appended to it.
            val domain = cloneURI.path.split("").first { it.isNotEmpty() }
            domain + strings[8]
        } else {
            val domain = host.substringAfter(strings[7])
            // Reads the current snapshot of serviceInstances; a domain not listed there yields
            // null, so the URL is dropped.
            val isSpaceDomain = spaceService.serviceInstances.value
                .map { it.domain }
                .contains(domain)

            if (isSpaceDomain) {
                domain
            } else {
                null
            }
        }
    }

    companion object {
        // String table, unpacked from two segments of length-prefixed scrambled chunks
        private val strings: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 19
            var key = 127
            var offset = -1
            var secondSegment = false
            // Each pass decodes one chunk whose length is read from the character before it. When
            // the first segment runs out, the loop restarts once on the second segment with its
            // own key and chunk length.
            while (true) {
                offset++
                result[count++] = decode(key, xorChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondSegment) break
                secondSegment = true
                data = ""
                dataLength = data.length
                chunkLength = 4
                key = 106
                offset = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a one-character input has its sole character flipped with 0x35 before decoding.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles every seven positions;
         * interning shares equal results.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 2
                    2 -> 76
                    3 -> 30
                    4 -> 13
                    5 -> 75
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
