package com.brinebex.videomaker.savedvideos

import java.io.File

/**
 * folderNames is ignored. If the fragment has no activity, the files are dropped.
 */
class FileLoadCallback(private val fragment: SavedFoldersFragment) : (List<*>, List<File>) -> Unit {
    override fun invoke(folderNames: List<*>, files: List<File>) {
        fragment.activity?.runOnUiThread(FileListUpdater(fragment, 2, files))
    }
}
