/*
 * Holds the whole screen state as one immutable value that the UI collects, with defaults
 * describing a signed-out user.
 */
package com.calleno.app

import com.calleno.app.data.ChatMessage
import com.calleno.app.data.Conversation
import com.calleno.app.data.SubscriptionInfo
import com.calleno.app.data.UserProfile
import com.calleno.app.data.WhatsAppInfo

/**
 * The defaults mean not signed in and not loading, with a blank profile, WhatsApp marked not
 * connected, and read receipts on.
 */
data class AppUiState(
    val authenticated: Boolean = false,
    val loading: Boolean = false,
    val demo: Boolean = false,
    val error: String? = null,
    val profile: UserProfile = UserProfile("", "", "", ""),
    val whatsApp: WhatsAppInfo = WhatsAppInfo(false, "", "", "Not connected"),
    val subscription: SubscriptionInfo = SubscriptionInfo(),
    val readReceipts: Boolean = true,
    val conversations: List<Conversation> = emptyList(),
    val selectedConversation: Conversation? = null,
    val messages: List<ChatMessage> = emptyList()
)
