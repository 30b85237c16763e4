/*
 * Root composable that picks the login, chat or main screen from the view model's UI state, turns
 * state errors into snackbars, and polls for updates every five seconds while the screen is
 * resumed. The chosen main section lives only in this composition, while all other data comes from
 * and goes back through the view model. The back handler, the polling loop and the screen switch
 * all branch the same way: an open conversation wins over the section.
 */
package com.calleno.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.calleno.app.AppViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun CalleNoApp(viewModel: AppViewModel) {
    // Delegated from a State, so every read, including those inside the effects below, sees the
    // latest value rather than the one captured at launch.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Kept with remember and not in the view model; only the back handler and MainShell change it,
    // and it is ignored while a conversation is open.
    var section by remember { mutableStateOf(MainSection.INBOX) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Cerrar el chat abierto o volver a la bandeja de entrada
    BackHandler(enabled = uiState.authenticated && (uiState.selectedConversation != null || section != MainSection.INBOX)) {
        if (uiState.selectedConversation != null) {
            viewModel.closeConversation()
        } else {
            section = MainSection.INBOX
        }
    }

    // Keyed on the message text, so each new error restarts the effect; showSnackbar suspends
    // until the snackbar goes away, and only then is the error cleared, so the same text can be
    // shown again later.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { message ->
            snackbar.showSnackbar(message)
            viewModel.dismissError()
        }
    }

    // Refresco periódico mientras la pantalla está en primer plano
    LaunchedEffect(
        uiState.authenticated,
        uiState.demo,
        uiState.selectedConversation?.id,
        lifecycleOwner,
    ) {
        // The keys restart the loop when login, demo mode or the open conversation change;
        // repeatOnLifecycle cancels the block below RESUMED and starts it again on resume, so the
        // first refresh comes five seconds after each start.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                delay(5_000)
                // Refreshes the open chat rather than the inbox, matching what is on screen.
                if (uiState.selectedConversation != null) viewModel.refreshOpenConversation()
                else viewModel.refreshInboxSilently()
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Bloquea el área de la barra de estado para que no invada el contenido.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars)
                    .background(MaterialTheme.colorScheme.surface),
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
            )
            // weight(1f) gives this box the height left after the status-bar spacer and the
            // divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // Order matters: an unauthenticated user always sees the login screen, even if a
                // conversation is still selected.
                when {
                    !uiState.authenticated -> LoginScreen(
                        loading = uiState.loading,
                        onLogin = viewModel::login,
                        onPreview = viewModel::previewDemo,
                    )

                    uiState.selectedConversation != null -> ChatScreen(
                        conversation = uiState.selectedConversation!!,
                        messages = uiState.messages,
                        readReceipts = uiState.readReceipts,
                        onBack = viewModel::closeConversation,
                        onSend = viewModel::sendMessage,
                        onSendMedia = viewModel::sendMedia,
                        onClearChat = viewModel::clearConversation,
                    )

                    else -> MainShell(
                        section = section,
                        onSectionChange = { section = it },
                        state = uiState,
                        onRefresh = viewModel::refresh,
                        onConversation = viewModel::openConversation,
                        onReadReceipts = viewModel::setReadReceipts,
                        onProfileUpdate = viewModel::updateProfile,
                        onLogout = viewModel::logout,
                    )
                }
                // Placed after the screen in the same Box so snackbars are drawn over the content.
                SnackbarHost(hostState = snackbar, modifier = Modifier)
            }
        }
    }
}
