/*
 * A lazily created single instance that reads the system display height on each access.
 */
package utils

import android.content.res.Resources

/** The display's full size in pixels. */
class ScreenSizeProvider private constructor() {
    /**
     * Read fresh every time, so a rotation shows up.
     */
    val realSizeHeight: Int get() = Resources.getSystem().displayMetrics.heightPixels

    companion object {
        private val single by lazy { ScreenSizeProvider() }

        @JvmStatic
        fun getInstance(): ScreenSizeProvider = single
    }
}
