/*
 * Marker interface with no members for service configurations.
 */
package com.jetbrains.toolbox.datamodel

interface ServiceConfig
