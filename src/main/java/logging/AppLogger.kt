/*
 * A thin wrapper over android.util.Log that writes every level under the one TAG. log() writes at
 * debug, or at error when a throwable is given.
 */
package logging

import android.util.Log

/** The app's log: every message goes to logcat under one tag. */
object AppLogger {
    private const val TAG = "VideoMaker"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(message: String, vararg args: Any?) {
        // Extra args are joined with spaces, so log("size", 3, 4) gives "size 3 4".
        Log.d(TAG, if (args.isEmpty()) message else message + " " + args.joinToString(" "))
    }

    fun log(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun debug(message: String, throwable: Throwable) {
        Log.d(TAG, message, throwable)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
