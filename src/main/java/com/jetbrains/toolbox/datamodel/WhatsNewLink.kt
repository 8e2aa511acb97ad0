package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

// The link of a what's new entry; nothing reads its content
@Serializable
data object WhatsNewLink
