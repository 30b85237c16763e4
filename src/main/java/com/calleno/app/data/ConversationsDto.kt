/*
 * Wraps a list of conversations under one conversations key, defaulting to an empty list.
 */
package com.calleno.app.data

data class ConversationsDto(
    val conversations: List<ConversationDto> = emptyList()
)
