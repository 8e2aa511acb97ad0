package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.getJba

internal suspend fun fetchAuthToken(
    downloader: ApplicationFeedDownloader,
    jbAccounts: List<JetBrainsAccount>
): Result<JetBrainsAccountSecureToken> =
    runCatching {
        getJba(downloader.accountManager).getToken(jbAccounts.first().id)
    }
