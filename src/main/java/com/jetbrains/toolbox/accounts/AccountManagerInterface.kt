/*
 * Describes an account manager that is also a coroutine scope, exposing its providers and one
 * shared stream of authentication events.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

interface AccountManager : CoroutineScope {
    val providers: List<AccountProvider<Account, SecureAccountToken>>

    val authEvent: SharedFlow<AuthEvent>
}
