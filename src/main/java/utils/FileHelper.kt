package utils

import ads.InterstitialAdManager
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.exoplayer2.ExoPlayer
import model.VideoInfo
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Files, output folders, gallery saving, full screen, dialogs and store intents shared by the screens. */
object FileHelper {
    /** The one folder (Movies on shared storage) that holds every tool's sub-folder; Saved videos scans it. */
    const val ROOT_FOLDER = "VideoMaker"

    private var fullscreen = false

    /** Set when a tool finished a job; the home screen asks for a review on its next resume. */
    var isFunctionalityPerformed = false

    /** The gallery folder of one tool (Trim, Cut, Split, Merge, Editor, Compressed, Audio); "" is the root. */
    fun getGalleryDirectory(folder: String): File = File(
        Environment.getExternalStorageDirectory(),
        "${Environment.DIRECTORY_MOVIES}/$ROOT_FOLDER" + if (folder.isEmpty()) "" else "/$folder"
    )

    /**
     * Where a tool writes its output. Temporary parts go to the cache; from R on, results are written
     * in app storage and then published by [saveToGallery]; before R straight into the gallery folder.
     */
    fun getOutputDirectory(folder: String, context: Context, temporary: Boolean): File {
        val dir = when {
            temporary -> File(context.externalCacheDir ?: context.cacheDir, folder)
            VersionUtils.isSdkVersionAtLeastR() -> File(context.getExternalFilesDir(null) ?: context.filesDir, folder)
            else -> getGalleryDirectory(folder)
        }
        dir.mkdirs()
        return dir
    }

    /**
     * Copies the file at [path] into the gallery through MediaStore (Movies/VideoMaker/<folder>, or the
     * audio collection for .mp3) and hands the saved file's path to [onSaved]; the source is removed.
     */
    fun saveToGallery(
        fileName: String, path: String, resolver: ContentResolver,
        folderName: String = "", onSaved: (String) -> Unit = {}
    ) {
        val source = File(path)
        val audio = fileName.endsWith(".mp3", true)
        val relative = "${Environment.DIRECTORY_MOVIES}/$ROOT_FOLDER" + if (folderName.isEmpty()) "" else "/$folderName"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, if (audio) "audio/mpeg" else "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relative)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (audio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        var saved: String? = null
        var uri: Uri? = null
        try {
            uri = resolver.insert(collection, values) ?: throw IOException("MediaStore refused $fileName")
            resolver.openOutputStream(uri)!!.use { out -> source.inputStream().use { it.copyTo(out) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            saved = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: File(getGalleryDirectory(folderName), fileName).absolutePath
        } catch (e: Exception) {
            // A half-written row is dropped; without a media provider the file is copied into the gallery folder directly.
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            try {
                val target = File(getGalleryDirectory(folderName).apply { mkdirs() }, fileName)
                source.copyTo(target, true)
                saved = target.absolutePath
            } catch (_: IOException) {
            }
        }
        if (saved != null) {
            if (File(saved).absolutePath != source.absolutePath) source.delete()
            onSaved(saved)
        }
    }

    @Throws(IOException::class)
    fun createVideoFile(context: Context): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val dir = File(context.externalCacheDir ?: context.cacheDir, "camera").apply { mkdirs() }
        return File.createTempFile("VID_${stamp}_", ".mp4", dir)
    }

    /** Shows a frame of the video at [path] in [imageView]; the frame is read off the main thread. */
    fun loadThumbnail(path: String, imageView: ImageView) {
        Thread {
            val frame: Bitmap? = try {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(path)
                    retriever.getFrameAtTime(1_000_000L) ?: retriever.frameAtTime
                } finally {
                    retriever.release()
                }
            } catch (e: Exception) {
                null
            }
            if (frame != null) imageView.post { imageView.setImageBitmap(frame) }
        }.start()
    }

    /** Keeps only the digits: "1080p" -> "1080", "25 MB" -> "25". */
    fun toNumericString(text: String): String = text.filter { it.isDigit() }

    private fun formatTime(ms: Long): String {
        val total = ms.coerceAtLeast(0L) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** "position / duration" for the player's time label; the player's own duration is used when none is given. */
    fun getPlaybackTimeText(player: ExoPlayer, positionMs: Long, durationMs: Long): String {
        val duration = if (durationMs > 0) durationMs else player.duration.coerceAtLeast(0L)
        return "${formatTime(positionMs)} / ${formatTime(duration)}"
    }

    /** Writes the concat list of [inputs] to [listFilePath] and returns the command that joins them into [output]. */
    fun createConcatCommand(listFilePath: String, output: String, inputs: ArrayList<String>): String {
        val list = File(listFilePath)
        list.parentFile?.mkdirs()
        list.writeText(inputs.joinToString("\n", postfix = "\n") { "file '${it.replace("'", "'\\''")}'" })
        return "-y -f concat -safe 0 -i \"$listFilePath\" -c copy \"$output\""
    }

    fun isFullscreen(): Boolean = fullscreen

    /** The video takes the whole screen: the bottom panel goes, the guideline moves to the end, the bars hide. */
    fun enterFullscreen(
        activity: Activity, flExoView: View, clBottom: View, guideline: View,
        window: Window, root: View, btnFullScreen: View, clVideo: Any?
    ) {
        fullscreen = true
        clBottom.visibility = View.GONE
        setGuide(guideline, 1f)
        WindowInsetsControllerCompat(window, root).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        btnFullScreen.isSelected = true
        flExoView.requestLayout()
    }

    /** Back from full screen: the bottom panel returns and the guideline goes back to [percent]. */
    fun exitFullscreen(
        activity: Activity, flExoView: View, clBottom: View, guideline: View,
        window: Window, root: View, btnFullScreen: View, percent: Float, clVideo: Any?
    ) {
        fullscreen = false
        clBottom.visibility = View.VISIBLE
        setGuide(guideline, percent)
        WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        btnFullScreen.isSelected = false
        flExoView.requestLayout()
    }

    private fun setGuide(guideline: View, percent: Float) {
        val params = guideline.layoutParams as? ConstraintLayout.LayoutParams ?: return
        params.guidePercent = percent
        guideline.layoutParams = params
    }

    /** Asks before leaving a screen whose work is not saved. */
    fun showDiscardDialog(activity: Activity, onCancel: () -> Unit, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Discard changes?")
            .setMessage("Leaving now discards what you have not saved.")
            .setCancelable(false)
            .setPositiveButton("Discard") { d, _ -> d.dismiss(); onConfirm() }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onCancel() }
            .show()
    }

    /** Shows a loaded full-screen ad (none fill here), then runs [action]. */
    fun runWithInterstitial(activity: Activity, action: () -> Unit) {
        InterstitialAdManager.show(activity, action)
    }

    /** Runs [action] once the media permissions are granted; otherwise asks for them. */
    fun runWithPermission(activity: Activity, action: () -> Unit) {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) action()
        else {
            Toast.makeText(activity, "Storage permission is required", Toast.LENGTH_SHORT).show()
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 101)
        }
    }

    private fun storeLink(activity: Activity) = "https://play.google.com/store/apps/details?id=${activity.packageName}"

    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Try this video editor: ${storeLink(activity)}")
        start(activity, Intent.createChooser(intent, "Share app"))
    }

    fun openAppOnGooglePlay(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
        } catch (e: ActivityNotFoundException) {
            start(activity, Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))))
        }
    }

    fun sendMail(activity: Activity) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, "Feedback for ${activity.applicationInfo.loadLabel(activity.packageManager)}")
        start(activity, intent)
    }

    private fun start(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No app found to open this", Toast.LENGTH_SHORT).show()
        }
    }

    /** Size (whole MiB), display width/height and orientation of the video at [path]. */
    fun getVideoInformationFromPath(path: String): VideoInfo {
        val (width, height) = MediaFileUtils.getVideoSize(path) ?: Triple(0, 0, 0)
        return VideoInfo(
            width = width, height = height,
            size = File(path).length() / (1024 * 1024), isPortrait = height > width
        )
    }

    /** A file path for [uri]: its own path for file URIs, the media store's _data, else a copy in the cache. */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0) && File(it.getString(0)).exists()) return it.getString(0)
            }
        } catch (_: Exception) {
        }
        return try {
            val copy = File(context.cacheDir, "picked_${System.currentTimeMillis()}.mp4")
            context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
                ?: return null
            copy.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /** The file name of [path] without folder and extension. */
    fun removeExt(path: String): String = File(path).nameWithoutExtension
}
