package compress

import com.brinebex.videomaker.R
import com.brinebex.videomaker.videocompress.VideoCompressActivity
import utils.FileHelper
import utils.MediaPickerLauncher

/** Writes the compress screen's player time and its progress dialog's percent and time. */
class CompressUtils(private val activity: VideoCompressActivity) {

    /** The player's position / duration under the video while it plays. */
    fun updatePlaybackProgress() {
        val player = activity.exoPlayer
        activity.binding.clVideo.tvDuration.text = activity.getString(
            R.string.video_duration, FileHelper.getPlaybackTimeText(player, player.currentPosition, player.duration)
        )
    }

    /** [time] is FFmpeg's "HH:MM:SS" so far, shown against the input's length [maxDurationMs]. */
    fun updateTimeProgress(time: String, maxDurationMs: Long) {
        activity.layoutMergingBinding?.tvTime?.text =
            "$time / ${MediaPickerLauncher.toPreciseReadableCompleteTime(maxDurationMs).substringBefore('.')}"
    }

    fun updateProgress(percent: Int) {
        val binding = activity.layoutMergingBinding ?: return
        binding.progressBar.progress = percent.coerceIn(0, 100)
        binding.tvProgress.text = "${percent.coerceIn(0, 100)}%"
    }
}
