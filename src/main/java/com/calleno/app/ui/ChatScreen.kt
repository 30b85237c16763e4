package com.calleno.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calleno.app.data.ChatMessage
import com.calleno.app.data.Conversation
import com.calleno.app.data.MessageStatus
import com.calleno.app.media.ChatAudioPlayer
import com.calleno.app.media.formatDuration
import com.calleno.app.media.rememberChatAudioPlayer
import com.calleno.app.ui.theme.DeepBlue
import com.calleno.app.ui.theme.SignalGreen

@Composable
fun ChatScreen(
    conversation: Conversation,
    messages: List<ChatMessage>,
    readReceipts: Boolean,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onSendMedia: (Uri, String) -> Unit,
    onClearChat: () -> Unit
) {
    val context = LocalContext.current
    val audioPlayer = rememberChatAudioPlayer()
    val listState = rememberLazyListState()
    var text by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val mime = context.contentResolver.getType(uri).orEmpty()
            val type = listOf("image", "video", "audio").firstOrNull { mime.startsWith("$it/") } ?: "document"
            onSendMedia(uri, type)
        }
    }
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Avatar(conversation.initials, Modifier.size(40.dp), conversation.online)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(conversation.name, fontWeight = FontWeight.Bold)
                Text(conversation.phone, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                if (!readReceipts) Text("Read receipts off", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "More") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Clear chat") }, onClick = { menuOpen = false; onClearChat() })
                }
            }
        }
        HorizontalDivider()
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages, key = { it.id }) { message -> MessageBubble(message, audioPlayer) }
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Default.AttachFile, "Attach") }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Type a message") },
                shape = RoundedCornerShape(22.dp),
            )
            IconButton(onClick = { onSend(text); text = "" }) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = DeepBlue) }
        }
    }
}

@Composable
fun MessageBubble(message: ChatMessage, audioPlayer: ChatAudioPlayer) {
    val context = LocalContext.current
    val textColor = if (message.incoming) MaterialTheme.colorScheme.onSurface else Color.White
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.incoming) Alignment.CenterStart else Alignment.CenterEnd) {
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .background(if (message.incoming) MaterialTheme.colorScheme.surfaceVariant else DeepBlue, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (message.isAudio) {
                val active = audioPlayer.activeUrl == message.mediaUrl
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { audioPlayer.toggle(message.mediaUrl!!) }) {
                        val playing = active && audioPlayer.isPlaying
                        Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "Pause" else "Play", tint = if (message.incoming) DeepBlue else SignalGreen)
                    }
                    Text(message.displayText, color = textColor)
                }
                if (active) {
                    val fraction = if (audioPlayer.durationMs > 0) audioPlayer.positionMs.toFloat() / audioPlayer.durationMs else 0f
                    Slider(value = fraction, onValueChange = audioPlayer::seekTo, modifier = Modifier.width(220.dp))
                    Text("${formatDuration(audioPlayer.positionMs)} / ${formatDuration(audioPlayer.durationMs)}", color = textColor, style = MaterialTheme.typography.labelSmall)
                    audioPlayer.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
                }
            } else if (message.isMedia) {
                val icon = when {
                    message.isImage -> Icons.Default.Image
                    message.isVideo -> Icons.Default.Videocam
                    else -> Icons.Default.Description
                }
                Row(Modifier.clickable { openWebPage(context, message.mediaUrl!!) }, verticalAlignment = Alignment.CenterVertically) {
                    Icon(icon, message.mediaType, tint = if (message.incoming) DeepBlue else SignalGreen)
                    Spacer(Modifier.width(8.dp))
                    Text(message.displayText, color = textColor)
                }
            } else {
                Text(message.displayText, color = textColor)
            }
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(message.time, color = textColor.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                if (!message.incoming) {
                    Text(
                        message.status.name.lowercase(),
                        color = if (message.status == MessageStatus.FAILED) Color(0xFFFF8A80) else SignalGreen,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
