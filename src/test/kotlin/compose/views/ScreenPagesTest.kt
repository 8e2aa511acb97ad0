package compose.views

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import navigation.Screen
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ScreenPagesTest {
    @Test
    fun `the modal action page shows the action that runs`() = runComposeUiTest {
        setContent { ModalAction("Installing") }
        onNodeWithText("Installing").assertExists()
    }

    @Test
    fun `after onboarding the agreement comes first unless it is accepted`() {
        assertEquals(Screen.EndUserAgreement, nextAfterOnboarding(agreementAccepted = false))
        assertEquals(Screen.Main, nextAfterOnboarding(agreementAccepted = true))
    }
}
