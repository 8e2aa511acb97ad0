/*
 * Groups a quality choice and a major-version choice into one value-compared filter.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateFilter(val quality: ToolUpdateQuality, val majorVersion: ToolUpdateVersion)
