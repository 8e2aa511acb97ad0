/*
 * Renders the proxy authentication inputs, a username field and a masked password field, stacked
 * top-aligned in a column. The username is read from the current settings snapshot, and each edit
 * goes to ProxyUsernameSetter, which writes it into the settings manager. The password is shown
 * from savedPassword, and ProxyPasswordSetter updates both that state and the settings manager.
 * Both labels are looked up through i18n using keys from a string table that the companion builds
 * once.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import jewel.Input
import org.xnap.commons.i18n.I18n

/**
 * Renderer for the proxy authentication fields.
 */
internal class ProxyAuthContent(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager,
    private val savedPassword: MutableState<String>
) {

    companion object {
        /**
         * Filled once when the companion initialises; entries 1 and 2 serve as the translation
         * keys for the two field labels.
         */
        private val strings = decodeStrings()

        // Two packed blocks of length-prefixed chunks, each block with its own key.
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(8)
            readBlock(result, "", 11, 52)
            readBlock(result, "", 28, 28)
            return result.toTypedArray()
        }

        /**
         * Reads chunks in order: the caller gives the first chunk's length, and each later chunk
         * is preceded by one character whose code is that chunk's length. Starting at -1 makes the
         * first increment land on 0, and each later increment steps past a length character.
         */
        private fun readBlock(out: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out.add(unmask(key, prepare(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x36 before unmasking.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x36).toChar()
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every 7 positions and is combined with the block key, so
                // position 8 uses 118 xor key.
                val mask = when (position % 7) {
                    0 -> 40
                    1 -> 118
                    2 -> 16
                    3 -> 11
                    4 -> 25
                    5 -> 28
                    else -> 54
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Returns the pooled canonical instance of the decoded text.
            return String(chars).intern()
        }
    }

    @Composable
    /**
     * Renders the proxy authentication fields.
     */
    operator fun invoke(scope: RowScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading settings.value during composition makes the fields recompose when the
            // settings state changes.
            val authState = settings.value.proxy.auth
            Input(
                text = authState.username,
                onTextChange = ProxyUsernameSetter(settingsManager),
                label = i18n.tr(strings[2])
            )

            // The text comes from savedPassword rather than the settings snapshot, so it depends
            // on the setter updating that state on each edit.
            Input(
                text = savedPassword.value,
                onTextChange = ProxyPasswordSetter(settingsManager, savedPassword),
                label = i18n.tr(strings[1]),
                visualTransformation = PasswordVisualTransformation()
            )
        }
    }
}
