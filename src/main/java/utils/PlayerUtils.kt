/*
 * Builds an ExoPlayer already loaded with one media item and returns it to the caller, who owns it
 * and must release it.
 */
package utils

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

object PlayerUtils {
    /** A prepared player for one file or URL. */
    fun createPlayer(autoPlay: Boolean, repeat: Boolean, path: String, context: Context): ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(path))
            repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // With autoPlay true, playback starts by itself once prepare has buffered enough.
            playWhenReady = autoPlay
            prepare()
        }
}
