package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

// The licence agreement a feed item asks to accept; nothing reads its content
@Serializable
data object LicenseAgreement
