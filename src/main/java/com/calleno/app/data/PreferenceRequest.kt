package com.calleno.app.data

import com.google.gson.annotations.SerializedName

/**
 * Serialized with the snake_case key the server reads.
 */
data class PreferenceRequest(
    @SerializedName("read_receipts_enabled")
    val readReceiptsEnabled: Boolean,
)
