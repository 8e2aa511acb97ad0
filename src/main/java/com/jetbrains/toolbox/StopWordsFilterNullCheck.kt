package com.jetbrains.toolbox

internal object StopWordsFilterNullCheck : (String) -> Unit {
    // accepts every line without reacting to it
    override fun invoke(message: String) {
    }
}
