/*
 * Holds the latest application model in a state flow; readers collect the read-only view, and only
 * module-internal code replaces it through publish.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApplicationManagerModelHolder {
    private val myModel = MutableStateFlow(ApplicationManagerModel())
    val model: StateFlow<ApplicationManagerModel> = myModel.asStateFlow()

    internal fun publish(model: ApplicationManagerModel) {
        myModel.value = model
    }
}
