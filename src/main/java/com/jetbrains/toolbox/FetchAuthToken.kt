/*
 * Gets a token for the first listed account from the account manager, with failures wrapped in
 * Result; an empty list fails through first().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.jba

internal suspend fun fetchAuthToken(
    downloader: ApplicationFeedDownloader,
    jbAccounts: List<JetBrainsAccount>
): Result<JetBrainsAccountSecureToken> =
    runCatching {
        downloader.accountManager.jba.getToken(jbAccounts.first().id)
    }
