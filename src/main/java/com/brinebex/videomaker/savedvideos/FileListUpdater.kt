package com.brinebex.videomaker.savedvideos

import java.io.File

/** On the UI thread: the page takes the loaded files and binds its grid. */
class FileListUpdater(
    private val fragment: SavedFoldersFragment,
    private val mode: Int,
    private val files: List<File>
) : Runnable {
    override fun run() {
        if (fragment.view == null) return
        fragment.fileList = files.toMutableList()
        fragment.initAdapter(true)
    }
}
