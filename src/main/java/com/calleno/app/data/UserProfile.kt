/*
 * Holds a user's contact details and derives a display name and initials from them.
 */
package com.calleno.app.data

data class UserProfile(
    val firstName: String,
    val lastName: String,
    val email: String,
    val mobileNumber: String,
    val vendorName: String = "CalleNo workspace",
) {
    val fullName: String get() = "$firstName $lastName".trim()
    /**
     * Takes up to two non-blank words, so "ada byron king" gives "AB" and blank names give an
     * empty string.
     */
    val initials: String get() = fullName
        .split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
}
