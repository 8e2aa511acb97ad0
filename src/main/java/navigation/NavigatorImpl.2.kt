/*
 * Implements Navigator as a stack of screens in a MutableStateFlow, with the newest screen first.
 * current and previousScreen are derived from the stack as eagerly shared StateFlows. navigate
 * pushes a screen, back and pop remove the top one, and changeTab switches the main page tab only
 * while the main screen is showing. A screen whose allowNavigation is false refuses to be left
 * unless force is set. Hooks run before a move and after a move or tab change, with a
 * NavigationContext naming the screens moved from and to.
 */
package navigation

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StorageManager
import compose.navigation.Navigator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

class NavigatorImpl(
    initialScreen: Screen? = null,
    storageManager: StorageManager,
    private val onBeforeNavigate: () -> Unit = {},
    private val onAfterTabChange: (Tab) -> Unit = {},
    private val onAfterNavigate: (context: NavigationContext) -> Unit = {}
) : Navigator, CoroutineScope {
    // A SupervisorJob keeps one failed child from cancelling the scope. The flows derived below
    // are shared by coroutines in this scope on the Main dispatcher.
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main


    // Index 0 is the screen on show. The list does not become empty, because back replaces an
    // emptied stack with Main.
    private val navigationStack = MutableStateFlow(listOf(initialScreen ?: Screen.Main))
    // Eager sharing starts at construction, so current.value is usable at once and starts from the
    // same screen as the stack.
    override val current: StateFlow<Screen> = navigationStack.map { it.first() }.stateIn(this, SharingStarted.Eagerly, initialScreen ?: Screen.Main)
    // This is the second entry of the stack, or null when only one screen is stacked.
    override val previousScreen: StateFlow<Screen?> = navigationStack.map { it.drop(1).firstOrNull() }.stateIn(this, SharingStarted.Eagerly, null)

    private val storage = storageManager.storage

    // The tab starts from the stored selection and is held in Compose state, so readers recompose
    // when it changes. setMainPageTab only updates this state.
    private val _mainPageTab = mutableStateOf(storage.value.selectedMainPageTab)

    private fun setMainPageTab(tab: Tab) {
        _mainPageTab.value = tab
    }

    override val mainPageTab: Tab
        get() = _mainPageTab.value

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
        // onBeforeNavigate runs even when the move is then refused or targets the screen already
        // on top.
        onBeforeNavigate()
        // getAndUpdate may run the lambda again if another update races in. A return from inside
        // it leaves navigate without changing the stack or calling onAfterNavigate.
        val previous = navigationStack.getAndUpdate { old ->
            val firstScreen = old.first()
            // Moving to a screen with the same id is ignored even if its other fields differ. For
            // example, a second Settings with a different focus target does nothing.
            if (firstScreen.id == screen.id) return
            if (!firstScreen.allowNavigation && !force) {
                Logger.debug(strings[0] + firstScreen.id)
                return
            }
            // The new screen is pushed on top. Deeper entries are kept even if one of them has the
            // same id.
            listOf(screen) + old
        }
        // previous is the stack before the push, so its head is the screen just left.
        onAfterNavigate(NavigationContext(previous.first(), screen, generator))
    }

    override fun changeTab(tab: Tab) {
        // Outside the main screen, tab changes are dropped silently and no hooks run.
        if (current.value == Screen.Main) {
            onBeforeNavigate()
            setMainPageTab(tab)
            onAfterTabChange(tab)
        }
    }

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
        // Unlike navigate, back does not call onBeforeNavigate.
        val previous = navigationStack.getAndUpdate { old ->
            val firstScreen = old.first()
            if (!firstScreen.allowNavigation && !force) {
                Logger.debug(strings[3] + firstScreen.id)
                return
            }
            // Removing the only entry yields [Main], so back from a lone Main stays on Main.
            old.drop(1).ifEmpty { listOf(Screen.Main) }
        }
        // The context runs from the old top to the new top. For a stack [Settings, Main] it is
        // Settings to Main, and for a single-entry stack the target defaults to Main.
        onAfterNavigate(
            NavigationContext(
                previous.first(),
                previous.drop(1).firstOrNull() ?: Screen.Main,
                generator
            )
        )
    }

    override fun pop(): Boolean {
        // With fewer than two entries there is nothing to return to, so pop reports false and
        // leaves the stack untouched.
        if (navigationStack.value.size < 2) return false
        // Once two or more screens are stacked, pop returns true whatever back then does.
        back()
        return true
    }

    // Holds the decoded log texts. navigate reads strings[0] and back reads strings[3].
    private companion object {
        // Strings are stored encoded and decoded once when the class loads.
        private val strings: Array<String> = ArrayList<String>(10).also { decoded ->
            unpack("", 47, 113, decoded)
            unpack("", 15, 106, decoded)
        }.toTypedArray()

        // Each packed literal holds length-prefixed chunks; the first chunk's length is given.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Walks the packed string chunk by chunk. The first chunk's length is passed in. After
            // each chunk, the next char gives the following chunk's length, and the index++ at the
            // loop start skips that char. Decoded chunks are appended to out in order.
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out += decode(key, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return
                length = packed[index].code
            }
        }

        private fun prepare(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // A single-char chunk gets an extra XOR with 0x42 before the general decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with key xor a mask chosen by its position modulo 7, so the
                // mask sequence repeats every seven chars.
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 24
                    2 -> 92
                    3 -> 3
                    4 -> 24
                    5 -> 111
                    else -> 66
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }
}
