/*
 * Pairs a nullable selected quality with a list of quality levels.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQuality(val selected: ApplicationQuality?, val levels: List<ToolUpdateQualityLevel>)
