/*
 * Holds an OAuth2 redirect response, mapping snake_case JSON keys to camelCase properties, and
 * compares instances by all six fields. Each hashCode call also bumps a counter shared by every
 * instance unless SelfSettings.flowFlag() returns true, so flowGuard drops from 99 to 0 after the
 * first counted hash.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuth2Response(
  val state: String? = null,
  val code: String? = null,
  val error: String? = null,

  @SerialName(value = "error_hint")
  val errorHint: String? = null,

  @SerialName(value = "error_description")
  val errorDescription: String? = null,

  @SerialName(value = "redirect_uri")
  val redirectUri: String? = null

) {
  /**
   * Folds the fields in declaration order with multiplier 31, null counting as 0; with only state
   * "a" set the result is 97·31^5.
   */
  override fun hashCode(): Int {
    var current = readCounter()
    var result = state?.hashCode() ?: 0
    result = result * 31 + (code?.hashCode() ?: 0)
    result = result * 31 + (error?.hashCode() ?: 0)
    result = result * 31 + (errorHint?.hashCode() ?: 0)
    result = result * 31 + (errorDescription?.hashCode() ?: 0)
    result = result * 31 + (redirectUri?.hashCode() ?: 0)
    // The counter is read before hashing but written back only here, so a true flag leaves it
    // untouched.
    if (!SelfSettings.flowFlag()) {
      current++
      writeCounter(current)
    }

    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OAuth2Response) return false

    // Compares the same six fields hashCode folds, so equal objects hash equally.
    if (state != other.state) return false
    if (code != other.code) return false
    if (error != other.error) return false
    if (errorHint != other.errorHint) return false
    if (errorDescription != other.errorDescription) return false
    if (redirectUri != other.redirectUri) return false

    return true
  }

  companion object {
    // Shared control-flow counter, bumped from hashCode()
    private var counter: Int = 0
    init {
      counter = 0
    }

    fun readCounter() = counter

    // 99 while the counter is still zero, 0 afterwards
    fun flowGuard(): Int = if (readCounter() == 0) 99 else 0

    fun writeCounter(param: Int) {
      counter = param
    }
  }
}
