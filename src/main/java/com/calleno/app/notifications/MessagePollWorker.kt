/*
 * Fetches the conversation list in the background and hands it to NotificationTracker.consume,
 * then notifies whatever that returns. schedule enqueues a unique periodic job that needs a
 * network connection. With KEEP, a job already scheduled is left as it is.
 */
package com.calleno.app.notifications

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.calleno.app.data.NotificationTracker
import com.calleno.app.data.SessionStore
import com.calleno.app.data.CalleNoRepository

import java.util.concurrent.TimeUnit

class MessagePollWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  companion object {
    private const val UNIQUE_NAME = "calleno-message-poll"

    fun schedule(context: Context) {
      // 15 minutes is the shortest interval WorkManager allows for periodic work.
      val request = PeriodicWorkRequestBuilder<MessagePollWorker>(
        15,
        TimeUnit.MINUTES,
      )
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        )
        .build()

      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UNIQUE_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
      )
    }

    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
  }

  override suspend fun doWork(): Result {
    val appContext = applicationContext
    val sessionStore = SessionStore(appContext)
    // Without a session token the run reports success, so it does not keep retrying.
    if (sessionStore.token == null) return Result.success()

    val repository = CalleNoRepository(appContext, sessionStore)
    val conversations = repository.conversations()
      .getOrElse { return Result.retry() }
    val newConversations = NotificationTracker(sessionStore).consume(conversations)
    MessageNotifier.notifyIncoming(appContext, newConversations)
    return Result.success()
  }
}
