/*
 * A lazy list whose non-header rows can be selected with the Up and Down keys and activated with
 * Enter. The selected index starts at -1 and changes only under a mutex inside launched
 * coroutines. The list then scrolls to each new selection.
 */
package compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.navigation.Hotkey
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

@Composable
fun KeyboardNavLazyColumn(items: List<ListItem>, modifier: Modifier = Modifier) {
    val currentIndex = remember { mutableStateOf(-1) }
    val mutex = remember { Mutex() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val enterAction = LazyColumnEnterAction(mutex, items, currentIndex)
    val select = { step: Int ->
        scope.launch {
            // The lock makes each read-and-update of the index atomic, so rapid key presses each
            // step from the previous result. The enter action shares the mutex.
            val index = mutex.withLock {
                nextSelectableIndex(items, currentIndex.value, step).also { currentIndex.value = it }
            }
            // When nothing is selectable the index keeps its old value, which may be -1, so
            // scrolling is skipped.
            if (index in items.indices) listState.animateScrollToItem(index)
        }
    }
    DisposableShortcutSubscription(items) {
        shortcut(Hotkey(Key.DirectionDown)) { select(1) }
        shortcut(Hotkey(Key.DirectionUp)) { select(-1) }
        shortcut(Hotkey(Key.Enter)) { scope.launch { enterAction.enterSelected() } }
    }
    LazyColumn(modifier, listState) {
        itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
            if (item.isHeader) KeyboardNavItemContent(item)(this)
            else KeyboardNavSelectedContent(item, index, currentIndex)(this)
        }
    }
}

/**
 * Steps from the clamped start, skipping headers, and returns the start unchanged if it runs off
 * either end. For [header, a, b], starting from -1 with step 1 it returns 1, and starting from 2
 * with step 1 it returns 2.
 */
internal fun nextSelectableIndex(items: List<ListItem>, from: Int, step: Int): Int {
    var index = from.coerceIn(-1, items.size) + step
    while (index in items.indices) {
        if (!items[index].isHeader) return index
        index += step
    }
    return from
}
