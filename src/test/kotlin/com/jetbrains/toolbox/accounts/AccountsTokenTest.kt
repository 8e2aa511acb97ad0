/*
 * Checks when an OAuth token counts as due for refresh.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AccountsTokenTest {
    /**
     * Expiry is in epoch seconds, counted from now.
     */
    private fun tokenExpiringIn(seconds: Long) =
        OAuthSecureToken("access", "refresh", null, "Bearer", Instant.now().epochSecond + seconds)

    @Test
    fun `a token is refreshed in its last minutes, not earlier`() {
        // One minute left counts as almost expired, an hour does not, so the threshold lies in
        // between.
        assertTrue(tokenExpiringIn(60).isExpiredOrAlmostExpired())
        assertFalse(tokenExpiringIn(3600).isExpiredOrAlmostExpired())
    }
}
