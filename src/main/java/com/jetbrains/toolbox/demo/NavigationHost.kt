/*
 * Renders the navigator's current screen through content and exposes the navigator to descendants
 * through LocalNavigator. Saved state is keyed by screen.id, so each screen gets back its own
 * rememberSaveable state when the user returns to it.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import compose.navigation.Navigator
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun NavigationHost(navigator: Navigator, content: @Composable (Screen) -> Unit) {
    val screen by navigator.current.collectAsState()
    val stateHolder = rememberSaveableStateHolder()
    CompositionLocalProvider(LocalNavigator provides navigator) {
        stateHolder.SaveableStateProvider(screen.id) {
            content(screen)
        }
    }
}
