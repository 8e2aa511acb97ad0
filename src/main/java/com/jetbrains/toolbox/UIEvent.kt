/*
 * Two singleton UI events; the private constructor prevents creating any others.
 */
package com.jetbrains.toolbox

class UIEvent private constructor() {
    companion object {
        @JvmStatic
        val ShowWindow = UIEvent()
        @JvmStatic
        val HideAndDisposeWindow = UIEvent()
    }
}
