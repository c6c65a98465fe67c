package gallery

import android.content.DialogInterface
import com.brinebex.videomaker.savedvideos.SavedVideosActivity
import logging.AppLogger
import java.io.File

/** "Ok" of the delete confirmation (below Android 11): the current page drops and deletes the item. */
class DeleteConfirmListener(
    private val file: File,
    private val activity: SavedVideosActivity,
    private val index: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        AppLogger.info("TAG delete confirmed: ${file.path}")
        activity.updateCurrentPage(index)
    }
}
