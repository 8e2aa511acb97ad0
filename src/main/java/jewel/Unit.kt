/*
 * Converts grid units to Dp at 8dp per unit, so 2.unit is 16dp and 0.5.unit is 4dp.
 */
package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private const val GRID_STEP = 8f

val Int.unit: Dp
    get() = (this * GRID_STEP).dp

val Double.unit: Dp
    get() = (this * GRID_STEP).dp

fun getUnit(unit: Number): Dp = (unit.toFloat() * GRID_STEP).dp

@JvmName("getUnitOf")
fun Number.getUnit(): Dp = getUnit(this)
