package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest application model; the [ModelUpdater] publishes it.
 */
class ApplicationManagerModelHolder {
    private val myModel = MutableStateFlow(ApplicationManagerModel())
    val model: StateFlow<ApplicationManagerModel> = myModel.asStateFlow()

    internal fun publish(model: ApplicationManagerModel) {
        myModel.value = model
    }
}
