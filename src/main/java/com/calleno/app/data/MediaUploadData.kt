/*
 * Holds a media url, which is required, with an optional file name and MIME type read from
 * snake_case keys.
 */
package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class MediaUploadData(
    val url: String,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null
)
