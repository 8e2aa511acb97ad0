/*
 * Plain value holder pairing an HTML description with its additional links.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProductOverview(
    val htmlDescription: String,
    val additionalLinks: List<ApplicationManagerModelAdditionalLink>
)
