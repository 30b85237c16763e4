package com.calleno.app.data

data class LoginRequest(
    val email: String,
    val password: String,
)
