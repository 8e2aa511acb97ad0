/*
 * Serializable page of SpaceProject entries, with next and totalCount alongside.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds its serializer from these three constructor properties.
 */
@Serializable
data class SpaceProjects(val next: Int, val totalCount: Int, val data: List<SpaceProject>)
