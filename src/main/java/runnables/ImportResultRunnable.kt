package runnables

import android.net.Uri
import android.widget.Toast
import com.brinebex.videomaker.editor.EditorActivity
import java.io.File

/** UI-thread end of an import: a successful file goes on the timeline (isReplace replaces the clip being edited). */
class ImportResultRunnable(
    private val success: Boolean,
    private val isReplace: Boolean,
    private val activity: EditorActivity,
    private val path: String
) : Runnable {
    override fun run() {
        if (success) activity.loadPickedFile(Uri.fromFile(File(path)), isReplace)
        else Toast.makeText(activity, "Import failed", Toast.LENGTH_SHORT).show()
    }
}
