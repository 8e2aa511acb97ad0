/*
 * Serializable singleton with no fields, so it carries no settings values.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data object PrivacyPolicySettings
