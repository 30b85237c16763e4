/*
 * Holds fixed web page URLs, each built by appending a path to one shared base address.
 */
package com.calleno.app.ui

object WebLinks {
    /**
     * Removing the trailing slash makes each "$base/..." join produce exactly one slash.
     */
    private val base = "https://vendor-portal.example/".trimEnd('/')

    val console = "$base/console"
    val whatsAppSetup = "$base/vendor-console/settings/whatsapp-cloud-api-setup"
    val settings = "$base/vendor-console/settings/general"
    val channelSettings = "$base/vendor-console/settings/facebook-api-setup"
    val subscription = "$base/vendor-console/subscription"
    val paymentHistory = "$base/vendor-console/subscription"
    val profile = "$base/user-console/profile-update"
    val support = "$base/contact"
    val login = "$base/auth/login"
}
