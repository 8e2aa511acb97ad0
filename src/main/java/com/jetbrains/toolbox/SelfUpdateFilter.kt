/*
 * Value type wrapping a list of ApplicationQuality levels, with data-class equality.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationQuality

data class SelfUpdateFilter(val levels: List<ApplicationQuality>)
