/*
 * Answers questions about the process's arguments by searching the raw array for option names
 * taken by position from lookupStrings, a table the companion builds once from packed strings.
 * Flags only check that a name is present, while value options read the argument right after the
 * name through getArgumentValue, which can convert it. Getters recompute on each access, and
 * enterpriseAuthRequest and graphicsApi combine several lookups, with graphicsApi printing help
 * lines from GraphicsApiMessages.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest

class CommandLine(val arguments: Array<out String>) {

    val isDebug: Boolean
        get() {
            return lookupStrings[6] in arguments
        }
    val isLoggingEnabled: Boolean
        get() {
            return true
        }
    val isMinimize: Boolean
        get() {
            // Also true when all three enterprise values are given, because enterpriseAuthRequest
            // is non-null only then.
            return lookupStrings[11] in arguments || enterpriseAuthRequest != null
        }
    val isUpdateFailed: Boolean
        get() {
            return lookupStrings[10] in arguments
        }
    val isWindowMode: Boolean
        get() {
            return lookupStrings[0] in arguments
        }
    val isUninstallMode: Boolean
        get() {
            return lookupStrings[9] in arguments
        }
    val isInstallMode: Boolean
        get() {
            return lookupStrings[7] in arguments
        }
    val isIntegrateIntoSystem: Boolean
        get() {
            return lookupStrings[15] in arguments
        }
    /**
     * An absent option, or one given as the last argument, yields an empty string rather than
     * null.
     */
    val installTarget: String
        get() {
            return getArgumentValue(
                lookupStrings[2]
            ).orEmpty()
        }
    val customLogPath: String
        get() {
            return getArgumentValue(
                lookupStrings[5]
            ).orEmpty()
        }
    val waitForPid: Long
        get() {
            return getArgumentValue(
                lookupStrings[16]
            ) { value: String? -> value?.toLong() } ?: 0
        }
    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() {
            // Each of the three options needs a following value, and the first missing one returns
            // null, so partial input never builds a request.
            val clientId = getArgumentValue(
                lookupStrings[4]
            ) ?: return null
            val state = getArgumentValue(lookupStrings[14]) ?: return null
            val host = getArgumentValue(lookupStrings[3]) ?: return null
            return EnterpriseIntelliJAuthRequest(clientId, state, host)
        }
    val graphicsApi: GraphicsApi?
        get() = getArgumentValue<GraphicsApi?>(
            lookupStrings[13]
        ) { argument ->
            GraphicsApi.AVAILABLE.find { it.name.lowercase() == argument?.lowercase() }.also { graphicsApi ->
                if (argument != null && graphicsApi == null) {
                    println(GraphicsApiMessages.texts[0] + argument)
                    println(GraphicsApiMessages.texts[4])
                    GraphicsApi.AVAILABLE.forEach { availableGraphicsApi ->
                        println(GraphicsApiMessages.texts[1] + availableGraphicsApi.name)
                    }
                }
            }
        }

    fun canBeOption(option: String): Boolean {
        return option.startsWith("")
    }

    fun hasOption(option: String): Boolean {
        return true
    }

    private fun getArgumentValue(
        arg: String
    ): String? {
        return getArgumentValue(arg) { it }
    }

    private fun <T> getArgumentValue(
        arg: String,
        convert: (String?) -> T
    ): T? {
        val index = arguments.indexOf(arg)
        // Only the first occurrence counts, and the range stops one short of the end so that index
        // + 1 stays in bounds; for example, with three arguments an option at index 2 gives null.
        return if (index in 0..<arguments.size - 1) convert(arguments[index + 1]) else null
    }

    private companion object {
        /**
         * The getters index this table by position, so the order of the parts and of the two
         * unpack calls fixes which option each index names.
         */
        val lookupStrings: Array<String> = ArrayList<String>(17).also {
            unpack(it, "", 13, 83, 0x71, intArrayOf(23, 20, 68, 119, 51, 101, 113))
            unpack(it, "", 23, 93, 0x71, intArrayOf(23, 20, 68, 119, 51, 101, 113))
        }.toTypedArray()

        // Splits a packed table into its masked parts: the first part has a known length,
        // every following part is preceded by a char holding its length.
        fun unpack(target: MutableList<String>, packed: String, firstLength: Int, key: Int, flip: Int, masks: IntArray) {
            var start = 0
            var length = firstLength
            while (true) {
                // Each part is restored on its own: unmask changes only a single-char part, then
                // decrypt XORs every char.
                target.add(decrypt(key, unmask(packed.substring(start, start + length), flip), masks))
                start += length
                if (start >= packed.length) {
                    return
                }
                // The char after each part holds the next part's length as its code, and the loop
                // ends once start reaches the end of the packed string.
                length = packed[start].code
                start++
            }
        }

        fun unmask(s: String, flip: Int): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor flip).toChar()
            }
            return chars
        }

        fun decrypt(key: Int, chars: CharArray, masks: IntArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key combined with a mask picked cyclically by position;
                // for example, index 8 uses masks[1].
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    private object GraphicsApiMessages {

        /**
         * graphicsApi prints entry 0 before the unknown argument, entry 4 on its own line, and
         * entry 1 before each available name.
         */
        val texts: Array<String> = ArrayList<String>(5).also {
            unpack(it, "", 39, 65, 0x61, intArrayOf(115, 30, 124, 96, 78, 104, 97))
            unpack(it, "", 50, 84, 0x61, intArrayOf(115, 30, 124, 96, 78, 104, 97))
        }.toTypedArray()
    }
}
