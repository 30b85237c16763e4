package com.calleno.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so keys missing from the payload deserialize to
 * null. Direction arrives either as the incoming Boolean or as the isIncoming Int flag.
 */
data class MessageDto(
    val id: String? = null,
    @SerializedName("_uid")
    val uid: String? = null,
    val text: String? = null,
    val message: String? = null,
    val time: String? = null,
    @SerializedName("formatted_message_time")
    val formattedTime: String? = null,
    val incoming: Boolean? = null,
    @SerializedName("is_incoming_message")
    val isIncoming: Int? = null,
    val status: String? = null,
    @SerializedName("media_type")
    val mediaType: String? = null,
    @SerializedName("media_url")
    val mediaUrl: String? = null,
    @SerializedName("file_name")
    val fileName: String? = null,
    val caption: String? = null,
    @SerializedName("is_voice")
    val isVoice: Boolean? = null,
    @SerializedName("mime_type")
    val mimeType: String? = null,
)
