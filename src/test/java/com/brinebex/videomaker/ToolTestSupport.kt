package com.brinebex.videomaker

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.uwmediapicker.ui.activity.UwMediaPickerDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A real H.264 clip made by ffmpeg: testsrc video, with a sine track unless [audio] is false. */
fun makeClip(dir: File, name: String, seconds: Int, size: String = "320x240", audio: Boolean = true, vararg extra: String): String {
    val out = File(dir, name).path
    val sine = if (audio) listOf("-f", "lavfi", "-i", "sine=d=$seconds", "-shortest") else emptyList()
    val cmd = listOf("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=$seconds:s=$size:r=25") +
        sine + listOf("-pix_fmt", "yuv420p", "-preset", "ultrafast", *extra, out)
    assertEquals(0, ProcessBuilder(cmd).inheritIO().start().waitFor())
    return out
}

/** Idles the main looper in short steps while background work runs, until [done] or the time is up. */
fun idleUntil(seconds: Long = 60, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** ffprobe's answer for one entry, e.g. probe(path, "stream=codec_type") lists the stream types. */
fun probe(path: String, entries: String): List<String> {
    val p = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start()
    return p.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.also { p.waitFor() }
}

/** In the in-app media picker that [fm] shows: opens the first album, then picks its first clip. */
fun pickFirstClip(fm: FragmentManager) {
    fun firstCell(): View? {
        val picker = fm.fragments.filterIsInstance<UwMediaPickerDialogFragment>().firstOrNull()
        val rv = picker?.view?.findViewById<RecyclerView>(R.id.rvMedia) ?: return null
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 800)
        return rv.getChildAt(0)
    }
    idleUntil { firstCell() != null }
    firstCell()!!.performClick()
    // The album's grid replaces the album list: its cell shows the clip's duration, not "Movies (1)".
    idleUntil { firstCell()?.findViewById<TextView>(R.id.tvName)?.text?.toString()?.startsWith("00:") == true }
    firstCell()!!.performClick()
}

/**
 * Installs a camera app that answers video capture, so [activity]'s Camera choice launches it. FileProvider keeps the
 * roots it read first for the whole process, while Robolectric gives each test new folders, so they are read again.
 */
fun installCamera(activity: Activity) {
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
    })
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** The MediaStore uri of the video at [path], as a picker or camera app answers with it. */
fun mediaUriOf(context: Context, path: String): Uri {
    val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val id = context.contentResolver.query(videos, arrayOf("_id"), "_data=?", arrayOf(path), null)!!.use { it.moveToFirst(); it.getLong(0) }
    return ContentUris.withAppendedId(videos, id)
}

/** As a camera app does with a capture [request]: records [clip] into the uri it gives under EXTRA_OUTPUT. */
fun recordInto(context: Context, request: Intent, clip: String) {
    val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    context.contentResolver.openOutputStream(output)!!.use { File(clip).inputStream().copyTo(it) }
}
