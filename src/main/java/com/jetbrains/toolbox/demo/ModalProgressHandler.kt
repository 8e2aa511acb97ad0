/*
 * Navigates to a ModalAction screen built from each received progress content string.
 */
package com.jetbrains.toolbox.demo

import navigation.Screen

class ModalProgressHandler(private val window: ToolboxWindow) : suspend (String) -> Unit {
    override suspend fun invoke(content: String) {
        window.navigator.navigate(Screen.ModalAction(content))
    }
}
