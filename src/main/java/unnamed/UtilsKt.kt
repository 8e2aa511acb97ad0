/*
 * Collects UI helpers. A relative-time formatter picks a plural translation by elapsed seconds.
 * Two composables tie a subscription, or a set of window shortcuts, to the composition and undo
 * them on disposal. A string extension lets text wrap between any two characters. The formatter's
 * message keys come from a table decoded once from two encoded blocks.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import compose.ApplicationWindow
import compose.Shortcut
import compose.navigation.Hotkey
import org.xnap.commons.i18n.I18n

private val decodedStrings: Array<String> = kotlin.run {
    // Thirty-two slots. The formatter reads several of the indices from 12 to 31.
    val strings = Array(32) { "" }
    var string = ""
    var length = string.length
    var chunkLength = '2'.code
    var index = -1
    var stringIndex = 0
    var key = 35
    var lastBlock = false

    // Each chunk is prefixed by its length; the data is split into two blocks with their own keys
    while (true) {
        // index starts at -1, and this step skips over each length char, so the first chunk begins
        // at 0.
        index += 1
        strings[stringIndex++] = string
            .substring(index, index + chunkLength)
            .toCharArrayForDecode()
            .decodeString(key)

        index += chunkLength
        if (index < length) {
            chunkLength = string[index].code
            continue
        }

        // After the second block the loop ends. Otherwise the state is reset for the second block,
        // with its own first chunk length and key 57.
        if (lastBlock) break

        string = ""
        length = string.length
        chunkLength = '\u001e'.code
        index = -1
        key = 57
        lastBlock = true
    }

    strings
}

/**
 * XORs each char with key xor a mask that cycles with the position modulo 7, then interns the
 * result.
 */
private fun CharArray.decodeString(key: Int): String {
    for (i in indices) {
        this[i] = (this[i].code xor key.xor(
            when(i % 7) {
                1 -> 122
                2 -> 48
                3 -> 24
                4 -> 44
                5 -> 57
                6 -> 22
                else -> 9
            }
        )).toChar()
    }

    return String(this).intern()
}

private fun String.toCharArrayForDecode(): CharArray {
    val result = toCharArray()

    // A single-char chunk gets an extra XOR with 0x16 first.
    if (result.size < 2) {
        result[0] = (result[0].code xor 0x16).toChar()
    }

    return result
}

@Composable
fun Long.humanizedRelativeTime(): String {
    val timeMillis = this
    val i18n: I18n = LocalI18n.current
    val nowMillis = System.currentTimeMillis()
    // Whole seconds elapsed. A timestamp in the future gives a negative value and falls into the
    // first branch.
    val diffSec = (nowMillis - timeMillis) / 1000

    // The buckets use fixed lengths: a week is 7 days, a month 30 days (2592000 s) and a year 365
    // days. For example, 100000 s gives 100000 / 86400 = 1 day.
    return when {
        diffSec < 60 -> i18n.tr(decodedStrings[29])

        diffSec < 3600 -> {
            val minutes = diffSec / 60
            // trn chooses the singular or plural key by the count, and the same count is passed as
            // the format argument.
            i18n.trn(decodedStrings[14], decodedStrings[30], minutes, minutes)
        }

        diffSec < 86400 -> {
            val hours = diffSec / 3600
            i18n.trn(decodedStrings[12], decodedStrings[18], hours, hours)
        }

        diffSec < 604800 -> {
            val days = diffSec / 86400
            i18n.trn(decodedStrings[31], decodedStrings[16], days, days)
        }

        // Weeks cover 7 to 29 days, so 29 days shows as 4 weeks.
        diffSec < 2592000 -> {
            val weeks = diffSec / 604800
            i18n.trn(decodedStrings[22], decodedStrings[13], weeks, weeks)
        }

        diffSec < 31536000 -> {
            val months = diffSec / 2592000
            i18n.trn(decodedStrings[20], decodedStrings[27], months, months)
        }

        else -> {
            val years = diffSec / 31536000
            i18n.trn(decodedStrings[24], decodedStrings[23], years, years)
        }
    }
}

@Composable
fun <T> DisposableSignalSubscription(
    block: DisposableEffectScope.() -> Subscription<T>
) {
    // Keyed on Unit, so block runs once per entry into the composition. The subscription is
    // cancelled when the caller leaves it.
    DisposableEffect(Unit) {
        val subscription = block()
        onDispose {
            subscription.cancel()
        }
    }
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit,
) {
    val applicationWindow: ApplicationWindow = LocalApplicationWindow.current

    // Keyed on input, so when input changes, every shortcut registered for the old value is
    // removed and block runs again.
    return DisposableEffect(input) {
        // Collects each Shortcut returned by addShortcut, so that onDispose removes exactly those.
        val subscription = mutableListOf<Shortcut>()
        ShortcutSubscriptionScope(subscription, applicationWindow).block()
        onDispose {
            subscription.forEach { applicationWindow.removeShortcut(it) }
        }
    }
}

/**
 * Used inside DisposableShortcutSubscription, which owns the list and removes the shortcuts on
 * disposal.
 */
class ShortcutSubscriptionScope(
    private val subscription: MutableList<Shortcut>,
    private val window: ApplicationWindow,
) {
    fun shortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        subscription += window.addShortcut(hotkey, onPreviewEvent, action)
    }
}

/**
 * Puts a soft hyphen after every character, the last one included. So "ab" becomes a, SHY, b, SHY,
 * and a line may break anywhere.
 */
fun String.breakable() = buildString {
    for (i in this@breakable) {
        // Append each character and a soft hyphen (U+00AD)
        append(i).append('\u00AD')


    }
}
