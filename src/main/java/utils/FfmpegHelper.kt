package utils

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics

/** Runs one FFmpeg command asynchronously; the callbacks come on FFmpeg's thread. */
object FfmpegHelper {
    fun run(cmd: String, onLog: (String) -> Unit, onStats: (Statistics) -> Unit, onDone: (Boolean) -> Unit) {
        FFmpegKit.executeAsync(
            cmd,
            { session -> onDone(ReturnCode.isSuccess(session.returnCode)) },
            { log -> onLog(log.message) },
            { stats -> onStats(stats) }
        )
    }
}
