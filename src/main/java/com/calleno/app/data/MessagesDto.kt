package com.calleno.app.data

/**
 * Defaults to an empty list so a payload without "messages" still yields no entries.
 */
data class MessagesDto(
    val messages: List<MessageDto> = emptyList(),
)
