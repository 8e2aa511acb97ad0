/*
 * Exposes Space accounts as service instances and forwards connect and disconnect to the Space
 * account provider, which handles login and logout.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SpaceServiceImpl(private val spaceAccountProvider: SpaceAccountProvider) : ServiceImpl<SpaceServiceInstance>(ID), SpaceService {

    /**
     * The instance list is rebuilt from the provider's accounts on each emission. It is shared
     * eagerly in the provider's scope, so it stays current without collectors; until the first
     * emission it is empty.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = spaceAccountProvider.accounts
        .map { accounts -> accounts.map { SpaceServiceInstance(it, this) } }
        .stateIn(spaceAccountProvider, SharingStarted.Eagerly, emptyList())

    override val allowsMultipleInstances: Boolean = true
    override val requiresLogin: Boolean = true

    override suspend fun connect(config: ServiceConfig) {
        // Any config that is not a SpaceServiceConfig fails this cast with a ClassCastException.
        config as SpaceServiceConfig
        spaceAccountProvider.initiateLogin(config.instanceUrl)
    }

    /**
     * The instance id goes to the provider's logout as is.
     */
    override suspend fun disconnect(instanceId: String) {
        spaceAccountProvider.logout(instanceId)
    }

    companion object {
        const val ID = "space"
    }
}
