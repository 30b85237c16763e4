package com.calleno.app.data

/** The standard Calleno response envelope: {result, message, data}. */
data class ApiEnvelope<T>(
    val result: String? = null,
    val message: String? = null,
    val data: T? = null,
)
