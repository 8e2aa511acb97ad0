/*
 * Singleton usable as a () -> UITabAction function; invoking it returns
 * FusFieldDescriptions.UITabAction() built without arguments.
 */
package com.jetbrains.toolbox.fus

internal object ToolsTabActionFactory : () -> FusFieldDescriptions.UITabAction {
    override operator fun invoke(): FusFieldDescriptions.UITabAction {
        return FusFieldDescriptions.UITabAction()
    }
}
