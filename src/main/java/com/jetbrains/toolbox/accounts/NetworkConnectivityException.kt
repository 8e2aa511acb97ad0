package com.jetbrains.toolbox.accounts

/**
 * An exception that is thrown when the network has connectivity problems.
 */
class NetworkConnectivityException(message: String, cause: Throwable? = null) : Exception(message, cause)
