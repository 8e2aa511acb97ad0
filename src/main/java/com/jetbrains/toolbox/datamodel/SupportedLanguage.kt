package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

// An entry of a feed item's supported languages; nothing reads its content
@Serializable
data object SupportedLanguage
