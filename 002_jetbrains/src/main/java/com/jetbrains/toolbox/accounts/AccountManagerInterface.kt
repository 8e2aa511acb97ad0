package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * The account providers and the auth events of all of them.
 */
interface AccountManager : CoroutineScope {
    val providers: List<AccountProvider<Account, SecureAccountToken>>

    val authEvent: SharedFlow<AuthEvent>
}
