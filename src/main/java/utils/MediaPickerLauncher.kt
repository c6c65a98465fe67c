package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.brinebex.videomaker.R
import com.brinebex.videomaker.editor.EditorActivity
import com.brinebex.videomaker.uwmediapicker.model.UwMediaPickerMediaModel
import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment
import java.util.Locale

/** Opens the in-app media picker, builds the trim request and formats times for FFmpeg and the screens. */
object MediaPickerLauncher {

    /** The callback gets the chosen media (null on failure) and whether some clip was marked to trim first. */
    fun openPicker(
        activity: FragmentActivity,
        isMultiSelect: Boolean,
        onMediaPickerResult: (List<UwMediaPickerMediaModel>?, Boolean) -> Unit
    ) {
        UwMediaPickerDialogFragment.newInstance(isMultiSelect, onMediaPickerResult)
            .show(activity.supportFragmentManager, UwMediaPickerDialogFragment::class.java.name)
    }

    /** EditorActivity in trim mode as a trim request: it returns the trimmed file under "trimmedFile". */
    fun getTrimIntent(context: Context, path: String): Intent =
        Intent(context, EditorActivity::class.java)
            .putExtra("type", context.getString(R.string.trim))
            .putExtra("pickedFile", path)
            .putExtra("trimRequest", "true")

    fun createTrimIntent(context: Context, path: String): Intent = getTrimIntent(context, path)

    /** 3723456 -> "01:02:03.456", the form FFmpeg takes for -ss / -to. */
    fun toPreciseReadableCompleteTime(ms: Long): String = String.format(
        Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000
    )

    /** 83000 -> "01:23" (minutes run past 59 for long clips). */
    fun toPreciseReadableTimeMMSS(ms: Long): String =
        String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    /** Seconds with milliseconds for -ss / -t: 83456 -> "83.456". */
    fun toPreciseReadableTimeTrim(ms: Long): String =
        String.format(Locale.US, "%d.%03d", ms / 1000, ms % 1000)

    /** Duration in ms (0 when unreadable) and whether the file has an audio stream. */
    fun getDurationAndAudio(context: Context, uri: Uri): Pair<Long, Boolean> {
        val info = uri.path?.let { MediaFileUtils.probe(it) } ?: return Pair(0L, false)
        val seconds = info.duration?.toDoubleOrNull() ?: 0.0
        return Pair((seconds * 1000).toLong(), info.streams.any { it.type == "audio" })
    }

    /**
     * Whether all videos share size, video codec and audio presence (so they can be joined without
     * re-encoding); the second value describes the first video's properties.
     */
    fun areVideosPropertiesSame(paths: List<String>): Pair<Boolean, String> {
        val props = paths.map { path ->
            val streams = MediaFileUtils.probe(path)?.streams.orEmpty()
            val video = streams.firstOrNull { it.type == "video" }
            "${video?.width}x${video?.height} ${video?.codec} audio=${streams.any { it.type == "audio" }}"
        }
        return Pair(props.distinct().size <= 1, props.firstOrNull() ?: "")
    }
}

fun Long.toPreciseReadableCompleteTime(): String = MediaPickerLauncher.toPreciseReadableCompleteTime(this)

fun Long.toPreciseReadableTimeMMSS(): String = MediaPickerLauncher.toPreciseReadableTimeMMSS(this)
