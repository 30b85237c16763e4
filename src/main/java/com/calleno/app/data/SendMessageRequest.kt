package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("contact_uid") val contactUid: String,
    val message: String,
)
