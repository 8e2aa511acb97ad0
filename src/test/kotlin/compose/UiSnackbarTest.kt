package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiSnackbarTest {
    @Test
    fun `a prompt can be dismissed as well as accepted, and the next one shows after it`() = runComposeUiTest {
        val host = SnackbarHostState()
        setContent { SnackbarHost(host) { data -> ToolboxSnackbar(data, "Trust", "Cancel") } }
        val scope = CoroutineScope(Dispatchers.Default)

        val declined = scope.async { host.showSnackbar("Untrusted certificate", "joined", SnackbarDuration.Indefinite) }
        waitUntil { host.currentSnackbarData?.message == "Untrusted certificate" }
        val next = scope.async { host.showSnackbar("Proxy", "joined", SnackbarDuration.Indefinite) }
        onNodeWithText("Cancel").performClick()
        assertEquals(SnackbarResult.Dismissed, runBlocking { declined.await() })

        waitUntil { host.currentSnackbarData?.message == "Proxy" }
        onNodeWithText("Proxy").assertExists()
        onNodeWithText("Trust").performClick()
        assertEquals(SnackbarResult.ActionPerformed, runBlocking { next.await() })
    }
}
