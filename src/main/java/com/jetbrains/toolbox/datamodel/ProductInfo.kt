/*
 * Serializable record of a product's version, build, code and optional icon path.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * svgIconPath defaults to null, so serialized input may omit it.
 */
@Serializable
class ProductInfo(val version: String, val buildNumber: String, val productCode: String, val svgIconPath: String? = null)
