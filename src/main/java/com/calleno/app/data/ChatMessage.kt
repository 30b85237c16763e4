package com.calleno.app.data

/** A message as it appears in a chat (can be text, image, document, video, audio, or voice note) */
data class ChatMessage(
    val id: String,
    val text: String,
    val time: String,
    val incoming: Boolean,
    val status: MessageStatus = MessageStatus.READ,
    val mediaType: String? = null,    // "image", "document", "video", "audio", null for text
    val mediaUrl: String? = null,
    val fileName: String? = null,     // for documents
    val caption: String? = null,      // for media with caption
    val isVoice: Boolean = false,     // for audio - voice note vs uploaded audio
    val mimeType: String? = null     // original mime type
) {
    /**
     * A message counts as media only when both type and URL are present; a type without a URL
     * falls back to plain text.
     */
    val isMedia: Boolean get() = mediaType != null && mediaUrl != null
    val isImage: Boolean get() = isMedia && mediaType == "image"
    val isVideo: Boolean get() = isMedia && mediaType == "video"
    val isDocument: Boolean get() = isMedia && mediaType == "document"
    val isAudio: Boolean get() = isMedia && mediaType == "audio"
    /**
     * Caption wins over file name, then the media type itself; "Media" is reached only if
     * mediaType were null, which isMedia already rules out.
     */
    val displayText: String get() = if (isMedia) caption ?: fileName ?: mediaType ?: "Media" else text
}
