package utils

import com.arthenica.ffmpegkit.Statistics

/** A Runnable that starts [cmd] through [FfmpegHelper]; [onDone] gets whether it succeeded. */
class FFmpegCommandThread(
    private val cmd: String,
    private val onDone: (Boolean) -> Unit,
    private val onLog: (String) -> Unit,
    private val onStats: (Statistics) -> Unit
) : Runnable {
    override fun run() = FfmpegHelper.run(cmd, onLog, onStats, onDone)
}
