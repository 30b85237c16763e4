package com.calleno.app.data

/**
 * Tracks which conversations already triggered a notification so they are not
 * re-notified on every call. Call [consume] with fresh data; it returns only unread
 * conversations whose state changed since the last call and that were not marked seen.
 * The first call primes the tracker and returns nothing.
 */
class NotificationTracker(private val session: SessionStore) {

    fun consume(conversations: List<Conversation>): List<Conversation> {
        // Read the old signatures before overwriting them below, or the comparison would always
        // match.
        val previous = session.notifiedSignatures
        val current = conversations.associate { it.id to signature(it) }
        val primed = session.notificationsPrimed

        // Stored even on the priming call, so the next call compares against this snapshot.
        session.notifiedSignatures = current
        if (!primed) {
            session.notificationsPrimed = true
            return emptyList()
        }

        // A conversation marked seen stays silent until a later call replaces its marker with a
        // fresh signature.
        return conversations.filter { conversation ->
            conversation.unread > 0 &&
                previous[conversation.id] != SEEN && previous[conversation.id] != signature(conversation)
        }
    }

    fun markSeen(conversationId: String) {
        val updated = session.notifiedSignatures.toMutableMap()
        updated[conversationId] = SEEN
        session.notifiedSignatures = updated
    }

    fun reset() {
        session.notifiedSignatures = emptyMap()
        session.notificationsPrimed = false
    }

    /**
     * Example: 3 unread with preview "hi" gives "3|" plus the hash of "hi"; a changed count or
     * preview changes it.
     */
    private fun signature(conversation: Conversation) = "${conversation.unread}|${conversation.preview.hashCode()}"

    private companion object {
        const val SEEN = "seen"
    }
}
