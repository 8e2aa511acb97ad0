/*
 * Singleton usable wherever a () -> UITabAction function is expected; invoking it returns
 * FusFieldDescriptions.UITabAction() built without arguments.
 */
package com.jetbrains.toolbox.fus

internal object ServicesTabActionFactory : () -> FusFieldDescriptions.UITabAction {
    override operator fun invoke(): FusFieldDescriptions.UITabAction {
        return FusFieldDescriptions.UITabAction()
    }
}
