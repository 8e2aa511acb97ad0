/*
 * Finds the manager's Space service.
 */
@file:JvmName("ServiceManagerKt")

package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.SpaceService

/**
 * Throws unless exactly one service is a SpaceService.
 */
val ServiceManager.space: SpaceService get() = services.filterIsInstance<SpaceService>().single()
