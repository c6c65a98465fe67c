/*
 * Re-encodes a video to H.264 and AAC in an MP4 under the external cache, on a new thread,
 * reporting progress to the dialog.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import dialogs.ConversionProgressDialog
import utils.FFmpegCommandThread
import utils.MediaFileUtils
import java.io.File

internal fun UwMediaPickerDialogFragment.startTranscode(inputPath: String, callback: (String) -> Unit, dialog: ConversionProgressDialog) {
    val cacheDir = context?.externalCacheDir
    val outputPath = "$cacheDir/${MediaFileUtils.generateFileName(true)}.mp4"
    // -y lets FFmpeg overwrite an existing output file; both paths are quoted for spaces.
    val command = " -y -i \"$inputPath\" -c:v libx264 -pix_fmt yuv420p  -crf 28 -c:a aac  \"$outputPath\""
    // The conversion runs on its own thread
    Thread(FFmpegCommandThread(command, ToastOnFailureCallback(callback, outputPath, this), IgnoreStringCallback, ProgressUpdateCallback(MediaFileUtils.getMediaDuration(File(inputPath))?.toLong() ?: 0L, this, dialog))).start()
}
