/*
 * Holds one conversation as Gson maps it from JSON; every field is nullable and defaults to null,
 * so a missing key leaves that field null.
 */
package com.calleno.app.data

import com.google.gson.annotations.SerializedName

/**
 * Unread counts come under two separate keys, unread and unread_messages_count, and each is kept
 * in its own field.
 */
data class ConversationDto(
    val id: String? = null,
    @SerializedName("_uid") val uid: String? = null,
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("wa_id") val waId: String? = null,
    val initials: String? = null,
    val preview: String? = null,
    val time: String? = null,
    val unread: Int? = null,
    @SerializedName("unread_messages_count") val unreadMessagesCount: Int? = null,
    val label: String? = null,
    val assigned: Boolean? = null
)
