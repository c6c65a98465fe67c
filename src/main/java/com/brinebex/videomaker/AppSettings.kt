package com.brinebex.videomaker

import com.brinebex.videomaker.aieffects.models.SelectedEffect
import java.io.File

/** App-wide settings of the effects screens. The upload keys are empty here, so the reels add no ad slots. */
object AppSettings {
    var uploadKey: String = ""
    var uploadSecret: String = ""
    var selectedEffect: SelectedEffect? = null

    /** Where a downloaded reel named [fileName] is kept: the app's external files folder "reels". */
    fun resolveMediaPath(fileName: String): String {
        val dir = App.instance.getExternalFilesDir("reels") ?: File(App.instance.filesDir, "reels")
        return File(dir, fileName).path
    }
}
