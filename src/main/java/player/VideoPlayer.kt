package player

import com.google.android.exoplayer2.Player

/** A player the editor may hold besides its own ExoPlayer; released with the screen. */
class VideoPlayer(private val player: Player) {
    fun releasePlayer() {
        player.release()
    }
}
