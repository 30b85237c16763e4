/*
 * Holds a login payload: the access token and auth info, both nullable.
 */
package com.calleno.app.data

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("auth_info") val authInfo: AuthInfo? = null
)
