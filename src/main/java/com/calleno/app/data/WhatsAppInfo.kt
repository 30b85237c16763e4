/*
 * WhatsApp status with no nullable fields, using defaults for any value not passed in.
 */
package com.calleno.app.data

data class WhatsAppInfo(
    val connected: Boolean = true,
    val phone: String = "+00 000 0000000",
    val businessName: String = "CalleNo workspace",
    val health: String = "Excellent",
)
