package com.calleno.app.data

import com.google.gson.annotations.SerializedName

/**
 * Each section is nullable, so a partial home payload still deserializes; readers must handle
 * absent profile, whatsapp or subscription.
 */
data class MobileHomeDto(
    val profile: ProfileDto? = null,
    @SerializedName("whatsapp")
    val whatsapp: WhatsAppDto? = null,
    val subscription: SubscriptionDto? = null,
    @SerializedName("read_receipts_enabled")
    val readReceiptsEnabled: Boolean? = null,
)
