package com.calleno.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calleno.app.data.Conversation

/**
 * Row content for the inbox list; each row passes its own conversation to onConversation.
 */
class InboxItemsDefault4(private val items: List<Conversation>, private val onConversation: (Conversation) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Captures this row's conversation so a click reports the tapped item, not a later index.
        ConversationRow(conversation, { onConversation(conversation) })
    }
}
