/*
 * Handlers and content for the kitchen sink's demo widgets. Each click handler only writes a debug
 * log line with its own class name, through one shared helper; some are function-type classes or
 * objects, others plain objects with an invoke operator. A selection helper writes an index into
 * caller-owned state, and one content builder lists link buttons that navigate to fixed screens.
 */
package compose.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import compose.components.LinkButton
import compose.navigation.Navigator
import navigation.Screen
import org.tinylog.kotlin.Logger

@JvmField
var xmlUtilExaFlag: Any? = null

fun XmlUtilExa(): Any? = xmlUtilExaFlag

// The kitchen sink's buttons and links only tell that they were clicked.
private fun clicked(source: Any) = Logger.debug { source.javaClass.simpleName }

/**
 * A class, not an object, so every instance logs the same class name and instances cannot be told
 * apart in the log.
 */
internal class KitchenSink45Click : () -> Unit {
    override fun invoke() = clicked(this)
}

internal class KitchenSink46Click : () -> Unit {
    override fun invoke() = clicked(this)
}

internal class KitchenSink47Click : () -> Unit {
    override fun invoke() = clicked(this)
}

internal object KitchenSinkRowButtonClick3 : () -> Unit {
    override fun invoke() = clicked(this)
}

internal object KitchenSinkRowButtonClick34 : () -> Unit {
    override fun invoke() = clicked(this)
}

/**
 * Not a function type; it can be called only through its invoke operator.
 */
internal object KitchenSinkLink11Click {
    operator fun invoke() = clicked(this)
}

internal object KitchenSinkLink13Click {
    operator fun invoke() = clicked(this)
}

internal object KitchenSinkSelection14 {
    /**
     * No bounds check: any Int, negative or out of range, is stored as given.
     */
    fun setSelectedIndex(state: MutableState<Int>, index: Int) {
        state.value = index
    }
}

/**
 * Each time the lambda runs it builds a new Screen.Settings(); each link shows the screen's id and
 * navigates with the default force and generator.
 */
internal fun KitchenSink44Content1(navigator: Navigator): @Composable ColumnScope.() -> Unit = {
    listOf(Screen.Main, Screen.Onboarding, Screen.EndUserAgreement, Screen.Settings()).forEach { screen ->
        LinkButton(screen.id, { navigator.navigate(screen) })
    }
}
