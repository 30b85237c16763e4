package com.calleno.app.data

/** A conversation row in the inbox (display model). */
data class Conversation(
    val id: String,
    val name: String,
    val phone: String,
    val initials: String,
    val preview: String,
    val time: String,
    val unread: Int = 0,
    val label: String? = null,
    val online: Boolean = false,
    val assigned: Boolean = false,
)
