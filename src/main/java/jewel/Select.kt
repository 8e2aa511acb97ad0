/*
 * Provides a dropdown selector. DropdownItem describes an entry or a divider, DropdownItems turns
 * a list of them into menu rows, and Select draws a bordered box with the current choice and an
 * arrow that opens the menu. Select keeps the open flag in remembered state and closes the menu on
 * any pick or dismiss. It calls onSelectedItemChange only when the picked value differs from
 * selectedItem.
 */
package jewel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.foundation.Canvas
import androidx.compose.material.LocalContentColor
import androidx.compose.ui.graphics.Path
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * The private constructor stores the value as Any? so that Delimiter can pass null without a T.
 * The trailing Unit marker keeps its signature apart from the public constructors.
 */
open class DropdownItem<out T> private constructor(
    val label: String,
    private val item: Any?,
    val content: (@Composable RowScope.() -> Unit)?,
    @Suppress("UNUSED_PARAMETER") marker: Unit,
) {
    constructor(label: String, value: T, content: (@Composable RowScope.() -> Unit)? = null) :
        this(label, value, content, Unit)

    constructor(value: T, content: @Composable RowScope.() -> Unit) : this(value.toString(), value, content, Unit)

    /**
     * The cast is unchecked. DropdownItems never reads value from the Delimiter, so the stored
     * null is not read through it there.
     */
    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = item as T

    object Delimiter : DropdownItem<Nothing>("", null, null, Unit)
}

@Composable
fun <T> DropdownItems(items: List<DropdownItem<T>>, onClick: (T) -> Unit) {
    items.forEach { item ->
        if (item === DropdownItem.Delimiter) {
            Divider()
        } else {
            DropdownMenuItem(onClick = { onClick(item.value) }) {
                val content = item.content
                if (content != null) content() else Text(item.label)
            }
        }
    }
}

@Composable
fun <T> Select(
    items: List<DropdownItem<T>>,
    selectedItem: T,
    onSelectedItemChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(
            shape = RoundedCornerShape(0.5.unit),
            border = BorderStroke(1.unit / 8, MaterialTheme.colors.onSurface.copy(alpha = 0.3f)),
        ) {
            Row(
                Modifier.clickable { expanded = true }.padding(start = 1.unit, top = 0.5.unit, bottom = 0.5.unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the label of the first item whose value equals selectedItem. If no item
                // matches, selectedItem.toString() is shown instead.
                Text(items.firstOrNull { it.value == selectedItem }?.label ?: selectedItem.toString())
                DropDownArrow()
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownItems(items) {
                expanded = false
                // Picking the value that is already selected only closes the menu.
                if (it != selectedItem) onSelectedItemChange(it)
            }
        }
    }
}

@Composable
private fun DropDownArrow() {
    val color = LocalContentColor.current
    Canvas(Modifier.padding(horizontal = 1.unit).size(1.unit)) {
        val path = Path().apply {
            // This is a down-pointing triangle with its top edge at 25% of the height and its tip
            // centered at 75%. In the 8dp box the points are (0,2), (8,2) and (4,6).
            moveTo(0f, size.height * 0.25f)
            lineTo(size.width, size.height * 0.25f)
            lineTo(size.width / 2, size.height * 0.75f)
            close()
        }
        drawPath(path, color)
    }
}
