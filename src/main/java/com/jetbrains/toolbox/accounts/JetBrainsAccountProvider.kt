package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken> {
    /**
     * The currently active account.
     * To initiate a login, call [initiateLogin].
     */
    val activeAccount: StateFlow<JetBrainsAccount?>

    /**
     * Switches the active account to the one matching [accountId].
     */
    suspend fun switchAccount(accountId: String)

    /**
     * Initiates a login and returns a string describing it.
     */
    fun initiateLogin(manual: Boolean = false): String

    /**
     * Tries to handle the given IDE token and reports whether it was handled.
     */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean
}
