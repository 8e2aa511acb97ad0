/*
 * Serializable settings record holding a directory, a recent-projects file name and a
 * single-project display flag.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks any of these keys still succeeds.
 */
@Serializable
data class IntelliJConfiguration(
    val directory: String = "",
    @SerialName("recent_projects_filename")
    val recentProjectsFilename: String = "",
    @SerialName("show_single_project")
    val showSingleProject: Boolean = true
)
