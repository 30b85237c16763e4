/*
 * Walks the WhatsApp, Plan and Account tabs of a signed-in session. It checks the connection and
 * subscription details from the home call and the web pages their buttons open. It also covers
 * profile edits, log out, and the read-receipts switch when the backend accepts or refuses it.
 */
package com.calleno.app

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.calleno.app.data.SessionStore
import com.calleno.app.ui.WebLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TabsTest : AppTest() {
    private fun ActivityScenario<MainActivity>.openedPage(): Intent {
        var intent: Intent? = null
        // Reads the next activity the app started from the Robolectric shadow; the !! below fails
        // if none was started.
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun openTab(label: String) {
        waitFor("Omar Farooq")
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun whatsAppTabShowsConnectionAndOpensSetup() {
        signIn().use { scenario ->
            openTab("WhatsApp")
            waitFor("WhatsApp is connected")
            compose.onNodeWithText("Northstar Commerce").assertExists()
            compose.onNodeWithText("+92 300 5550100").assertExists()
            compose.onNodeWithText("Open full WhatsApp setup").performClick()
            val intent = scenario.openedPage()
            // The setup page opens through an ACTION_VIEW intent on the WebLinks address rather
            // than inside the app.
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(WebLinks.whatsAppSetup, intent.dataString)
        }
    }

    @Test
    fun planTabShowsSubscriptionAndOpensBilling() {
        signIn().use { scenario ->
            openTab("Plan")
            waitFor("Growth")
            compose.onNodeWithText("Renews 12 Jan 2027").assertExists()
            compose.onNodeWithText("420 of 1,000 conversations").assertExists()
            compose.onNodeWithText("Manage billing on website").performClick()
            assertEquals(WebLinks.subscription, scenario.openedPage().dataString)
        }
    }

    @Test
    fun accountSavesProfileAndLogsOut() {
        signIn().use {
            openTab("Account")
            // Once the field is cleared, only its label, First name, is left to find it by.
            compose.onNodeWithText("Areeba").performTextClearance()
            compose.onNodeWithText("First name").performTextInput("Sara")
            compose.onNodeWithText("Save profile").performClick()
            waitFor("Sara Khan")
            // The backend keeps only known string keys from the profile request, so first_name
            // changes there.
            assertEquals("Sara", backend.profile["first_name"])
            compose.onNodeWithText("Log out").performClick()
            waitFor("Preview demo")
            assertNull(SessionStore(context).token)
            // Log out must clear the token in SessionStore as well as on the backend.
            assertNull(backend.token)
        }
    }

    @Test
    fun readReceiptsSwitchIsStoredOrReverts() {
        signIn().use {
            openTab("Account")
            compose.onNode(isToggleable()).assertIsOn().performClick()
            waitUntil { !SessionStore(context).readReceiptsEnabled }
            // Turning the switch off stores false both locally and on the backend.
            assertFalse(backend.readReceipts)
            compose.onNode(isToggleable()).assertIsOff()
            backend.refuseReadReceipts = true
            compose.onNode(isToggleable()).performClick()
            // The text shown is the app's own, not the backend's refusal message. The switch goes
            // back to off, and the stored value stays false.
            waitFor("Could not update read receipts")
            compose.onNode(isToggleable()).assertIsOff()
            assertFalse(SessionStore(context).readReceiptsEnabled)
        }
    }
}
