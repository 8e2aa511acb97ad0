/*
 * Base for services: keeps a fixed id and a StateFlow of ServiceInfo that starts from that id and
 * is replaced through update.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * fusId equals id unless a different value is passed.
 */
abstract class ServiceImpl<I : ServiceInstance>(
    final override val id: String,
    final override val fusId: String = id
) : Service<I> {

    private val _info = MutableStateFlow(ServiceInfo(id))
    override val info: StateFlow<ServiceInfo> = _info.asStateFlow()

    /**
     * Info carrying another service's id, or info equal to the current value, is rejected with
     * false. True means the stored info was replaced.
     */
    override fun update(serviceInfo: ServiceInfo): Boolean {
        if (serviceInfo.id != id || serviceInfo == _info.value) return false
        _info.value = serviceInfo
        return true
    }

    companion object {
        @JvmStatic
        var flag: Boolean = false

        @JvmStatic
        fun XmlUtilExa(): Boolean = flag
    }
}
