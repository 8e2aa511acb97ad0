/*
 * logs a services-tab login event. invoke hands the FUS services-actions counter and a
 * ServicesLoginActionLambda built with the caller's generator to the statistics manager's logger.
 * The companion also derives parameterName from one string using the same per-position XOR scheme
 * as the action lambdas, here with key 113 and its own masks, without splitting it into segments.
 */
package compose.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

class ServicesLoginLambda(private val statisticsManager : StatisticsManager) : (FusEnums.UIGenerator) -> Unit {

    companion object {
        private val parameterName: String = "".createKey()

        private fun String.createKey(): String {
            val constantSource = this
            // for example, key 113 (0x71) at position 0 combines with mask 0x78 to give 0x09 as
            // the value XOR-ed in.
            return constantSource.toCharArrayFixed().decrypt(113)
        }

        private fun String.toCharArrayFixed(): CharArray {
            val result = this.toCharArray()
            if (result.size < 2) {
                // short strings get an extra mask on their first character
                result[0] = (result[0].code xor MASK).toChar()
            }
            return result
        }

        private fun CharArray.decrypt(key: Int): String {
            val memScrambledBytes = this
            var j = 0
            while (j < memScrambledBytes.size) {
                memScrambledBytes[j] = getEncrypted(memScrambledBytes[j].code, key, j).toChar()
                ++j
            }
            // the char array is overwritten in place, and only the interned string leaves the
            // function.
            return String(memScrambledBytes).intern()
        }

        // the mask depends on the character's position, the key stays the same
        private fun getEncrypted(char: Int, key: Int, position: Int): Int {
            val mask = when (position % 7) {
                0 -> 0x78
                1 -> 0x13
                2 -> 0x58
                3 -> 0x12
                4 -> 0x1D
                5 -> 0x4E
                else -> 0x32
            }
            return char xor (key xor mask)
        }

        private const val MASK = 0x32
    }

    override fun invoke(generator: FusEnums.UIGenerator) {
        // a new action lambda is built on each call, so each logged event carries that call's
        // generator.
        statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions, ServicesLoginActionLambda(generator))
    }
}
