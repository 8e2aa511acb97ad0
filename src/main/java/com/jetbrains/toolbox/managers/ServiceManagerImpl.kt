/*
 * Coordinates a fixed list of services: it passes remote feed updates to every service, reports
 * service state to statistics on a schedule, and merges all services' instances into one state
 * flow. All background work runs in this object's own coroutine scope and starts in the
 * constructor. Calls that work by id are routed to the owning service.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn

class ServiceManagerImpl(
    services: List<Service<out ServiceInstance>>,
    private val remoteApplications: RemoteApplications,
    internal val statisticsManager: StatisticsManager,
    private val scheduler: BackgroundTaskScheduler
) : ServiceManager {
    override val services: List<Service<ServiceInstance>> = services

    /**
     * The supervisor job stops one failing coroutine, such as the feed collector, from cancelling
     * the others in this scope.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    init {
        launch {
            // collectLatest cancels an unfinished update when a newer feed arrives, so only the
            // latest service list is applied.
            remoteApplications.remoteFeed.collectLatest { feed ->
                update(feed.services)
            }
        }

        launch {
            scheduler.runAndSchedule(1000) {
                statisticsManager.reportServiceState(this@ServiceManagerImpl)
            }
        }
    }

    // Whenever any service's instances change, emits the combined instances of all services.
    override val serviceInstances: StateFlow<List<ServiceInstance>> = channelFlow<List<ServiceInstance>> {
        // Each service gets its own collector, and any change rebuilds the whole list from every
        // service's current value. Eager sharing starts at construction, with an empty list until
        // the first emission.
        services.forEach {
            launch {
                it.serviceInstances.collectLatest {
                    val combined = mutableListOf<ServiceInstance>()
                    services.forEach { service ->
                        combined.addAll(service.serviceInstances.value)
                    }
                    send(combined)
                }
            }
        }
    }.stateIn(this, SharingStarted.Eagerly, emptyList())

    override suspend fun connect(id: String, config: ServiceConfig) {
        // An unknown id is ignored without error.
        val service = services.find { it.id == id } ?: return
        service.connect(config)
    }

    override suspend fun disconnect(id: String) {
        // Throws NoSuchElementException if no current instance has this id.
        serviceInstances.value.first { it.id == id }.parent.disconnect(id)
    }

    // A service that needs no sign-in connects with no settings of its own, as migrateDatalore connects it.
    override suspend fun createInstance(service: Service<ServiceInstance>) {
        service.connect(DataloreServiceConfig())
    }

    override fun removeInstance(instance: ServiceInstance) {
        // Returns at once, and the disconnect runs later in this scope.
        launch { instance.parent.disconnect(instance.id) }
    }

    override fun update(infos: List<ServiceInfo>) {
        // Every info goes to every service, and each service decides which infos apply to it.
        infos.forEach { info -> services.forEach { it.update(info) } }
    }
}
