package compress

import android.content.Context
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import config.AdConfig
import logging.AppLogger
import utils.MediaFileUtils
import utils.MediaPickerLauncher
import java.io.File

/** Re-encodes videos with FFmpeg to a quality (short side in lines) or to a target file size. */
class MediaCompressor(private val context: Context) {
    private val sessions = mutableListOf<FFmpegSession>()
    @Volatile private var cancelled = false

    fun cancelAllOperations() {
        cancelled = true
        synchronized(sessions) { sessions.forEach { it.cancel() }; sessions.clear() }
    }

    /**
     * Compresses the inputs one after another (the first to [finalOutputPath], later ones beside it
     * with an index). [onCompleted] gets the outputs made, empty when cancelled or failed;
     * [onProcessed] gets FFmpeg's log lines and "time=" progress lines, [onProgressUpdated] percents.
     */
    fun compressFiles(
        inputMediaUri: ArrayList<Uri>,
        finalOutputPath: String,
        context: Context,
        isWatermarkRemoved: Boolean,
        isQualityCompression: Boolean,
        targetSizeMib: Int,
        targetQualityHeightPixels: Int,
        onCompleted: (ArrayList<Uri>) -> Unit,
        onProcessed: (String) -> Unit,
        onProgressUpdated: (Int) -> Unit
    ) {
        cancelled = false
        val outputs = ArrayList<Uri>()
        fun next(index: Int) {
            if (cancelled || index >= inputMediaUri.size) {
                onCompleted(if (cancelled) ArrayList() else outputs)
                return
            }
            val input = inputMediaUri[index].path ?: ""
            val output = if (index == 0) finalOutputPath else finalOutputPath.replace(Regex("(\\.\\w+)?$"), "_$index$1")
            val durationMs = MediaFileUtils.getMediaDuration(File(input)) ?: 0L
            val (width, height) = MediaFileUtils.getVideoSize(input) ?: Triple(0, 0, 0)
            val landscape = width >= height
            val scale = if (!isQualityCompression) "" else if (landscape) "scale=-2:$targetQualityHeightPixels" else "scale=$targetQualityHeightPixels:-2"
            val watermark = AdConfig.getWaterMarkImagePath().takeIf { !isWatermarkRemoved && File(it).exists() }
            val video = when {
                watermark != null -> "-i \"$watermark\" -filter_complex \"[0:v]${scale.ifEmpty { "null" }}[s];" +
                        AdConfig.getWatermarkFilter("1", "s", landscape, false) + "[outv]\" -map \"[outv]\" -map 0:a?"
                scale.isNotEmpty() -> "-vf $scale"
                else -> ""
            }
            val rate = if (isQualityCompression) "-crf 28" else {
                // The whole file must fit targetSizeMib: the video gets what the 128 kb/s audio leaves, with 5% spare;
                // a half-second buffer keeps short clips from overshooting.
                val bits = targetSizeMib * 8.0 * 1024 * 1024 * 0.95
                val videoRate = (bits / (durationMs.coerceAtLeast(1) / 1000.0) - 128_000).toLong().coerceAtLeast(50_000)
                "-b:v $videoRate -maxrate $videoRate -bufsize ${videoRate / 2}"
            }
            val cmd = "-y -i \"$input\" $video -c:v libx264 -preset veryfast $rate -pix_fmt yuv420p -c:a aac -b:a 128k \"$output\""
            AppLogger.debug("TAG compressFiles: $cmd")
            val session = FFmpegKit.executeAsync(cmd, { session ->
                synchronized(sessions) { sessions.remove(session) }
                if (ReturnCode.isSuccess(session.returnCode)) outputs.add(Uri.fromFile(File(output)))
                else File(output).delete()
                next(index + 1)
            }, { log -> onProcessed(log.message) }, { stats ->
                onProcessed("time=" + MediaPickerLauncher.toPreciseReadableCompleteTime(stats.time.toLong()))
                if (durationMs > 0) onProgressUpdated((stats.time / durationMs * 100).toInt())
            })
            synchronized(sessions) { sessions.add(session) }
        }
        next(0)
    }
}
