package com.brinebex.videomaker.savedvideos

import utils.FolderScanner

/** Runs off the UI thread: lists the page's files ("" = every video folder, "Audio" = the mp3s) and hands them to the page. */
class FileLoader(
    private val folderName: String,
    private val mode: Int,
    private val fragment: SavedFoldersFragment
) : Runnable {
    override fun run() {
        FolderScanner.scanFolders(folderName, folderName.equals("Audio", true), FileLoadCallback(fragment))
    }
}
