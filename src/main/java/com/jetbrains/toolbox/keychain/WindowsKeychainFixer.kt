package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * This is a fixer, which is needed to rewrite the account tokens from
 * the deprecated Windows keychain backend to the new Windows keychain backend.
 *
 * When all the accounts are rewritten we set an [addedServiceNameToAccountTokens] to be `true`.
 *
 * The [addedServiceNameToAccountTokens] is going to be used to understand, that we don't have
 * anything to use for the migration next time. The [addedServiceNameToAccountTokens] is getting to the true value
 * even in case, where the providers have no accounts.
 */
class WindowsKeychainFixer(
        private val storageManager: StorageManager,
        private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
        private val currentKeychain: Keychain
) {

    fun rewriteTokens(accountProviders: List<AccountProvider<*, *>>) {
        if (!OS.isWindows || storageManager.storage.value.addedServiceNameToAccountTokens) return
        if (accountProviders.isEmpty()) return
        // now let's go through all the accounts and handle them one by one
        for (accountProvider in accountProviders) {
            for (account in accountProvider.accounts.value) {
                val userId = when (account) {
                    is SpaceAccount -> account.username
                    else -> account.id
                }
                Logger.debug(isolated.stringTable[337] + userId)
                rewriteToken(accountProvider.providerName(), account.id, userId)
            }
        }
        rewriteToken(isolated.stringTable[230], isolated.stringTable[29], isolated.stringTable[710])
        storageManager.storage.update {
            it.copy(
                    addedServiceNameToAccountTokens = true,
            )
        }
        Logger.info(isolated.stringTable[422])
    }

    private fun rewriteToken(serviceName: String, id: String, oldId: String) {
        deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)?.let {
            currentKeychain.writeToKeychain(id, it, serviceName)
        }

        if (currentKeychain.fetchFromKeychain(id, serviceName) == null) {
            Logger.warn(isolated.stringTable[26] + id + isolated.stringTable[96])
        } else {
            deprecatedKeychain.setPasswordDeprecated(serviceName, oldId , "")
        }
    }

    companion object {
        private var handlers: Array<ApplicationHandler?>? = null

        @JvmStatic
        fun getHandlers(): Array<ApplicationHandler?>? = handlers

        @JvmStatic
        fun setHandlers(value: Array<ApplicationHandler?>?) {
            handlers = value
        }
    }
}
