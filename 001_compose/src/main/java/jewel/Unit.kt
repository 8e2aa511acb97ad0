package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Size of one step of the layout grid. */
private const val GRID_STEP = 8f

/** The grid unit: `2.unit` is two steps of the layout grid. */
val Int.unit: Dp
    get() = (this * GRID_STEP).dp

val Double.unit: Dp
    get() = (this * GRID_STEP).dp

/** The same as [unit], in the call form some files use: `getUnit(0.5)`. */
fun getUnit(unit: Number): Dp = (unit.toFloat() * GRID_STEP).dp

/** The same as [unit], in the call form some files use: `3.getUnit()`. */
@JvmName("getUnitOf")
fun Number.getUnit(): Dp = getUnit(this)
