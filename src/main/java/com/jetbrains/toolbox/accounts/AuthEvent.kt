package com.jetbrains.toolbox.accounts

/**
 * Auth events carrying the affected account and its provider.
 */
sealed class AuthEvent private constructor(
  provider: AccountProvider<out Account, out SecureAccountToken>,
  val account: Account
) {
  @Suppress("UNCHECKED_CAST")
  val provider: AccountProvider<Account, SecureAccountToken>

  init {
    this.provider = provider as AccountProvider<Account, SecureAccountToken>
  }

  /**
   * Login succeeded; carries the auth configuration that was used.
   */
  class LoggedIn(
    provider: AccountProvider<out Account, out SecureAccountToken>,
    account: Account,
    val config: AuthConfiguration
  ) : AuthEvent(provider, account)

  class LoggedOut(
    provider: AccountProvider<out Account, out SecureAccountToken>,
    account: Account
  ) : AuthEvent(provider, account)
}
