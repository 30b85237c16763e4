/*
 * WhatsApp status as decoded by Gson, where any field the JSON omits stays null and business_name
 * maps to businessName.
 */
package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class WhatsAppDto(
    val connected: Boolean? = null,
    val phone: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    val health: String? = null,
)
