/*
 * Tests two rules without a screen. NotificationTracker decides which conversations to report as
 * their unread counts change. CalleNoRepository turns the backend's JSON into app models, and it
 * is read with the token the backend expects.
 */
package com.calleno.app

import com.calleno.app.data.CalleNoRepository
import com.calleno.app.data.Conversation
import com.calleno.app.data.MessageStatus.DELIVERED
import com.calleno.app.data.MessageStatus.FAILED
import com.calleno.app.data.MessageStatus.READ
import com.calleno.app.data.MessageStatus.SENDING
import com.calleno.app.data.MessageStatus.SENT
import com.calleno.app.data.NotificationTracker
import com.calleno.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest : AppTest() {
    @Test
    fun trackerPrimesThenReportsChangedUnreadUntilSeen() {
        val tracker = NotificationTracker(SessionStore(context))
        val first = Conversation("c1", "Hamid Raza", "+92", "HR", "Hello", "9:00", unread = 2)
        // The first call only records counts and reports nothing; the same list again is no
        // change.
        assertEquals(emptyList<Conversation>(), tracker.consume(listOf(first)))
        assertEquals(emptyList<Conversation>(), tracker.consume(listOf(first)))
        val second = first.copy(unread = 3, preview = "Are you there?")
        // Unread going from 2 to 3 is a change, so the conversation is returned in its new form.
        assertEquals(listOf(second), tracker.consume(listOf(second)))
        // A conversation the user opened stays silent for one change, then notifies again.
        tracker.markSeen("c1")
        val third = second.copy(unread = 4)
        assertEquals(emptyList<Conversation>(), tracker.consume(listOf(third)))
        val fourth = third.copy(unread = 5)
        assertEquals(listOf(fourth), tracker.consume(listOf(fourth)))
        // A drop to zero unread is not reported.
        assertEquals(emptyList<Conversation>(), tracker.consume(listOf(fourth.copy(unread = 0, preview = "Thanks"))))
        // After a reset (sign-in, log out) the next call primes again.
        tracker.reset()
        assertEquals(emptyList<Conversation>(), tracker.consume(listOf(fourth.copy(unread = 6))))
    }

    @Test
    fun repositoryMapsStatusWordsMediaUrlsAndNames() = runBlocking {
        backend.token = "saved-token"
        val repository = CalleNoRepository(context, SessionStore(context).apply { token = "saved-token" })
        with(backend) {
            // Adds a conversation with a blank name and no label; each outgoing message uses its
            // status word as its text.
            chat("c-nameless", " ", "+92 300 0000008", null, false).apply {
                listOf("initialize", "accepted", "delivered", "failed", "read").forEach { add(outgoing(it, it)) }
                add(incoming("relative", "image", "media/receipt.png"))
                add(incoming("absolute", "image", "https://cdn.example/a.png"))
                add(incoming("blank", "image", " "))
            }
        }
        val messages = repository.messages("c-nameless").getOrThrow()
        // Status words map initialize to SENDING and accepted to SENT; delivered, failed and read
        // keep their own values. The three incoming messages, with status received, map to READ.
        assertEquals(listOf(SENDING, SENT, DELIVERED, FAILED, READ, READ, READ, READ), messages.map { it.status })
        // A relative media URL is joined to the base URL, which ends in a slash; an absolute one
        // is kept; a blank one becomes null.
        assertEquals(listOf(backend.url + "media/receipt.png", "https://cdn.example/a.png", null), messages.takeLast(3).map { it.mediaUrl })
        assertEquals("blank", messages.last().displayText)

        val conversations = repository.conversations().getOrThrow().associateBy { it.id }
        // A blank name becomes Unknown contact, with empty initials.
        assertEquals("Unknown contact", conversations.getValue("c-nameless").name)
        assertEquals("", conversations.getValue("c-nameless").initials)
        assertEquals("HR", conversations.getValue("c-hamid").initials)
        assertEquals(true, conversations.getValue("c-hamid").assigned)

        // The message of a failed envelope becomes the exception's message.
        assertEquals("Conversation not found", repository.messages("c-missing").exceptionOrNull()?.message)
        backend.token = null
        assertEquals("Unauthenticated.", repository.home().exceptionOrNull()?.message)
        assertNull(repository.conversations().getOrNull())
    }
}
