package compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import jewel.Input
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun SignInToSpaceDialog(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit, onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val provider = LocalAccountManager.current.space
    val urlState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val label = remember(i18n) { SignInToSpaceDialogLabel(i18n) }

    LaunchedEffect(provider) {
        provider.authEvent.collect { if (it is AuthEvent.LoggedIn) onSuccess() }
    }

    val scope = rememberCoroutineScope()
    val verifier = remember(provider) { SpaceInstanceVerifier((provider as SpaceAccountProviderImpl).downloadManager) }

    val login = {
        ServicesLoginLambda(statisticsManager)(UIGenerator.KEYBOARD)
        scope.launch {
            try {
                provider.initiateLogin(verifier.verify(urlState.value))
            } catch (e: Exception) {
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
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
                            login()
                            true
                        } else false
                    },
                    onTextChange = SignInToSpaceDialogUrlChanged(errorMessageState, urlState),
                    errorText = errorMessageState.value,
                )
            }
        },
        buttons = {},
    )
}
