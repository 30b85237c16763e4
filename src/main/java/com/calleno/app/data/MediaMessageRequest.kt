/*
 * Request body that sends media to a contact, serialized with snake_case keys; only the caption is
 * optional, defaulting to empty.
 */
package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class MediaMessageRequest(
    @SerializedName("contact_uid") val contactUid: String,
    @SerializedName("media_type") val mediaType: String,
    @SerializedName("media_url") val mediaUrl: String,
    @SerializedName("file_name") val fileName: String,
    val caption: String = ""
)
