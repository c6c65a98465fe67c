package validation

import java.io.File

/** Checks on file paths before they are listed or played. */
object PathValidator {
    /** A media path worth listing: an existing, non-empty file. */
    fun isValid(path: String): Boolean = File(path).let { it.isFile && it.length() > 0 }

    /** Whether a copy already downloaded into app storage can be played instead of the remote one. */
    fun sourceFileExistsInAppData(path: String): Boolean = isValid(path)
}
