package com.calleno.app.data

/**
 * Only the names are declared; nothing here orders or converts between these states.
 */
enum class MessageStatus { SENDING, SENT, DELIVERED, READ, FAILED }
