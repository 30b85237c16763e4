package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class SubscriptionDto(
    val plan: String? = null,
    val status: String? = null,
    val renewal: String? = null,
    val usage: Int? = null,
    @SerializedName("usage_label") val usageLabel: String? = null,
)
