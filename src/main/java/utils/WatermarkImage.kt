package utils

import android.content.Context
import java.io.File

/** Copies the watermark image from the assets into app storage (kept across cache cleanups) and returns its path. */
fun saveImage(context: Context): String {
    val file = File(context.filesDir, "watermark.png")
    if (!file.exists() || file.length() == 0L) {
        context.assets.open("watermark.png").use { input -> file.outputStream().use { input.copyTo(it) } }
    }
    return file.absolutePath
}
