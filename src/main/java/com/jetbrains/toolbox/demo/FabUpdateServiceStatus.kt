/*
 * Shows the update status in the bottom-right corner of the main screen. It draws a small spinner
 * while an update runs; otherwise it draws a button labeled with the version that opens the in-app
 * what's new screen. It also ties a resource loader session to its own time in composition.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.UpdateInfo
import compose.navigation.Navigator
import navigation.Screen

@Composable
fun FabUpdateServiceStatus(updateInfo: UpdateInfo, navigator: Navigator, resourceLoader: ExternalResourceLoader) {
    // Starts a session on entering composition and ends it on leaving; passing a different
    // resourceLoader ends the old session and starts a new one.
    DisposableEffect(resourceLoader) {
        resourceLoader.startSession()
        onDispose { resourceLoader.endSession() }
    }
    val screen by navigator.current.collectAsState()
    // Other screens draw nothing, but the session started above stays open.
    if (screen != Screen.Main) return
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        when {
            // A running update takes precedence over an available one, so the button is hidden
            // during an update; with neither flag set, the box stays empty.
            updateInfo.updateRunning -> CircularProgressIndicator(Modifier.size(24.dp).testTag("updateRunning"))
            updateInfo.updateAvailable -> FloatingActionButton(
                onClick = { navigator.navigate(Screen.WhatsNewInApp(updateInfo)) },
                modifier = Modifier.padding(0.dp).testTag("updateAvailable")
            ) {
                Text(updateInfo.version, Modifier.padding(horizontal = 12.dp))
            }
        }
    }
}
