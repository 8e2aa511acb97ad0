/*
 * Wraps a Space repository as VcsInfo whose remote URL is resolved on demand through the project
 * source.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfo(
    private val account: SpaceAccount,
    private val repoUrl: String,
    provider: RepoProvider,
    private val source: SpaceProjectSource
) : VcsInfo("", provider){

    /**
     * Falls back to an empty string when the source returns no SSH clone URL.
     */
    override suspend fun getRemoteUrl(): String = source.getSshCloneUrl(account,repoUrl) ?: ""
}
