/*
 * Runs MessagePollWorker directly and inspects what Robolectric's NotificationManager shadow
 * holds. The first poll only primes, and later polls post a notification for a changed
 * conversation under a group summary. Tapping opens the conversation, and inline replies go to the
 * backend. Each test starts with notification permission and the same token both in SessionStore
 * and on the backend, so the worker's requests authenticate.
 */
package com.calleno.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.calleno.app.data.SessionStore
import com.calleno.app.notifications.MessageNotifier
import com.calleno.app.notifications.MessagePollWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A notification without a title maps to the text "null", because toString on a null
     * CharSequence gives that.
     */
    private fun titles() = posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * Builds a fresh worker and runs doWork on the test thread, returning its Result.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<MessagePollWorker>(context).build().doWork() }

    /** The one conversation's notification, beside the group summary. */
    private fun chatNotification() = posted.single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }

    @Before
    fun signedIn() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        backend.token = "saved-token"
        SessionStore(context).token = "saved-token"
    }

    /** The worker has seen the inbox once; then Omar writes, and the next run posts his notification. */
    private fun omarWrites(): Notification {
        assertEquals(ListenableWorker.Result.success(), poll())
        backend.receive("c-omar", "Has my order shipped?")
        poll()
        return chatNotification()
    }

    private fun reply(notification: Notification, text: String) {
        // Takes the single action and rebuilds the broadcast Intent its PendingIntent wraps. It
        // then attaches the typed text as a RemoteInput result under KEY_TEXT_REPLY, the way the
        // system delivers an inline reply.
        val action = notification.actions.single()
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(MessageNotifier.KEY_TEXT_REPLY).build()), intent,
            Bundle().apply { putCharSequence(MessageNotifier.KEY_TEXT_REPLY, text) },
        )
        context.sendBroadcast(intent)
    }

    @Test
    fun pollPrimesThenPostsEachNewConversationOnce() {
        assertEquals(ListenableWorker.Result.success(), poll())
        assertTrue(posted.isEmpty())
        backend.receive("c-omar", "Has my order shipped?")
        poll()
        // Sorted, so only the set of titles is compared: the group summary and Omar's.
        assertEquals(listOf("New WhatsApp messages", "Omar Farooq").sorted(), titles().sorted())
        assertEquals("Has my order shipped?", NotificationCompat.getContentText(chatNotification()))
        MessageNotifier.cancelAll(context)
        // After cancelling, a poll with no new change posts nothing, so each change notifies only
        // once.
        poll()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun tappingOpensConversationAndCancelsIt() {
        val intent = shadowOf(omarWrites().contentIntent).savedIntent
        launch(intent).use {
            waitFor("Has my order shipped?")
            compose.onNodeWithContentDescription("Attach").assertExists()
            // The shadow is empty, so opening the conversation from its notification has removed
            // both it and the summary.
            assertTrue(posted.isEmpty())
        }
    }

    @Test
    fun inlineReplyIsSentOrReportedNotSent() {
        val notification = omarWrites()
        reply(notification, "   ")
        reply(notification, "Yes, this morning")
        // A successful reply replaces the notification's text with the reply.
        waitUntil { NotificationCompat.getContentText(chatNotification()) == "Yes, this morning" }
        // The blank reply sent nothing, so the last two messages are Omar's question and the real
        // reply.
        assertEquals(listOf("Has my order shipped?", "Yes, this morning"), backend.conversations.first { it.uid == "c-omar" }.messages.takeLast(2).map { it.text })

        backend.refuseSends = true
        reply(notification, "Tracking number follows")
        // With sends refused, the backend answers failed, and the app posts its own notification
        // naming Omar.
        waitUntil { posted.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Reply not sent to Omar Farooq" } }
    }
}
