package utils

import java.io.File

/** Lists the tool folders under the gallery root (FileHelper.getGalleryDirectory) and their media files. */
object FolderScanner {
    private val order = listOf("Trim", "Cut", "Split", "Merge", "Editor", "Compressed", "Audio")
    private val videoTypes = setOf("mp4", "mkv", "mov", "3gp", "webm")
    private val audioTypes = setOf("mp3", "m4a", "aac", "wav")

    /**
     * [folder] "" scans every tool folder, otherwise just that one; [audioOnly] picks audio files
     * instead of videos. [onResult] gets the folders holding such files (tool order) and all those
     * files, newest first.
     */
    fun scanFolders(folder: String, audioOnly: Boolean, onResult: (List<String>, List<File>) -> Unit) {
        val types = if (audioOnly) audioTypes else videoTypes
        val root = FileHelper.getGalleryDirectory("")
        val dirs = if (folder.isEmpty()) root.listFiles { f -> f.isDirectory }.orEmpty().toList()
        else listOf(File(root, folder))
        val found = dirs.map { dir ->
            dir to dir.listFiles { f -> f.isFile && f.extension.lowercase() in types }.orEmpty().toList()
        }.filter { it.second.isNotEmpty() }
            .sortedWith(compareBy({ order.indexOf(it.first.name).let { i -> if (i < 0) order.size else i } }, { it.first.name }))
        onResult(found.map { it.first.name }, found.flatMap { it.second }.sortedByDescending { it.lastModified() })
    }
}
