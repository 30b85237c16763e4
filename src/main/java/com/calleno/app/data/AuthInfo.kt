package com.calleno.app.data

import com.google.gson.annotations.SerializedName

/** The vendor/session details. */
data class AuthInfo(
    val profile: ProfileDto? = null,
    @SerializedName("vendor_uid") val vendorUid: String? = null,
)
