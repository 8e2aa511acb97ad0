/*
 * Downloads the FUS assistant document and processes it, returning false when nothing was
 * downloaded or when an Exception is caught and logged.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class UpdateFusAssistantAction(private val impl: JetBrainsAnalyticsImpl) {
  suspend operator fun invoke(): Boolean {
    return try {
      val document = impl.downloadFUSAssistant() ?: return false

      return impl.processFUSAssistant(document)
    } catch (ex: Exception) {
      Logger.warn(ex)
      return false
    }
  }
}
