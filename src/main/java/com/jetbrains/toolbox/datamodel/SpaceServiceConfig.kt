/*
 * Carries a single instance URL as a ServiceConfig; being a data class, it compares by value.
 */
package com.jetbrains.toolbox.datamodel

data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig {
}
