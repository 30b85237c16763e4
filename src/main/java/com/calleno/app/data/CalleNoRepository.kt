/*
 * Wraps a Retrofit messaging API in suspend methods that each return a Result, turning server
 * failures and thrown exceptions into failed Results and mapping the API's DTOs into the app's
 * conversation, message and profile models. The shared SessionStore carries state across calls:
 * login writes the access token, every request reads it through an interceptor, updateReadReceipts
 * stores the preference, and logout clears it all. Sending media is a two-step flow where the file
 * is uploaded first and its returned URL is then sent as a message.
 */
package com.calleno.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CalleNoRepository(
    private val context: Context,
    private val session: SessionStore,
) {
    // The API host; the system property calleno.api.url points the app at another server.
    private val baseUrl = System.getProperty("calleno.api.url") ?: "https://messaging-backend.example/"
    /**
     * Built once in init, so the base URL and interceptors are fixed for the lifetime of this
     * repository.
     */
    private val api: CalleNoApi

    init {
        val logger = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header("Api-Request-Signature", "mobile-app-request")
                    .header("Accept", "application/json")
                // The token is read on every request rather than at build time, so a token saved
                // by login applies to later calls without rebuilding the client; with no token, no
                // Authorization header is sent.
                session.token?.let { builder.header("Authorization", "Bearer $it") }
                chain.proceed(builder.build())
            }
            .addInterceptor(logger)
            .build()
        api = Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(CalleNoApi::class.java)
    }

    suspend fun login(email: String, password: String): Result<LoginData> = runCatching {
        val response = api.login(LoginRequest(email, password))
        // A response without data fails using the server message or a fallback, and the token is
        // saved only after data is present.
        val data = response.data ?: error(response.message ?: "Unable to sign in")
        session.token = data.accessToken
        data
    }

    suspend fun home(): Result<MobileHomeDto> = runCatching {
        val response = api.home()
        response.data ?: error(response.message ?: "Home data unavailable")
    }

    suspend fun conversations(search: String? = null, sort: String = "newest"): Result<List<Conversation>> = runCatching {
        val response = api.conversations(search, sort)
        // Only a result of exactly "failed" counts as an error; any other value, including null,
        // continues, and missing data yields an empty list.
        if (response.result == "failed") error(response.message ?: "Conversations unavailable")
        response.data?.conversations.orEmpty().map(::toModel)
    }

    suspend fun clearConversation(id: String): Result<Unit> = runCatching {
        val response = api.clearConversation(id)
        if (response.result == "failed") error(response.message ?: "Could not clear conversation")
        Unit
    }

    suspend fun messages(id: String): Result<List<ChatMessage>> = runCatching {
        val response = api.messages(id)
        if (response.result == "failed") error(response.message ?: "Messages unavailable")
        response.data?.messages.orEmpty().map(::toModel)
    }

    suspend fun sendMessage(id: String, text: String): Result<ChatMessage> = runCatching {
        val response = api.sendMessage(SendMessageRequest(id, text))
        if (response.result == "failed") error(response.message ?: "Message could not be sent")
        // If the server reports success but returns no message, a locally built outgoing message
        // is returned, with a millisecond-time id, the sent text, time "Now" and status SENT.
        response.data?.let(::toModel) ?: ChatMessage("local-${System.currentTimeMillis()}", text, "Now", false, MessageStatus.SENT)
    }

    suspend fun sendMedia(id: String, uri: Uri, mediaType: String): Result<ChatMessage> = runCatching {
        val resolver = context.contentResolver
        // The whole file is read into memory before upload; a null stream fails the call.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Could not read selected file")
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // The display name comes from the first row; a null cursor, an empty result, a missing
        // column or a null value all fall back to "attachment".
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
        } ?: "attachment"
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", name, body)
        // The upload must succeed before the send request is made, so an upload with no data stops
        // here and nothing is sent.
        val upload = api.uploadMedia(part).data ?: error("Could not upload attachment")
        val send = api.sendMedia(MediaMessageRequest(id, mediaType, upload.url, name))
        if (send.result == "failed") error(send.message ?: "Media message could not be sent")
        send.data?.let(::toModel) ?: ChatMessage("local-${System.currentTimeMillis()}", "Media message", "Now", false, MessageStatus.SENT)
    }

    suspend fun updateReadReceipts(enabled: Boolean): Result<Unit> = runCatching {
        val response = api.updateReadReceipts(PreferenceRequest(enabled))
        if (response.result == "failed") error(response.message ?: "Preference could not be updated")
        // The local preference changes only when the server did not report failure.
        session.readReceiptsEnabled = enabled
    }

    suspend fun updateProfile(profile: UserProfile): Result<UserProfile> = runCatching {
        val response = api.updateProfile(ProfileUpdateRequest(profile.firstName, profile.lastName, profile.email, profile.mobileNumber))
        val data = response.data ?: error(response.message ?: "Could not update profile")
        // Any field the server returns as null keeps the value that was submitted.
        profile.copy(
            firstName = data.firstName ?: profile.firstName,
            lastName = data.lastName ?: profile.lastName,
            email = data.email ?: profile.email,
            mobileNumber = data.mobileNumber ?: profile.mobileNumber,
        )
    }

    suspend fun logout() {
        // Errors from the server logout are swallowed, so the local session is always cleared.
        runCatching { api.logout() }
        session.clear()
    }

    private fun toModel(dto: ConversationDto) = Conversation(
        id = dto.uid ?: dto.id.orEmpty(),
        name = dto.name?.ifBlank { "Unknown contact" } ?: "Unknown contact",
        phone = dto.phone ?: dto.waId.orEmpty(),
        initials = dto.initials ?: dto.name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() },
        preview = dto.preview ?: "No messages yet",
        time = dto.time.orEmpty(),
        unread = dto.unread ?: dto.unreadMessagesCount ?: 0,
        label = dto.label,
        assigned = dto.assigned == true,
    )

    private fun toModel(dto: MessageDto): ChatMessage {
        // The boolean flag takes priority; otherwise only isIncoming equal to 1 marks the message
        // incoming, so null means outgoing.
        val incoming = dto.incoming ?: (dto.isIncoming == 1)
        return ChatMessage(
            id = dto.uid ?: dto.id.orEmpty(),
            text = dto.text ?: dto.message.orEmpty(),
            time = dto.formattedTime ?: dto.time.orEmpty(),
            incoming = incoming,
            status = dto.status?.lowercase()?.let { when (it) {
                "initialize", "sending" -> MessageStatus.SENDING
                "accepted", "sent" -> MessageStatus.SENT
                "delivered" -> MessageStatus.DELIVERED
                "failed" -> MessageStatus.FAILED
                else -> MessageStatus.READ
            } } ?: MessageStatus.READ,
            mediaType = dto.mediaType,
            mediaUrl = dto.mediaUrl?.let(::absoluteMediaUrl),
            fileName = dto.fileName,
            caption = dto.caption,
            isVoice = dto.isVoice == true,
            mimeType = dto.mimeType,
        )
    }

    private fun absoluteMediaUrl(url: String): String? {
        val value = url.trim()
        // A blank URL gives null, so the message carries no media URL.
        if (value.isEmpty()) return null
        // For example, a base ending in "/" joined with "/media/a.jpg" yields the base followed by
        // "media/a.jpg" with one slash.
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return value
        // Relative paths are resolved against the API host with a single slash between them
        return baseUrl.trimEnd('/') + "/" + value.trimStart('/')
    }
}
