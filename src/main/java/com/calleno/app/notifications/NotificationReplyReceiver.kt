/*
 * Handles replies typed into a message notification. It checks the broadcast action, conversation
 * id and reply text, then sends the reply on an IO coroutine and updates the notification with the
 * result. goAsync keeps the broadcast alive past onReceive, and the finally block ends it on every
 * path. A missing session token, a failed send or any thrown error all lead to a failure
 * notification that keeps the typed text.
 */
package com.calleno.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.calleno.app.data.NotificationTracker
import com.calleno.app.data.SessionStore
import com.calleno.app.data.CalleNoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REPLY) return

        // A missing or blank conversation id drops the reply silently, since there is no target to
        // send it to.
        val conversationId = intent.getStringExtra(MessageNotifier.EXTRA_CONVERSATION_ID)?.takeIf { it.isNotBlank() } ?: return
        // This name is only used for the follow-up notification.
        val contactName = intent.getStringExtra(MessageNotifier.EXTRA_CONTACT_NAME)?.takeIf { it.isNotBlank() } ?: "customer"
        val replyText = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(MessageNotifier.KEY_TEXT_REPLY)
            ?.toString()
            ?.trim()
            .orEmpty()

        // A whitespace-only reply trims to empty and is ignored without any notification.
        if (replyText.isEmpty()) return

        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val sessionStore = SessionStore(appContext)
                if (sessionStore.token == null) {
                    MessageNotifier.notifyReplyFailed(appContext, conversationId, contactName, replyText)
                    return@launch
                }

                val result = CalleNoRepository(appContext, sessionStore).sendMessage(conversationId, replyText)
                if (result.isSuccess) {
                    // Only a successful send marks the conversation seen.
                    NotificationTracker(sessionStore).markSeen(conversationId)
                    MessageNotifier.notifyReplySent(appContext, conversationId, contactName, replyText)
                } else {
                    MessageNotifier.notifyReplyFailed(appContext, conversationId, contactName, replyText)
                }
            } catch (_: Throwable) {
                MessageNotifier.notifyReplyFailed(appContext, conversationId, contactName, replyText)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "com.calleno.app.action.NOTIFICATION_REPLY"
    }
}
