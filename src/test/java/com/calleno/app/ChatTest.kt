package com.calleno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class ChatTest : AppTest() {
    private fun chat(id: String) = backend.conversations.first { it.uid == id }

    private fun open(name: String): ActivityScenario<MainActivity> {
        val scenario = signIn()
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        return scenario
    }

    private fun send(text: String) {
        compose.onNodeWithText("Type a message").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun openingMarksReadAndBackCloses() {
        open("Layla Noor").use { scenario ->
            waitFor("Listen to this please")
            assertEquals(0, chat("c-layla").unread)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Search name or phone")
            // Only Hamid's two unread messages are left.
            compose.onNodeWithText("2 unread").assertExists()
        }
    }

    @Test
    fun sendShowsSendingThenServerMessage() {
        open("Hamid Raza").use {
            waitFor("Great, I will take it.")
            // The stand-in answers only once the test lets go of it.
            synchronized(backend) {
                send("Invoice on its way")
                compose.onNodeWithText("sending").assertExists()
                compose.onNodeWithText("Now").assertExists()
            }
            waitFor("sent")
            compose.onNodeWithText("Now").assertDoesNotExist()
            assertEquals("Invoice on its way", chat("c-hamid").messages.last().text)
        }
    }

    @Test
    fun refusedSendTurnsFailed() {
        backend.refuseSends = true
        open("Hamid Raza").use {
            waitFor("Great, I will take it.")
            send("Will this go?")
            waitFor("failed")
        }
    }

    @Test
    fun attachmentIsUploadedAndSent() {
        val file = File(context.cacheDir, "price-list.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 1, 2, 3)) }
        open("Omar Farooq").use { scenario ->
            waitFor("Thanks, received.")
            compose.onNodeWithContentDescription("Attach").performClick()
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            waitUntil { chat("c-omar").messages.last().mediaType == "document" }
            val sent = chat("c-omar").messages.last()
            assertArrayEquals(file.readBytes(), backend.media.getValue(sent.mediaUrl!!).second)
            waitFor("attachment")
            compose.onNodeWithContentDescription("document").assertExists()
        }
    }

    /** The phone's clock moves on for ExoPlayer's thread and the progress loop; returns what the bubble shows. */
    private fun progress(): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        compose.mainClock.advanceTimeBy(250)
        return compose.onAllNodesWithText(" / ", substring = true).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
    }

    @Test
    fun voiceNotePlaysSeeksAndHolds() {
        with(backend) { chat("c-lost", "Lost Note", "+92 300 0000009", null, false).add(incoming("Gone", "audio", "media/gone.wav")) }
        open("Layla Noor").use { scenario ->
            waitFor("Listen to this please")
            compose.onNodeWithContentDescription("Play").performClick()
            // Robolectric's AudioTrack takes the whole note at once: it plays to the end, and the
            // player rewinds and pauses there.
            compose.waitUntil(10_000) { progress() == "0:00 / 0:20" && compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            repeat(10) { assertEquals("0:10 / 0:20", progress()) }

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Lost Note").performClick()
            compose.onNodeWithContentDescription("Play").performClick()
            compose.waitUntil(10_000) { progress(); compose.onAllNodesWithText("This audio could not be played").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun clearChatEmptiesConversation() {
        open("Omar Farooq").use {
            waitFor("Thanks, received.")
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Clear chat").performClick()
            waitGone("Thanks, received.")
            assertTrue(chat("c-omar").messages.isEmpty())
        }
    }
}
