/*
 * Models a service with at most one instance and no login. Whether it is connected lives in a
 * stored flag. connect and disconnect rewrite that flag and rebuild the instance list, so the list
 * is empty when disconnected and holds one instance when connected. On connect, the instance URL
 * is opened when the config carries an OS integration manager.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DataloreServiceImpl(private val storageManager: StorageManager) : ServiceImpl<DataloreServiceInstance>(decodedStrings[3]) {

    /**
     * The initial instance list comes from the stored flag, so a connection survives restarts.
     */
    private val _serviceInstances = MutableStateFlow(instancesFor(storageManager.storage.value.dataloreConnected))
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> = _serviceInstances.asStateFlow()

    override val allowsMultipleInstances: Boolean = false
    override val requiresLogin: Boolean = false

    override suspend fun connect(config: ServiceConfig) {
        // Any config that is not a DataloreServiceConfig fails this cast with a
        // ClassCastException.
        config as DataloreServiceConfig
        setConnected(true)
        _serviceInstances.value.firstOrNull()?.let { config.osIntegrationManager?.openUrl(it.instanceUrl) }
    }

    override suspend fun disconnect(instanceId: String) {
        // The instance id is ignored because there is at most one instance.
        setConnected(false)
    }

    /**
     * Storage and the local flow are updated together so that both keep the same state.
     */
    private fun setConnected(connected: Boolean) {
        storageManager.storage.update { it.copy(dataloreConnected = connected) }
        _serviceInstances.value = instancesFor(connected)
    }

    private fun instancesFor(connected: Boolean) = if (connected) listOf(DataloreServiceInstance(this)) else emptyList()
}
