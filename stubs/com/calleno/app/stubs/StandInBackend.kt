/*
 * STAND-IN for the CalleNo messaging backend, which can't be had here. It is not the real server:
 * a small in-memory replacement, served by okhttp's MockWebServer on a free loopback port, that
 * answers the endpoints of CalleNoApi in the {result, message, data} envelope and keeps one
 * account, its conversations, messages and uploads. Every reply is computed from the request and
 * the state; a refusal is result "failed" with a message.
 */
package com.calleno.app.stubs

import com.google.gson.Gson
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.sin

class StandInBackend : Dispatcher() {
    class Message(
        val uid: String,
        val text: String,
        val incoming: Boolean,
        val time: String,
        val status: String,
        val mediaType: String? = null,
        val mediaUrl: String? = null,
        val fileName: String? = null,
        val isVoice: Boolean = false,
        val mimeType: String? = null,
    )

    class Chat(val uid: String, val name: String, val phone: String, val label: String?, val assigned: Boolean) {
        val messages = mutableListOf<Message>()
        var unread = 0
        var lastTick = 0
    }

    val email = "owner@northstar.test"
    val password = "calleno-pass"
    var token: String? = null
    val profile = mutableMapOf("first_name" to "Areeba", "last_name" to "Khan", "email" to email, "mobile_number" to "923001234567")
    var readReceipts = true
    /** Set by a test to make the server refuse sends, or the read-receipts preference. */
    var refuseSends = false
    var refuseReadReceipts = false
    val conversations = mutableListOf<Chat>()
    /** Uploaded and seeded files by relative URL: MIME type and bytes. */
    val media = mutableMapOf<String, Pair<String, ByteArray>>()

    private val gson = Gson()
    private var tick = 0
    private val server = MockWebServer()

    init {
        media["media/voice-note.wav"] = "audio/wav" to voiceNote()
        media["media/receipt.png"] = "image/png" to byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        chat("c-hamid", "Hamid Raza", "+92 300 1110001", "Sales", assigned = true).apply {
            add(incoming("Is the Growth plan still on offer?"))
            add(outgoing("Yes, until Friday.", "read"))
            add(incoming("Great, I will take it."))
        }
        chat("c-layla", "Layla Noor", "+92 321 2220002", "Support", assigned = false).apply {
            add(incoming("Listen to this please"))
            add(incoming("Voice message", mediaType = "audio", mediaUrl = "media/voice-note.wav", isVoice = true, mimeType = "audio/wav"))
        }
        chat("c-omar", "Omar Farooq", "+92 333 3330003", null, assigned = false).apply {
            add(incoming("Payment receipt", mediaType = "image", mediaUrl = "media/receipt.png", fileName = "receipt.png", mimeType = "image/png"))
            add(outgoing("Thanks, received.", "delivered"))
            unread = 0
        }
        server.dispatcher = this
        server.start()
    }

    /** The base URL the app is pointed at, ending with a slash. */
    val url: String get() = server.url("/").toString()

    fun stop() = server.shutdown()

    /** A customer's message arrives in a conversation, as WhatsApp would deliver it. */
    fun receive(conversationId: String, text: String) = synchronized(this) {
        conversations.first { it.uid == conversationId }.add(incoming(text))
    }

    fun chat(uid: String, name: String, phone: String, label: String?, assigned: Boolean) =
        Chat(uid, name, phone, label, assigned).also { conversations.add(it) }

    fun Chat.add(message: Message) {
        messages.add(message)
        if (message.incoming) unread++
        lastTick = tick
    }

    fun incoming(text: String, mediaType: String? = null, mediaUrl: String? = null, fileName: String? = null, isVoice: Boolean = false, mimeType: String? = null) =
        Message(newId(), text, true, clock(), "received", mediaType, mediaUrl, fileName, isVoice, mimeType)

    fun outgoing(text: String, status: String = "sent", mediaType: String? = null, mediaUrl: String? = null, fileName: String? = null, mimeType: String? = null) =
        Message(newId(), text, false, clock(), status, mediaType, mediaUrl, fileName, mimeType = mimeType)

    private fun newId() = "m${++tick}"

    // Each event moves the server's clock on by one minute from 9:00.
    private fun clock() = "%d:%02d".format(9 + tick / 60, tick % 60)

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl!!.encodedPath.removePrefix("/")
        if (request.method == "GET" && path in media) {
            val (mime, bytes) = media.getValue(path)
            return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
        }
        if (path == "api/mobile/v1/login") return login(body(request))
        if (token == null || request.getHeader("Authorization") != "Bearer $token") return failed("Unauthenticated.")
        val conversationCall = Regex("api/mobile/v1/conversations/([^/]+)/(messages|clear)").matchEntire(path)
        if (conversationCall != null) {
            val chat = conversations.firstOrNull { it.uid == conversationCall.groupValues[1] } ?: return failed("Conversation not found")
            // Reading a conversation marks it read; clearing empties it.
            if (conversationCall.groupValues[2] == "messages") chat.unread = 0 else chat.messages.clear()
            return success(mapOf("messages" to chat.messages.map(::json)))
        }
        when (path) {
            "api/mobile/v1/home" -> success(home())
            "api/mobile/v1/conversations" -> conversationList(request.requestUrl!!.queryParameter("search"), request.requestUrl!!.queryParameter("sort"))
            "api/mobile/v1/messages" -> send(body(request))
            "api/mobile/v1/media" -> upload(request)
            "api/mobile/v1/media/messages" -> send(body(request))
            "api/mobile/v1/profile" -> {
                body(request).forEach { (key, value) -> if (key in profile && value is String) profile[key] = value }
                success(profile)
            }
            "api/mobile/v1/preferences/read-receipts" -> {
                if (refuseReadReceipts) return failed("Read receipts can't be changed now")
                readReceipts = body(request)["read_receipts_enabled"] == true
                success(home())
            }
            "api/user/logout" -> {
                token = null
                success(null)
            }
            else -> MockResponse().setResponseCode(404).setBody(gson.toJson(mapOf("result" to "failed", "message" to "Not found")))
        }
    }

    private fun login(body: Map<String, Any?>): MockResponse {
        if (body["email"] != email || body["password"] != password) return failed("These credentials do not match our records.")
        token = UUID.randomUUID().toString()
        return success(mapOf("access_token" to token, "auth_info" to mapOf("profile" to profile, "vendor_uid" to "vendor-1")))
    }

    private fun home() = mapOf(
        "profile" to profile,
        "whatsapp" to mapOf("connected" to true, "phone" to "+92 300 5550100", "business_name" to "Northstar Commerce", "health" to "Good"),
        "subscription" to mapOf("plan" to "Growth", "status" to "Active", "renewal" to "12 Jan 2027", "usage" to 42, "usage_label" to "420 of 1,000 conversations"),
        "read_receipts_enabled" to readReceipts,
    )

    private fun conversationList(search: String?, sort: String?): MockResponse {
        val found = conversations.filter { search.isNullOrBlank() || it.name.contains(search, true) || it.phone.contains(search) }
        val sorted = if (sort == "oldest") found.sortedBy { it.lastTick } else found.sortedByDescending { it.lastTick }
        return success(mapOf("conversations" to sorted.map { chat ->
            val last = chat.messages.lastOrNull()
            mapOf(
                "_uid" to chat.uid, "name" to chat.name, "phone" to chat.phone, "preview" to last?.text, "time" to last?.time,
                "unread_messages_count" to chat.unread, "label" to chat.label, "assigned" to chat.assigned,
            )
        }))
    }

    private fun send(body: Map<String, Any?>): MockResponse {
        val chat = conversations.firstOrNull { it.uid == body["contact_uid"] } ?: return failed("Conversation not found")
        if (refuseSends) return failed("WhatsApp did not accept the message")
        val mediaUrl = body["media_url"] as String?
        if (mediaUrl != null && mediaUrl !in media) return failed("Upload the file first")
        val text = (body["message"] ?: (body["caption"] as String?)?.ifBlank { null } ?: body["file_name"]) as String
        val message = outgoing(text, mediaType = body["media_type"] as String?, mediaUrl = mediaUrl, fileName = body["file_name"] as String?, mimeType = mediaUrl?.let { media.getValue(it).first })
        chat.add(message)
        return success(json(message))
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.ifEmpty { null } ?: return failed("A multipart file is required")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                val url = "media/${newId()}-$name"
                media[url] = mime to part.body.readByteArray()
                return success(mapOf("url" to url, "file_name" to name, "mime_type" to mime))
            }
        }
        return failed("A multipart file is required")
    }

    private fun json(message: Message) = mapOf(
        "_uid" to message.uid, "message" to message.text, "formatted_message_time" to message.time,
        "is_incoming_message" to if (message.incoming) 1 else 0, "status" to message.status,
        "media_type" to message.mediaType, "media_url" to message.mediaUrl, "file_name" to message.fileName,
        "is_voice" to message.isVoice, "mime_type" to message.mimeType,
    )

    @Suppress("UNCHECKED_CAST")
    private fun body(request: RecordedRequest) =
        (gson.fromJson(request.body.readUtf8(), Map::class.java) ?: emptyMap<String, Any?>()) as Map<String, Any?>

    private fun success(data: Any?) = envelope("success", null, data)

    private fun failed(message: String) = envelope("failed", message, null)

    private fun envelope(result: String, message: String?, data: Any?) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(mapOf("result" to result, "message" to message, "data" to data)))

    /** Twenty seconds of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
    private fun voiceNote(): ByteArray {
        val samples = 8000 * 20
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        wav.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { wav.putShort((sin(2 * Math.PI * 440 * it / 8000) * 8000).toInt().toShort()) }
        return wav.array()
    }
}
