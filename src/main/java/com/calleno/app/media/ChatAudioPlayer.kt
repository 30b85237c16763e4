/*
 * Plays one chat audio url at a time through a single ExoPlayer and mirrors its state into Compose
 * snapshot fields that only the class writes. A Player.Listener sets the playing, buffering and
 * error flags from player callbacks, while toggle, seekTo and syncProgress keep the url, position
 * and duration current. rememberChatAudioPlayer keeps one instance per composition, releases it on
 * dispose and polls progress every 250 ms while audio plays. formatDuration turns milliseconds
 * into minutes and zero-padded seconds for display.
 */
package com.calleno.app.media

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * Plays chat audio messages over ExoPlayer and exposes the playback state to Compose.
 */
class ChatAudioPlayer(context: Context) {
    private val player = ExoPlayer.Builder(context).build()

    var activeUrl by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(false)
        private set
    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying = playing
            syncProgress()
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Buffering is true only in STATE_BUFFERING, so reaching ready, ended or idle clears
            // it.
            buffering = playbackState == Player.STATE_BUFFERING
            if (playbackState == Player.STATE_READY) {
                error = null
                syncProgress()
            }
            // At the end the player rewinds and pauses, so toggling the same url again replays
            // from zero without a new media item.
            if (playbackState == Player.STATE_ENDED) {
                player.seekTo(0L)
                player.pause()
                positionMs = 0L
            }
        }
        // Only a fixed message is kept; the exception details are dropped.
        override fun onPlayerError(playbackError: PlaybackException) {
            error = "This audio could not be played"
            buffering = false
            isPlaying = false
        }
    }

    init {
        // Passing true lets ExoPlayer manage audio focus for speech playback.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            true,
        )
        // Playback pauses when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(listener)
    }

    fun toggle(url: String) {
        // Same url only pauses or resumes; no new media item is set, so position is kept. After
        // an error the player is idle, so it is prepared again before playing.
        if (activeUrl == url) {
            if (player.isPlaying) player.pause() else {
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
            }
            return
        }
        // A new url clears the previous error and progress, so the old values are not shown while
        // the new item loads.
        error = null
        positionMs = 0L
        durationMs = 0L
        activeUrl = url
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }

    fun seekTo(fraction: Float) {
        val duration = durationMs
        if (duration <= 0L) return
        // Example: duration 80000 and fraction 0.25 give 20000; a fraction of 1.5 is clamped to 1,
        // giving 80000.
        val target = (duration * fraction.coerceIn(0f, 1f)).toLong()
        player.seekTo(target)
        // The position is set right away, so the UI moves before the next progress poll.
        positionMs = target
    }

    fun syncProgress() {
        positionMs = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration
        // Before the length is known the player reports a non-positive duration, which is stored
        // as 0 so that seekTo ignores seeks.
        durationMs = if (duration <= 0L) 0L else duration
    }

    fun release() {
        player.removeListener(listener)
        player.release()
    }
}

@Composable
fun rememberChatAudioPlayer(): ChatAudioPlayer {
    val context = LocalContext.current
    // The application context keeps the player from holding a reference to the activity.
    val playerHolder = remember { ChatAudioPlayer(context.applicationContext) }
    DisposableEffect(playerHolder) {
        onDispose { playerHolder.release() }
    }
    // The effect restarts whenever isPlaying or activeUrl changes, and the loop ends once playback
    // stops.
    LaunchedEffect(playerHolder.isPlaying, playerHolder.activeUrl) {
        while (playerHolder.isPlaying) {
            playerHolder.syncProgress()
            delay(250)
        }
    }
    return playerHolder
}

fun formatDuration(millis: Long): String {
    // Example: 65000 ms gives 65 seconds, which is shown as "1:05".
    if (millis <= 0L) return "0:00"
    val totalSeconds = millis / 1_000L
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}
