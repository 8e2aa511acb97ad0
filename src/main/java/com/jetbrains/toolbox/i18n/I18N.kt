/*
 * Holds one shared nullable string that the localization helpers read and reset.
 */
package com.jetbrains.toolbox.i18n

internal object I18N {
  @JvmStatic
  var cachedValue: String? = ""
}
