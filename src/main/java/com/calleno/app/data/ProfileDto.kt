package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class ProfileDto(
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    val email: String? = null,
    @SerializedName("mobile_number") val mobileNumber: String? = null,
)
