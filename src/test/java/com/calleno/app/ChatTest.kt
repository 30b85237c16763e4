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
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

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

    private fun attach(scenario: ActivityScenario<MainActivity>, file: File) {
        compose.onNodeWithContentDescription("Attach").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun pdf() = File(context.cacheDir, "price-list.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 1, 2, 3)) }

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
        open("Hamid Raza").use { scenario ->
            waitFor("Great, I will take it.")
            send("Will this go?")
            waitFor("failed")
            // A refused media message fails too, after its upload went through.
            attach(scenario, pdf())
            compose.waitUntil(10_000) { compose.onAllNodesWithText("failed").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun attachmentIsUploadedAndSent() {
        val file = pdf()
        open("Omar Farooq").use { scenario ->
            waitFor("Thanks, received.")
            attach(scenario, file)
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
            // Once the file is there, tapping again loads it and clears the error.
            synchronized(backend) { backend.media["media/gone.wav"] = backend.media.getValue("media/voice-note.wav") }
            compose.onNodeWithContentDescription("Play").performClick()
            compose.waitUntil(10_000) { progress().endsWith("/ 0:20") && compose.onAllNodesWithText("This audio could not be played").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun lateAnswersForAChatLeftBehindAreDropped() {
        // A front server holds every answer about Hamid's chat until the test lets go of them.
        val gate = CountDownLatch(1)
        val held = CopyOnWriteArrayList<String>()
        val front = MockWebServer()
        front.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = backend.dispatch(request).also {
                if ("c-hamid/" in request.path!!) { held.add(request.path!!.substringAfterLast('/')); gate.await() }
            }
        }
        System.setProperty("calleno.api.url", front.url("/").toString())
        open("Hamid Raza").use { scenario ->
            // The first load, the open chat's 5 s refresh, then a clear are all on their way.
            waitUntil { held.count { it == "messages" } >= 2 }
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Clear chat").performClick()
            waitUntil { "clear" in held }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Layla Noor").performClick()
            waitFor("Listen to this please")
            gate.countDown()
            // Each answer has reached the app once no OkHttp thread is carrying a call.
            waitUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
            compose.onNodeWithText("Listen to this please").assertExists()
            compose.onNodeWithText("Great, I will take it.").assertDoesNotExist()
        }
        front.shutdown()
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
