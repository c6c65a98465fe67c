package utils

import java.io.File

object StorageUtils {
    /** Deletes everything inside [dir]; the folder itself stays. */
    fun deleteFilesAndFolders(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
