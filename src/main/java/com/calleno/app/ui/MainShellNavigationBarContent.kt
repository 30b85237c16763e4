package com.calleno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable

/**
 * Draws one bar item per section; an item shows selected only when it matches the current section.
 */
internal class MainShellNavigationBarContent(private val section: MainSection, private val onSectionChange: (MainSection) -> Unit) {
    @Composable
    operator fun invoke(navigationBar: RowScope) {
        // NavigationBarItem needs RowScope as receiver, so the passed scope is entered here.
        with(navigationBar) {
            // Items run in enum order: inbox, WhatsApp, plan, account. A new MainSection value
            // needs its own item here, or it cannot be reached from the bar.
            NavigationBarItem(
                selected = section == MainSection.INBOX,
                onClick = { onSectionChange(MainSection.INBOX) },
                icon = `ComposableSingletons$MainShellKt`.`lambda-1`,
                label = `ComposableSingletons$MainShellKt`.`lambda-2`
            )
            NavigationBarItem(
                selected = section == MainSection.WHATSAPP,
                onClick = { onSectionChange(MainSection.WHATSAPP) },
                icon = `ComposableSingletons$MainShellKt`.`lambda-3`,
                label = `ComposableSingletons$MainShellKt`.`lambda-4`
            )
            NavigationBarItem(
                selected = section == MainSection.PLAN,
                onClick = { onSectionChange(MainSection.PLAN) },
                icon = `ComposableSingletons$MainShellKt`.`lambda-5`,
                label = `ComposableSingletons$MainShellKt`.`lambda-6`
            )
            NavigationBarItem(
                selected = section == MainSection.ACCOUNT,
                onClick = { onSectionChange(MainSection.ACCOUNT) },
                icon = `ComposableSingletons$MainShellKt`.`lambda-7`,
                label = `ComposableSingletons$MainShellKt`.`lambda-8`
            )
        }
    }
}
