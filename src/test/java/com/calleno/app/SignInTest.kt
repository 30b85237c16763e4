/*
 * Checks what the app shows around sign-in: the sign-in screen on a fresh start, and skipping it
 * with a saved token. It also covers a successful sign-in that stores the token and schedules
 * polling, a refused one, and the demo inbox.
 */
package com.calleno.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calleno.app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun startsOnSignInAndSavedSessionSkipsIt() {
        launch().use {
            compose.onNodeWithText("Preview demo").assertExists()
        }
        // The same token on the backend and in SessionStore counts as a saved session, so the next
        // launch goes straight to the inbox.
        backend.token = "saved-token"
        SessionStore(context).token = "saved-token"
        launch().use {
            waitFor("Hamid Raza")
            compose.onNodeWithText("Sign in").assertDoesNotExist()
        }
    }

    @Test
    fun signInSavesTokenShowsProfileAndSchedulesPolling() {
        signIn().use {
            waitFor("Layla Noor")
            waitFor("Good morning, Areeba")
            // The backend issues a new random token at each login, and the stored token must be
            // that one.
            assertEquals(backend.token, SessionStore(context).token)
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("calleno-message-poll").get()
            // single fails unless exactly one work item exists under the unique name
            // calleno-message-poll.
            assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        }
    }

    @Test
    fun refusedSignInShowsServerMessage() {
        signIn(password = "wrong").use {
            waitFor("These credentials do not match our records.")
            compose.onNodeWithText("Preview demo").assertExists()
            // Shown once, then cleared.
            waitGone("These credentials do not match our records.")
            assertNull(SessionStore(context).token)
        }
    }

    @Test
    fun demoShowsLocalInboxAndMarksSendsRead() {
        launch().use {
            compose.onNodeWithText("Preview demo").performClick()
            // None of these names are among the backend's conversations, so the demo inbox is
            // local to the app.
            assertListed("Maya Boutique", "Sana Foods", "Usman Tariq", "Nora Home", "Hamza Ali")
            compose.onNodeWithText("Hamza Ali").performClick()
            compose.onNodeWithText("Perfect, please send the invoice.").assertExists()
            compose.onNodeWithText("Type a message").performTextInput("Invoice sent")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.onNodeWithText("Invoice sent").assertExists()
            // The demo's own reply was read already; the new one is marked read at once.
            compose.onAllNodesWithText("read").assertCountEquals(2)
        }
    }
}
