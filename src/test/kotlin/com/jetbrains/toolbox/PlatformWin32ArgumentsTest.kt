/*
 * Checks how Win32Integration builds one command line from an argument list.
 */
package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertEquals

class PlatformWin32ArgumentsTest {
    @Test
    fun `a launcher's command line quotes only the arguments that Windows would split or strip`() {
        val arguments = listOf(
            "C:\\Program Files\\Tool 2\\bin\\idea64.exe",
            "plain",
            "",
            "say \"hi\"",
            "ends in\\",
            "no\\quote\\needed",
        )

        // Arguments with spaces or quotes, and the empty one, are quoted. Inner quotes gain a
        // backslash, a trailing backslash is doubled before the closing quote, and backslashes
        // elsewhere stay as they are.
        assertEquals(
            "\"C:\\Program Files\\Tool 2\\bin\\idea64.exe\" plain \"\" \"say \\\"hi\\\"\" \"ends in\\\\\" no\\quote\\needed",
            Win32Integration.convertArgListToString(arguments),
        )
    }
}
