package views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.text.TextStyle

import com.jetbrains.toolbox.Tab

import compose.components.ServicesCallout

import navigation.title

internal object MainTextStyleLambda {

    // Renders the Services tab title in the given style, followed by the services callout.
    val content: @Composable (TextStyle) -> Unit = { style ->
        val currentToken = readCurrentToken()

        Text(Tab.Services.title, style = style)
        ServicesCallout()

        if (currentToken != null) {
            currentComposer.skipToGroupEnd()
        }
    }
}
