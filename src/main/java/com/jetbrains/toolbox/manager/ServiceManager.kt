package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the known services and their connected instances.
 */
interface ServiceManager : CoroutineScope {
  fun getService(id: String) = this.services.find { it.id == id }

  /**
   * Connects service with the config.
   */
  suspend fun connect(id: String, config: ServiceConfig)

  /**
   * Disconnects service
   */
  suspend fun disconnect(id: String)

  /**
   * Adds an instance of [service], one that needs no sign-in.
   */
  suspend fun createInstance(service: Service<ServiceInstance>)

  /**
   * Removes [instance] from its service.
   */
  fun removeInstance(instance: ServiceInstance)
  val serviceInstances: StateFlow<List<ServiceInstance>>
  val services: List<Service<ServiceInstance>>

  /**
   * Updates services with the given service infos.
   */
  fun update(infos: List<ServiceInfo>)
}
