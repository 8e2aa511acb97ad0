package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

// A group of the statistics whitelist; nothing reads its content
@Serializable
data object WhitelistGroup
