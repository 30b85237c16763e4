package com.calleno.app.data

/** The plan as the Plan tab shows it; usage is a percentage. */
data class SubscriptionInfo(
    val plan: String = "Free",
    val status: String = "Active",
    val renewal: String = "",
    val usage: Int = 0,
    val usageLabel: String = "",
)
