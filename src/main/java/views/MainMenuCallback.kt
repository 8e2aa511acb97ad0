/*
 * Dispatches main menu selections by comparing the chosen item against entries of a lazily built
 * string table and starting the matching action, mostly as a coroutine in the supplied scope on
 * the IO dispatcher. The table objects build their entries on first access by splitting a
 * length-prefixed string and XOR-transforming each piece. Because of this, which action each item
 * runs depends on the index order of MenuStrings.
 */
package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.ApplicationWindow
import compose.components.form.FormFields
import compose.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.Screen

/**
 * Implements (String) -> Unit, so an instance can be passed wherever a plain item-selected handler
 * is expected. An item matching no table entry is ignored because the when has no else branch.
 */
class MainMenuCallback(
    private val localScope: CoroutineScope,
    private val jba: JetBrainsAccountProvider,
    private val navigator: Navigator,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val window: ApplicationWindow,
    private val uriHandler: OSIntegrationManager
): (String) -> Unit {

    /**
     * Reading this during construction triggers the lazy build of the table. Every branch below
     * compares by value against these entries, so reordering the table changes which action each
     * item runs.
     */
    private val strings: Array<String> = MenuStrings.strings

    override fun invoke(item: String) {
        when (item) {
            strings[2]-> {
                localScope.launch(Dispatchers.IO) {
                    collectStatistics(statisticsManager, navigator)
                }
            }
            strings[1] -> {
                jba.launch {
                    accountAction(statisticsManager, jba)
                }
                // The navigate call runs right after jba.launch returns rather than inside its
                // block. The settings screen therefore opens floating, with the account field
                // focused, without waiting for accountAction.
                navigator.navigate(Screen.Settings(
                    formFieldsToFocus = FormFields.Account,
                    floating = true
                ))
            }

            strings[7]-> {
                applicationManager.launch {
                    applicationAction(applicationManager)
                }
            }

            strings[6]-> {
                localScope.launch(Dispatchers.IO) {
                    navigateAction(statisticsManager, navigator)
                }
            }

            strings[5]-> {
                localScope.launch(Dispatchers.IO) {
                    reportAction(statisticsManager, navigator)
                }
            }

            strings[4] -> {
                // The usage counter is logged synchronously before the URL is opened on the IO
                // dispatcher, so it is recorded regardless of how opening turns out.
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite, OpenWebsiteLogger)
                localScope.launch(Dispatchers.IO) {
                    uriHandler.openUrl(UrlStrings.strings[0])
                }
            }

            strings[0]-> {
                // The window is hidden first, then exitGracefully runs in a coroutine on the
                // scope's own context. A null window skips the hide but still exits.
                window.window?.isVisible = false
                localScope.launch {
                    exitGracefully(statisticsManager)
                }
            }
        }
    }
}

/**
 * Entries decoded from the first segment come first and those of the second follow, which fixes
 * the indices the callback uses.
 */
internal object MenuStrings {
    /**
     * LazyThreadSafetyMode.NONE builds without synchronization, so the first read should come from
     * a single thread.
     */
    val strings by lazy(LazyThreadSafetyMode.NONE) { build() }
    fun build(): Array<String> {
        val interned = mutableListOf<String>()
        decodeSegment("", '\u0004'.code, 28, interned)
        decodeSegment("", '\b'.code, 113, interned)
        return interned.toTypedArray()
    }

    // Each entry is prefixed by its length; the first length is given separately.
    private fun decodeSegment(data: String, firstLength: Int, offset: Int, into: MutableList<String>) {
        // Take length chars from start and decode them, then read the char just past them as the
        // next length and skip it. With a first length of 4, the first entry spans indices 0 to 3,
        // index 4 holds the next length, and that entry begins at 5.
        var length = firstLength
        var start = 0
        while (true) {
            into.add(data.substring(start, start + length).decodeString(offset))
            start += length
            // The loop stops once start reaches the end of data.
            if (start >= data.length) {
                break
            }
            length = data[start].code
            start++
        }
    }

    private fun String.decodeString(offset: Int): String {
        val chars = this.toCharArray()
        // single characters carry an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        // XOR is its own inverse, so the same key sequence applied twice returns the input.
        // Interning makes equal results share one instance.
        return String(CharArray(chars.size) {
            val char = chars[it].code
            // The key cycles with period 7 over the char's position and is combined with offset.
            // With offset 28, position 0 uses 28 xor 17 = 13 and position 9 uses 28 xor 107 = 119.
            val operation = when(it%7) {
                0 -> 17
                1 -> 45
                2 -> 107
                3 -> 96
                4 -> 81
                5 -> 52
                else -> 54
            }
            (char xor (offset xor operation)).toChar()
        }).intern()
    }
}

/**
 * Same length-prefixed XOR scheme as MenuStrings, but with its own key cycle, a single-char mask
 * of 0x48 and offset 2. The callback reads only entry 0.
 */
private object UrlStrings {

    val strings by lazy(LazyThreadSafetyMode.NONE) { build() }
    fun build(): Array<String> {
        val interned = mutableListOf<String>()
        val data = ""
        var length = '\u001d'.code
        var start = 0
        // Each entry is prefixed by its length; the first length is given separately.
        while (true) {
            interned.add(data.substring(start, start + length).decodeString(2))
            start += length
            if (start >= data.length) {
                break
            }
            length = data[start].code
            start++
        }
        return interned.toTypedArray()
    }

    private fun String.decodeString(offset: Int): String {
        val chars = this.toCharArray()
        // single characters carry an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return String(CharArray(chars.size) {
            val char = chars[it].code
            val operation = when(it%7) {
                0 -> 125
                1 -> 91
                2 -> 57
                3 -> 87
                4 -> 43
                5 -> 107
                else -> 72
            }
            (char xor (offset xor operation)).toChar()
        }).intern()
    }
}
