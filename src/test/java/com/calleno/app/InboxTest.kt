/*
 * Checks the signed-in inbox through the Compose test rule. It covers search by name or phone, the
 * Unread and Assigned chips, the unread totals, the order the server returns, and a message that
 * arrives while the list is open. Each test signs in and waits for Omar Farooq before it acts on
 * nodes found by their visible text.
 */
package com.calleno.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class InboxTest : AppTest() {
    /**
     * Gives the Y position of the one node with this text; fetchSemanticsNode fails if no node or
     * several nodes match.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun searchFiltersAndTotals() {
        signIn().use {
            waitFor("Omar Farooq")
            // Hamid and Layla have two unread each: the banner and the Unread chip count all four.
            compose.onNodeWithText("4 unread").assertExists()
            compose.onNodeWithText("4").assertExists()
            compose.onNodeWithText("Search name or phone").performTextInput("layla")
            compose.onNodeWithText("Hamid Raza").assertDoesNotExist()
            compose.onNodeWithText("Layla Noor").assertExists()
            compose.onNodeWithText("layla").performTextClearance()
            // Only Omar's seeded number contains these digits; Layla's does not.
            compose.onNodeWithText("Search name or phone").performTextInput("3330003")
            compose.onNodeWithText("Omar Farooq").assertExists()
            compose.onNodeWithText("Layla Noor").assertDoesNotExist()
            compose.onNodeWithText("3330003").performTextClearance()

            // Omar has no unread messages, so Unread hides him; Assigned then leaves only Hamid,
            // who has two unread.
            compose.onNodeWithText("Unread").performClick()
            compose.onNodeWithText("Omar Farooq").assertDoesNotExist()
            compose.onNodeWithText("Layla Noor").assertExists()
            compose.onNodeWithText("Assigned").performClick()
            compose.onNodeWithText("Layla Noor").assertDoesNotExist()
            compose.onNodeWithText("Hamid Raza").assertExists()
            compose.onNodeWithText("2 unread").assertExists()
        }
    }

    @Test
    fun oldestFirstAsksTheServer() {
        signIn().use {
            waitFor("Omar Farooq")
            // Newest first orders by each conversation's last event, and Omar's seeded messages
            // come after Hamid's.
            assertTrue(top("Omar Farooq") < top("Hamid Raza"))
            compose.onNodeWithText("Newest").performClick()
            compose.onNodeWithText("Oldest first").performClick()
            compose.waitUntil(10_000) { top("Hamid Raza") < top("Omar Farooq") }
            compose.onNodeWithText("Oldest").assertExists()
        }
    }

    @Test
    fun arrivingMessageShowsThroughSilentRefresh() {
        signIn().use {
            waitFor("Omar Farooq")
            backend.receive("c-omar", "Has my order shipped?")
            waitFor("Has my order shipped?")
            // The new incoming message lifts Omar's unread from zero to one, so the total goes
            // from four to five.
            compose.onNodeWithText("5 unread").assertExists()
        }
    }
}
