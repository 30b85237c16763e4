/*
 * Declares the mobile backend endpoints as a Retrofit interface whose suspend functions must be
 * called from a coroutine; each response is decoded into an ApiEnvelope around the typed payload,
 * and the relative paths resolve against the Retrofit base URL.
 */
package com.calleno.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface CalleNoApi {
    @POST("api/mobile/v1/login")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<LoginData>

    @GET("api/mobile/v1/home")
    suspend fun home(): ApiEnvelope<MobileHomeDto>

    /**
     * Retrofit leaves a null search out of the query string, while sort is always sent and
     * defaults to newest.
     */
    @GET("api/mobile/v1/conversations")
    suspend fun conversations(
        @Query("search") search: String? = null,
        @Query("sort") sort: String = "newest",
    ): ApiEnvelope<ConversationsDto>

    /**
     * The contact UID fills the {id} path segment and is URL-encoded by Retrofit.
     */
    @GET("api/mobile/v1/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") contactUid: String,
    ): ApiEnvelope<MessagesDto>

    @POST("api/mobile/v1/messages")
    suspend fun sendMessage(@Body request: SendMessageRequest): ApiEnvelope<MessageDto>

    /**
     * Sent as multipart/form-data, so the caller builds the part with its form name and filename.
     */
    @Multipart
    @POST("api/mobile/v1/media")
    suspend fun uploadMedia(@Part file: MultipartBody.Part): ApiEnvelope<MediaUploadData>

    @POST("api/mobile/v1/media/messages")
    suspend fun sendMedia(@Body request: MediaMessageRequest): ApiEnvelope<MessageDto>

    @POST("api/mobile/v1/conversations/{id}/clear")
    suspend fun clearConversation(
        @Path("id") contactUid: String,
    ): ApiEnvelope<Any>

    @POST("api/mobile/v1/profile")
    suspend fun updateProfile(@Body request: ProfileUpdateRequest): ApiEnvelope<ProfileDto>

    @POST("api/mobile/v1/preferences/read-receipts")
    suspend fun updateReadReceipts(@Body request: PreferenceRequest): ApiEnvelope<MobileHomeDto>

    /**
     * Unlike the other endpoints, this path sits outside the api/mobile/v1 prefix.
     */
    @POST("api/user/logout")
    suspend fun logout(): ApiEnvelope<Any>
}
