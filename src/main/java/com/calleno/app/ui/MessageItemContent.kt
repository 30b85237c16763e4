package com.calleno.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calleno.app.data.ChatMessage
import com.calleno.app.media.ChatAudioPlayer

// Item content for the chat's lazy message list: one bubble per message index.
internal class MessageItemContent(
    private val items: List<ChatMessage>,
    private val audioPlayer: ChatAudioPlayer,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Invoked by the lazy list per visible row; index comes from that list, so it must stay within
     * items' size.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBounds if the list's item count exceeds items.size.
        MessageBubble(items[index], audioPlayer)
    }
}
