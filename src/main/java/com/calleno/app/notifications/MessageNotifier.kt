/*
 * Posts and removes Android message notifications for conversations, all in one channel and one
 * notification group. notifyIncoming builds a messaging-style notification for each conversation,
 * with a tap intent and an inline reply action, then posts a group summary. The reply-sent and
 * reply-failed notices reuse the conversation's notification id, so they replace that
 * conversation's notification in place. Each notification id comes from the conversation id's hash
 * and also serves as the request code for its PendingIntents, which keeps the intents of different
 * conversations apart. cancel removes one conversation and drops the summary once no other
 * notifications remain.
 */
package com.calleno.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.calleno.app.MainActivity
import com.calleno.app.R
import com.calleno.app.data.Conversation

object MessageNotifier {
  /**
   * These keys tag the extras on the reply and tap intents and the remote input result, so the
   * components that receive them can read them back.
   */
  const val EXTRA_CONVERSATION_ID = "com.calleno.app.CONVERSATION_ID"
  const val EXTRA_CONTACT_NAME = "com.calleno.app.CONTACT_NAME"
  const val KEY_TEXT_REPLY = "com.calleno.app.KEY_TEXT_REPLY"

  private const val CHANNEL_ID = "calleno_messages"
  private const val GROUP_KEY = "com.calleno.app.MESSAGES"
  /**
   * Reserved for the group summary; it is also the request code of the tap intent that carries no
   * conversation id.
   */
  private const val SUMMARY_ID = 1
  /**
   * The reply-sent notice removes itself after this many milliseconds through setTimeoutAfter.
   */
  private const val SENT_TIMEOUT_MS = 5_000L

  /**
   * Called before every post; re-creating a channel that already exists is allowed, and the
   * platform then only updates its name and description.
   */
  fun ensureChannel(context: Context) {
    val channel = NotificationChannel(CHANNEL_ID, "New messages", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Incoming WhatsApp messages from your customers"
      enableVibration(true)
      setShowBadge(true)
    }
    NotificationManagerCompat.from(context).createNotificationChannel(channel)
  }

  /**
   * Below Android 13 there is no runtime notification permission, so the app-level switch is the
   * only check there.
   */
  fun canNotify(context: Context): Boolean {
    val managerCompat = NotificationManagerCompat.from(context)
    if (!managerCompat.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
  }

  fun notifyIncoming(context: Context, conversations: List<Conversation>) {
    // An empty list returns before the summary is posted, so a summary never appears without
    // children.
    if (conversations.isEmpty() || !canNotify(context)) return
    ensureChannel(context)
    val managerCompat = NotificationManagerCompat.from(context)
    val now = System.currentTimeMillis()

    conversations.forEach { conversation ->
      val contactName = conversation.name.ifBlank { conversation.phone }.ifBlank { "New message" }
      val contactPerson = Person.Builder()
        .setName(contactName)
        .setKey(conversation.id)
        .build()
      val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(contactName)
        .setContentText(conversation.preview)
        .setStyle(
          NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
            .addMessage(conversation.preview, now, contactPerson)
        )
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setNumber(conversation.unread)
        .setGroup(GROUP_KEY)
        .setAutoCancel(true)
        .setWhen(now)
        .setContentIntent(contentIntent(context, conversation.id))
        .addAction(replyAction(context, conversation.id, contactName))
        .build()

      // Failures are swallowed, so one conversation that fails still lets the rest and the summary
      // be posted.
      runCatching { managerCompat.notify(notificationId(conversation.id), notification) }
    }

    // Posted after the children, so it groups whatever this batch left showing.
    postSummary(context, managerCompat)
  }

  fun notifyReplySent(context: Context, conversationId: String, contactName: String, reply: String) {
    if (!canNotify(context)) return
    ensureChannel(context)
    val managerCompat = NotificationManagerCompat.from(context)
    val youPerson = Person.Builder().setName("You").build()
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(contactName)
      .setContentText(reply)
      .setStyle(
        NotificationCompat.MessagingStyle(youPerson)
          .addMessage(reply, System.currentTimeMillis(), null as Person?)
      )
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setGroup(GROUP_KEY)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setTimeoutAfter(SENT_TIMEOUT_MS)
      .setContentIntent(contentIntent(context, conversationId))
      .build()

    runCatching { managerCompat.notify(notificationId(conversationId), notification) }
  }

  fun notifyReplyFailed(context: Context, conversationId: String, contactName: String, reply: String) {
    if (!canNotify(context)) return
    ensureChannel(context)
    val managerCompat = NotificationManagerCompat.from(context)
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Reply not sent to $contactName")
      .setContentText(reply)
      .setStyle(NotificationCompat.BigTextStyle().bigText(reply))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_ERROR)
      .setGroup(GROUP_KEY)
      .setAutoCancel(true)
      .setContentIntent(contentIntent(context, conversationId))
      .addAction(replyAction(context, conversationId, contactName))
      .build()

    runCatching { managerCompat.notify(notificationId(conversationId), notification) }
  }

  fun cancel(context: Context, conversationId: String) {
    val managerCompat = NotificationManagerCompat.from(context)
    // The summary check runs after the cancel, so the removed conversation is no longer counted.
    managerCompat.cancel(notificationId(conversationId))
    clearSummaryIfEmpty(context, managerCompat)
  }

  fun cancelAll(context: Context) {
    NotificationManagerCompat.from(context).cancelAll()
  }

  // Keeps per-conversation ids clear of 0 and the summary id.
  private fun notificationId(conversationId: String): Int {
    // String.hashCode is fixed for the same text, so a conversation maps to the same id on every
    // run; later posts and cancels therefore find the earlier notification.
    val hash = conversationId.hashCode()
    return if (hash == 0 || hash == SUMMARY_ID) 2 else hash
  }

  private fun postSummary(context: Context, managerCompat: NotificationManagerCompat) {
    val summary = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("New WhatsApp messages")
      .setStyle(NotificationCompat.InboxStyle().setSummaryText("CalleNo"))
      .setGroup(GROUP_KEY)
      .setGroupSummary(true)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(contentIntent(context, ""))
      .build()
    runCatching { managerCompat.notify(SUMMARY_ID, summary) }
  }

  private fun clearSummaryIfEmpty(context: Context, managerCompat: NotificationManagerCompat) {
    val activeChats = runCatching {
      // If listing the active notifications fails, the count defaults to 0, so the summary is
      // cancelled rather than left behind.
      managerCompat.activeNotifications.count { it.id != SUMMARY_ID }
    }.getOrDefault(0)
    if (activeChats == 0) {
      managerCompat.cancel(SUMMARY_ID)
    }
  }

  private fun replyAction(context: Context, conversationId: String, contactName: String): NotificationCompat.Action {
    val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
      .setLabel("Reply to $contactName")
      .build()

    val replyIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
      action = NotificationReplyReceiver.ACTION_REPLY
      putExtra(EXTRA_CONVERSATION_ID, conversationId)
      putExtra(EXTRA_CONTACT_NAME, contactName)
    }
    // FLAG_MUTABLE is needed on Android 12 and later so the system can add the typed reply to the
    // intent. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    val replyPendingIntent = PendingIntent.getBroadcast(
      context,
      notificationId(conversationId),
      replyIntent,
      flags,
    )

    return NotificationCompat.Action.Builder(
      R.drawable.ic_notification,
      "Reply",
      replyPendingIntent,
    )
      .addRemoteInput(remoteInput)
      .setAllowGeneratedReplies(true)
      .build()
  }

  private fun contentIntent(context: Context, conversationId: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      // An empty id stands for the summary tap, which opens the app without a conversation.
      if (conversationId.isNotEmpty()) putExtra(EXTRA_CONVERSATION_ID, conversationId)
    }
    // Immutable, because nothing fills in this intent after it is created.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getActivity(
      context,
      if (conversationId.isEmpty()) SUMMARY_ID else notificationId(conversationId),
      intent,
      flags,
    )
  }
}
