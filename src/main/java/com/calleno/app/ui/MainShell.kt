/*
 * Builds the main signed-in screen: a scaffold whose bottom navigation bar switches between four
 * sections, plus the inbox section's screen and its private helpers. MainShell owns no state of
 * its own; the caller passes in the current section and UI state and receives every user action
 * back through callbacks. InboxScreen keeps its search text, filter and sort choice in remembered
 * local state and filters the conversations on each recomposition. It asks the caller to reload
 * through onRefresh with a sort key rather than sorting anything itself. The list rows, chips and
 * empty state are stateless and draw only what they are given.
 */
package com.calleno.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calleno.app.AppUiState
import com.calleno.app.R
import com.calleno.app.data.Conversation
import com.calleno.app.data.UserProfile
import com.calleno.app.ui.theme.DeepBlue as deepBlue
import com.calleno.app.ui.theme.SignalGreen as signalGreen

@Composable
fun MainShell(
    section: MainSection,
    onSectionChange: (MainSection) -> Unit,
    state: AppUiState,
    onRefresh: (String) -> Unit,
    onConversation: (Conversation) -> Unit,
    onReadReceipts: (Boolean) -> Unit,
    onProfileUpdate: (UserProfile) -> Unit,
    onLogout: () -> Unit
) {
    // The scaffold's content lambda receives the bottom bar's insets as padding, and each section
    // screen is passed that padding so its content is not drawn under the navigation bar.
    Scaffold(
        bottomBar = {
            NavigationBar(modifier = Modifier.navigationBarsPadding()) {
                // Selection is decided only by comparing each item's section with the current
                // section, so tapping an item just reports it through onSectionChange and the
                // highlight moves once the caller passes the new section back in.
                NavItems.forEach { item ->
                    NavigationBarItem(
                        selected = section == item.section,
                        onClick = { onSectionChange(item.section) },
                        icon = {
                            Icon(painterResource(item.icon), null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
                        },
                        label = { Text(item.label, style = MaterialTheme.typography.labelMedium) },
                        alwaysShowLabel = true,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = deepBlue,
                            selectedTextColor = deepBlue,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                }
            }
        }
    ) { padding ->
        when (section) {
            // Only the branch for the current section stays in composition, so leaving the inbox
            // discards its remembered search, filter and sort, and they return to their defaults
            // when the inbox is shown again.
            MainSection.INBOX -> InboxScreen(padding, state, onRefresh, onConversation)
            MainSection.WHATSAPP -> WhatsAppScreen(padding, state)
            MainSection.PLAN -> PlanScreen(padding, state)
            MainSection.ACCOUNT -> AccountScreen(padding, state, onReadReceipts, onProfileUpdate, onLogout)
        }
    }
}

@Composable
private fun InboxScreen(
    padding: PaddingValues,
    state: AppUiState,
    onRefresh: (String) -> Unit,
    onConversation: (Conversation) -> Unit
) {
    // Search text starts empty, which matches every conversation.
    var search by remember { mutableStateOf("") }
    // Holds "newest" or "oldest"; it only changes the button label and the key sent to onRefresh,
    // because the list keeps the order of state.conversations.
    var sortOrder by remember { mutableStateOf("newest") }
    var filter by remember { mutableStateOf("all") } // all, unread, assigned
    // Recomputed on every recomposition. A conversation passes if the search is blank or its name
    // contains the text ignoring case, or its phone contains the text with exact case, and also if
    // it matches the filter. Any filter value other than the three known ones matches nothing.
    val contacts = state.conversations.filter { conversation ->
        (search.isBlank() || conversation.name.contains(search, true) || conversation.phone.contains(search))
            && when (filter) {
                "all" -> true
                "unread" -> conversation.unread > 0
                "assigned" -> conversation.assigned
                else -> false
            }
    }

    Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 17.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank first name falls back to a default word, so an empty profile name yields
                // "Good morning, there".
                Text("Good morning, ${state.profile.firstName.ifBlank { "there" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text("Your inbox", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
            }
            // Sends the sort key currently chosen, so a refresh keeps the order the user picked.
            IconButton(onClick = { onRefresh(sortOrder) }) {
                Icon(painterResource(R.drawable.sb_compose), null, tint = Color.Unspecified)
            }
            Avatar(state.profile.initials, Modifier.size(42.dp))
        }

        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = deepBlue)) {
            Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).background(signalGreen.copy(alpha = 0.17f), CircleShape), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Notifications, null, tint = signalGreen)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Inbox health", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Everything is up to date", color = Color.White.copy(alpha = 0.72f), style = MaterialTheme.typography.bodySmall)
                }
                // Sums unread counts over the filtered list only. With conversations holding 2, 0
                // and 3 unread and a search matching only the first, this shows "2 unread" while
                // the Unread chip below shows 5.
                val total = contacts.sumOf { it.unread }
                Text("$total unread", color = signalGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }

        Spacer(Modifier.height(17.dp))
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search name or phone") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Row(Modifier.padding(vertical = 15.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip("All", filter == "all") { filter = "all" }
            // The badge counts unread messages across every conversation, not only the ones left
            // after search and filter.
            FilterChip("Unread", filter == "unread", state.conversations.sumOf { it.unread }) { filter = "unread" }
            FilterChip("Assigned", filter == "assigned") { filter = "assigned" }
            Spacer(Modifier.weight(1f))
            // Remembered inside the row, so the menu's open state belongs to this inbox and resets
            // to closed whenever the inbox leaves composition.
            var sortMenuOpen by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { sortMenuOpen = true }, shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(10.dp, 0.dp)) {
                    Icon(Icons.Default.Sort, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(if (sortOrder == "newest") "Newest" else "Oldest", style = MaterialTheme.typography.labelMedium)
                }
                DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Newest first") },
                        onClick = { sortOrder = "newest"; sortMenuOpen = false; onRefresh("newest") }
                    )
                    DropdownMenuItem(
                        text = { Text("Oldest first") },
                        onClick = { sortOrder = "oldest"; sortMenuOpen = false; onRefresh("oldest") }
                    )
                }
            }
        }

        // The spinner shows only while loading with nothing to display; if earlier results pass
        // the filter, they stay visible during a reload.
        if (state.loading && contacts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (contacts.isEmpty()) {
            EmptyState("No conversations yet", "New customer messages will appear here.")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Rows are keyed by conversation id so their composition state follows the item
                // when the list changes; LazyColumn throws if two items share a key, so ids must
                // be unique.
                items(contacts, key = { it.id }) { conversation ->
                    ConversationRow(conversation, onConversation = { onConversation(conversation) })
                }
            }
        }
    }
}

@Composable
private fun FilterChip(text: String, active: Boolean, count: Int = 0, onClick: () -> Unit) {
    SurfaceChip(active = active, onClick = onClick) {
        Text(text, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
        if (count > 0) Text(count.toString(), color = signalGreen, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SurfaceChip(active: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        colors = CardDefaults.cardColors(
            containerColor = if (active) deepBlue else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.material3.LocalContentColor provides if (active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    content = { content() }
                )
            }
        )
    }
}

@Composable
private fun ConversationRow(conversation: Conversation, onConversation: () -> Unit) {
    // clickable comes before padding, so the tappable area includes the vertical padding and the
    // whole row height responds to a tap.
    Row(Modifier.fillMaxWidth().clickable(onClick = onConversation).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(conversation.initials, online = conversation.online)
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(conversation.time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The preview is limited to one line so long messages do not change row heights.
            Text(conversation.preview, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            // The label line appears only when the conversation has a non-null label.
            conversation.label?.let { Text(it, color = deepBlue, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall) }
        }
        // The unread badge and its spacer are drawn only for a positive count, so conversations
        // with none have no trailing gap.
        if (conversation.unread > 0) {
            Spacer(Modifier.width(9.dp))
            Box(Modifier.size(24.dp).background(signalGreen, CircleShape), contentAlignment = Alignment.Center) {
                Text(conversation.unread.toString(), color = deepBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The divider is emitted after every row, including the last one in the list.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.38f))
}

@Composable
private fun EmptyState(title: String, subtitle: String) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Box(Modifier.size(70.dp).background(deepBlue.copy(alpha = 0.09f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.ChatBubbleOutline, null, modifier = Modifier.size(31.dp), tint = deepBlue)
        }
        Spacer(Modifier.height(15.dp))
        Text(title, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
