/*
 * Enumerates four fixed sections: inbox, WhatsApp, plan and account.
 */
package com.calleno.app.ui

enum class MainSection {
    INBOX,
    WHATSAPP,
    PLAN,
    ACCOUNT
}
