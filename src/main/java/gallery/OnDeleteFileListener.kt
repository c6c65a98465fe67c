package gallery

import java.io.File

/** A saved-videos host that deletes a file shown at [index] of the current page. */
interface OnDeleteFileListener {
    fun onDeleteFile(file: File, index: Int)
}
