/*
 * Sets up the application process: it creates the message notification channel and resumes polling
 * only when a session token exists.
 */
package com.calleno.app

import android.app.Application
import com.calleno.app.data.SessionStore
import com.calleno.app.notifications.MessageNotifier
import com.calleno.app.notifications.MessagePollWorker

class CalleNoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MessageNotifier.ensureChannel(this)
        // Without a stored token no polling is scheduled.
        if (SessionStore(this).token != null) MessagePollWorker.schedule(this)
    }
}
