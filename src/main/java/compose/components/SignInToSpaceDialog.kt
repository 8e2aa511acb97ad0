/*
 * Asks for a server URL and starts a login through the provider from
 * LocalAccountManager.current.space. The entered text is verified first, and a verification or
 * start failure is shown under the input and passed to onFailure. Success arrives separately as a
 * LoggedIn auth event, which triggers onSuccess. Enter in the field and the Log in button share
 * one login path, and a Register link opens SPACE_REGISTER_URL.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import jewel.Button
import jewel.Input
import jewel.unit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import unnamed.SPACE_REGISTER_URL

@Composable
fun SignInToSpaceDialog(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit, onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val provider = LocalAccountManager.current.space
    val urlState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val label = remember(i18n) { SignInToSpaceDialogLabel(i18n) }

    // Collection runs for as long as the dialog is composed and restarts if the provider changes,
    // so onSuccess fires for any LoggedIn event the provider emits.
    LaunchedEffect(provider) {
        provider.authEvent.collect { if (it is AuthEvent.LoggedIn) onSuccess() }
    }

    val scope = rememberCoroutineScope()
    // The verifier is rebuilt only when the provider changes. It needs the provider's download
    // manager, which is reached through the concrete implementation type.
    val verifier = remember(provider) { SpaceInstanceVerifier((provider as SpaceAccountProviderImpl).downloadManager) }

    val osIntegration = LocalOsIntegration.current
    // The statistics call runs before the coroutine starts, so it is recorded even when
    // verification later fails.
    val login = { generator: UIGenerator ->
        ServicesLoginLambda(statisticsManager)(generator)
        scope.launch {
            try {
                provider.initiateLogin(verifier.verify(urlState.value))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception with no message sets the error to null, which clears any earlier
                // error text.
                errorMessageState.value = e.message
                onFailure(e)
            }
        }
    }

    AlertDialog(
        onDismissRequest = onCancel,
        text = {
            Column {
                AnimatedVisibility(visible = true) { label(this) }
                Spacer(Modifier.height(1.unit))
                Input(
                    urlState.value,
                    Modifier.onPreviewKeyEvent {
                        // Only KeyDown triggers login, so one Enter press starts one attempt.
                        // Returning true keeps the event from reaching the field.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
                            login(UIGenerator.KEYBOARD)
                            true
                        } else false
                    },
                    onTextChange = SignInToSpaceDialogUrlChanged(errorMessageState, urlState),
                    errorText = errorMessageState.value,
                )
            }
        },
        buttons = {
            Row(
                Modifier.fillMaxWidth().padding(2.unit),
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Link(i18n.tr("Register"), {
                    ServicesRegisterLambda(statisticsManager)(UIGenerator.MOUSE)
                    osIntegration.openUrl(SPACE_REGISTER_URL)
                }, external = true)
                // The weighted spacer pushes Cancel and Log in to the right end and leaves
                // Register on the left.
                Spacer(Modifier.weight(1f))
                Button(i18n.tr("Cancel"), onCancel)
                Button(i18n.tr("Log in"), { login(UIGenerator.MOUSE) }, primary = true)
            }
        },
    )
}
