package media

import android.content.Context
import android.net.Uri
import utils.FileHelper
import utils.MediaFileUtils

/** What kind of media a picked file is, and its display size, read with FFprobe. */
class MediaProbe(private val context: Context) {
    enum class MediaType { VIDEO, IMAGE, AUDIO, UNKNOWN }

    private fun pathOf(uri: Uri): String? = FileHelper.getPathFromUri(context, uri)

    fun getMediaType(uri: Uri): MediaType {
        val info = pathOf(uri)?.let { MediaFileUtils.probe(it) } ?: return MediaType.UNKNOWN
        val types = info.streams.map { it.type }
        val format = info.format ?: ""
        return when {
            "video" in types && (format.startsWith("image2") || format.endsWith("_pipe")) -> MediaType.IMAGE
            "video" in types -> MediaType.VIDEO
            "audio" in types -> MediaType.AUDIO
            else -> MediaType.UNKNOWN
        }
    }

    /** (width, height, rotation) as shown on screen; zeros when no video stream is found. */
    fun getVideoSize(uri: Uri, type: MediaType): Triple<Int, Int, Int> =
        pathOf(uri)?.takeIf { type != MediaType.UNKNOWN && type != MediaType.AUDIO }
            ?.let { MediaFileUtils.getVideoSize(it) } ?: Triple(0, 0, 0)
}
