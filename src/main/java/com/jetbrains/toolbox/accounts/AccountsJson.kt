/*
 * Holds the saved account list, which a custom serializer writes and reads.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable(with = AccountsJsonSerializer::class)
class AccountsJson(val accounts: List<Account> = emptyList())
