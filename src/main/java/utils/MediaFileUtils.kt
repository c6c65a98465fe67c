package utils

import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.MediaInformation
import com.arthenica.ffmpegkit.StreamInformation
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Names for new media files and what FFprobe reads from existing ones. */
object MediaFileUtils {
    /** A unique name without extension: VID_<time>_<n> for videos, IMG_<time>_<n> otherwise. */
    fun generateFileName(isVideo: Boolean): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return "${if (isVideo) "VID" else "IMG"}_${stamp}_${(1000..9999).random()}"
    }

    fun probe(path: String): MediaInformation? =
        if (File(path).exists()) FFprobeKit.getMediaInformation(path).mediaInformation else null

    /** Duration in milliseconds, or null when the file is missing or not media. */
    fun getMediaDuration(file: File): Long? =
        probe(file.path)?.duration?.toDoubleOrNull()?.let { (it * 1000).toLong() }

    /** Display width, display height and rotation (degrees clockwise) of the first video stream. */
    fun getVideoSize(path: String): Triple<Int, Int, Int>? {
        val stream = probe(path)?.streams?.firstOrNull { it.type == "video" } ?: return null
        val rotation = rotationOf(stream)
        val w = stream.width?.toInt() ?: 0
        val h = stream.height?.toInt() ?: 0
        return if (rotation % 180 == 90) Triple(h, w, rotation) else Triple(w, h, rotation)
    }

    /** The "rotate" tag of older files, else the display-matrix side data (counter-clockwise there). */
    private fun rotationOf(stream: StreamInformation): Int {
        val tag = stream.tags?.optString("rotate")?.toIntOrNull()
        val side = stream.sideDataList?.let { list ->
            (0 until list.length()).mapNotNull { list.optJSONObject(it)?.takeIf { o -> o.has("rotation") } }
                .firstOrNull()?.optInt("rotation")?.let { -it }
        }
        return (((tag ?: side ?: 0) % 360) + 360) % 360
    }
}
