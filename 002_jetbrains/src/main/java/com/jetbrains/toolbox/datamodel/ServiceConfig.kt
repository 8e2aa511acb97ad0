package com.jetbrains.toolbox.datamodel

/**
 * What a [Service] needs to connect a new instance.
 */
interface ServiceConfig
