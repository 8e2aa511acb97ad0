/*
 * Suspending callback that navigates the window back once a modal action finishes.
 */
package com.jetbrains.toolbox.demo

class ModalFinishedHandler(private val window: ToolboxWindow) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        window.navigator.back(true)
    }
}
