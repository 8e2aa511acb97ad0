/*
 * Invoking this tray action launches a coroutine in the UI global state's scope that calls
 * exitGracefully with the statistics manager, and invoke returns without waiting for it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.exitGracefully
import kotlinx.coroutines.launch

internal class TrayIconAction(private val uiGlobalState: UIGlobalState, private val statisticsManager: StatisticsManagerImpl) : () -> Unit {

  override fun invoke() {
    uiGlobalState.launch {
      exitGracefully(statisticsManager)
    }
  }

}
