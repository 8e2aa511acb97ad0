/*
 * Builds the kitchen sink page: a Page holding a View with a vertical run of rows, each row
 * placing one or more demo widgets side by side with one-unit gaps. Rows appear in the order
 * written.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import components.layout.View
import jewel.unit

@Composable
fun KitchenSink() {
    Page {
        View {
            SinkRow { KitchenSinkLabel10(this) }
            SinkRow { KitchenSinkLink11(this) }
            SinkRow { KitchenSinkLink13(this) }
            SinkRow { KitchenSinkLink14(this) }
            SinkRow { KitchenSink16(this) }
            // This row is given a ready-made composable lambda directly instead of wrapping calls.
            SinkRow(ComposableSingletonsKitchenSink21)
            // invoke() is called with KitchenSinkRowButton3 as its receiver, inside the row's
            // scope.
            SinkRow { with(KitchenSinkRowButton3) { invoke() } }
            SinkRow { with(KitchenSinkRowButton34) { invoke() } }
            SinkRow { KitchenSinkInputWithState(this) }
            SinkRow { KitchenSinkEmptyInput(this) }
            SinkRow { KitchenSinkDisabledInput(this) }
            SinkRow { KitchenSinkTabSwitchContent(this) }
            SinkRow { KitchenSinkSettingsIcon() }
            SinkRow { KitchenSinkText30.invoke(); KitchenSinkText31.invoke(); KitchenSinkText32.invoke() }
            SinkRow { KitchenSinkText33.invoke(); KitchenSinkText35.invoke() }
            SinkRow { KitchenSink44(this) }
            SinkRow { KitchenSink45(this); KitchenSink46(this); KitchenSink47(this) }
        }
    }
}

@Composable
private fun SinkRow(content: @Composable RowScope.() -> Unit) {
    // spacedBy puts the gap only between children, not at the row's ends.
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), content = content)
}
