/*
 * Holds a repository remote URL with an optional provider and decides whether two such records
 * point at the same repository. isSimilar parses both URLs with UrlParser and requires host and
 * port to match. Paths are then compared, and protocols may differ only in set ways, with a
 * special rule for one host. The string table the comparison reads is built once in the companion
 * object when the class loads, before NO_VCS is created. equals and hashCode use both constructor
 * fields, while getRemoteUrl can be overridden.
 */
package com.jetbrains.toolbox.datamodel

/**
 * isSimilar and equals read the constructor URL directly, so an overridden getRemoteUrl does not
 * change how two instances compare.
 */
open class VcsInfo(private val remoteUrl: String, val repoProvider: RepoProvider? = null) {
  companion object {
    // Masked string constants, unpacked once when the class is loaded
    private val texts: Array<String?> = unpackTexts()

    /**
     * A shared instance with a blank URL and no provider, equal to any other VcsInfo built with
     * the same arguments.
     */
    val NO_VCS = VcsInfo("")

    private fun unpackTexts(): Array<String?> {
      // There are 13 slots, so both blobs together must yield at most 13 segments or the store
      // throws ArrayIndexOutOfBoundsException.
      val table = arrayOfNulls<String>(13)
      // The second call starts at the count returned by the first, so its segments follow on in
      // the table.
      val count = unpackBlob("", 5, 94, table, 0)
      unpackBlob("", 5, 79, table, count)
      return table
    }

    // Each blob holds segments; the first has a fixed length, every later one is preceded by its length char
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each segment is unmasked with the blob's key and stored, then the offset moves past it.
        table[count++] = unmask(key, blob.substring(offset, offset + length))
        offset += length
        if (offset >= blob.length) {
          return count
        }
        // The char after a segment gives the next segment's length by its code, e.g. a char with
        // code 3 means the next 3 chars.
        length = blob[offset].code
        offset++
      }
    }

    private fun unmask(key: Int, segment: String): String {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        // A one-char segment gets this extra xor before the loop masks it again.
        chars[0] = (chars[0].code xor 0x6c).toChar()
      }
      for (index in chars.indices) {
        // The mask repeats every 7 indexes and is xored with the key, e.g. key 94 at index 0 gives
        // 94 xor 84 = 10.
        val mask = when (index % 7) {
          0 -> 84
          1 -> 93
          2 -> 15
          3 -> 121
          4 -> 39
          5 -> 92
          else -> 108
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal strings share one instance.
      return String(chars).intern()
    }
  }

  open suspend fun getRemoteUrl(): String {
    return remoteUrl
  }

  fun isSimilar(right: VcsInfo): Boolean {
    // Host and port must match exactly before path or protocol are looked at.
    val thisUrlParser = UrlParser(this.remoteUrl)
    val otherUrlParser = UrlParser(right.remoteUrl)
    if (thisUrlParser.host != otherUrlParser.host || thisUrlParser.port != otherUrlParser.port) {
      return false
    } else {
      // A null path counts as blank on both sides.
      var path = thisUrlParser.path?:""
      val normalizedPath = if (path.endsWith("")) path else "${path}"
      val otherPath = otherUrlParser.path?:""
      val otherNormalizedPath = if (otherPath.endsWith("")) otherPath else "${otherPath}"
      if(thisUrlParser.host == texts[8]) {
        // The cut is always 5 chars, whatever the length of the suffix matched.
        val trimmedPath = if(normalizedPath.endsWith(texts[0]!!)) normalizedPath.substring(0, normalizedPath.length - 5) + "" else normalizedPath
        val otherTrimmedPath = if(otherNormalizedPath.endsWith(texts[11]!!)) otherNormalizedPath.substring(0, otherNormalizedPath.length - 5) + "" else otherNormalizedPath
        // Paths must match after trimming, and protocols must be equal or both fall in the
        // accepted set, which includes blank.
        if (trimmedPath != otherTrimmedPath) {
          return false
        } else if (!(
            thisUrlParser.protocol == otherUrlParser.protocol || setOf(texts[10], texts[1], texts[6], "").contains(thisUrlParser.protocol) && setOf(texts[10], texts[1], texts[6], "").contains(otherUrlParser.protocol)
            )
        ) {
          return false
        }
      } else if (normalizedPath != otherNormalizedPath) {
        return false
      } else if (
        !(thisUrlParser.protocol == otherUrlParser.protocol || (thisUrlParser.protocol == "" && (otherUrlParser.protocol == texts[3] || otherUrlParser.protocol==texts[5])) ||
        ((thisUrlParser.protocol == texts[3] || thisUrlParser.protocol==texts[5]) && otherUrlParser.protocol == ""))
      ) {
        // For other hosts, protocols must be equal, or one must be blank while the other is
        // texts[3] or texts[5], checked both ways round.
        return false
      }
    }

    return true
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing runtime classes means a subclass instance never equals a base instance.
    if (javaClass != other?.javaClass) return false

    other as VcsInfo

    if (remoteUrl != other.remoteUrl) return false
    if (repoProvider != other.repoProvider) return false

    return true
  }

  override fun hashCode(): Int {
    // The hash mixes the same two fields equals checks, so equal objects hash alike.
    var result = remoteUrl.hashCode()
    result = 31 * result + (repoProvider?.hashCode() ?: 0)
    return result
  }
}
