/*
 * Service configuration that carries an optional OS integration manager, which is absent by
 * default.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager

data class DataloreServiceConfig(
    val osIntegrationManager: OSIntegrationManager? = null
) : ServiceConfig
