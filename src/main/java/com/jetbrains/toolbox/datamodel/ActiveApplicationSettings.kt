package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

// The settings' former record of the active application; its content is no longer read
@Serializable
data object ActiveApplicationSettings
