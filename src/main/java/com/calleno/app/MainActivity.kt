/*
 * Hosts the Compose UI and passes a conversation id from a notification intent to the view model.
 * The id comes from the launch intent or from later intents. It is held in observable state until
 * an effect opens that conversation after sign-in.
 */
package com.calleno.app

import android.Manifest
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calleno.app.notifications.MessageNotifier
import com.calleno.app.ui.CalleNoApp
import com.calleno.app.ui.theme.CalleNoTheme

class MainActivity : ComponentActivity() {
    /**
     * mutableStateOf makes an id set in onNewIntent recompose the content and restart the effect
     * keyed on it.
     */
    private var notificationConversationId: String? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationConversationId = intent?.getStringExtra(MessageNotifier.EXTRA_CONVERSATION_ID)
        enableEdgeToEdge(SystemBarStyle.auto(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT), SystemBarStyle.auto(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT))
        setContent { CalleNoTheme {
            val app: AppViewModel = viewModel()
            val state by app.uiState.collectAsState()
            // The callback is empty, so the result of the request is ignored.
            val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
            // Keyed on authentication so the check runs again after sign-in. POST_NOTIFICATIONS is
            // a runtime permission only from API 33.
            LaunchedEffect(state.authenticated) {
                if (state.authenticated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !MessageNotifier.canNotify(this@MainActivity)) permissions.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Open the conversation a notification pointed to once the user is signed in
            val notificationChat = notificationConversationId
            LaunchedEffect(notificationChat, state.authenticated) {
                if (notificationChat != null && state.authenticated) {
                    app.openConversationById(notificationChat)
                    // Clearing the id stops a later sign-in from reopening the same conversation.
                    notificationConversationId = null
                }
            }
            CalleNoApp(app)
        } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a non-null extra replaces the pending id, so an intent without one leaves any
        // pending id in place.
        intent.getStringExtra(MessageNotifier.EXTRA_CONVERSATION_ID)?.let { notificationConversationId = it }
    }
}
