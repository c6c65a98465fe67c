package utils

import android.os.Build

object VersionUtils {
    /** From Android 11 files are published through MediaStore. */
    fun isSdkVersionAtLeastR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
