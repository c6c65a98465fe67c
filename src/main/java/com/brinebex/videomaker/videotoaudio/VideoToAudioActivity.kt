/*
 * The activity owns one ExoPlayer, built from the path in its launch intent, and listens to that
 * player's state itself. A conversion is a single FFmpeg command. convert() checks the input for
 * audio, opens the progress dialog and starts FfmpegHelper.run, whose statistics callback updates
 * that dialog and whose completion callback hops to the UI thread into onConverted. onConverted
 * closes the progress dialog and deletes the output on cancel or failure; otherwise it opens the
 * completion dialog, on Android R and later only after saveToGallery reports the saved path.
 * togglePlayback, convert, onPause and onDestroy check that exoPlayer is initialized before
 * touching it.
 */
package com.brinebex.videomaker.videotoaudio

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.brinebex.videomaker.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import ads.NativeAdLoader
import config.AdConfig
import databinding.ActivityVideoToAudioBinding
import databinding.DialogFfmpegProcessBinding
import databinding.DialogProcessCompleteBinding
import logging.AppLogger
import utils.FfmpegHelper
import utils.FileHelper
import utils.MediaPickerLauncher
import utils.PlayerUtils
import utils.VersionUtils
import java.io.File
import java.util.UUID

/**
 * Video to MP3: previews the picked video ("pickedFile"), and Convert extracts its audio with FFmpeg
 * to an .mp3 in the Audio folder behind a cancelable progress dialog, then shows the result dialog.
 */
class VideoToAudioActivity : AppCompatActivity(), Player.Listener {

    lateinit var binding: ActivityVideoToAudioBinding
    lateinit var exoPlayer: ExoPlayer
    /**
     * Only loadPickedFile sets this, and convert() returns at once while it is null.
     */
    var filePath: String? = null
    /**
     * This is the binding of the latest progress dialog. The statistics callback writes through it
     * with ?., so a null binding just skips the update.
     */
    var processBinding: DialogFfmpegProcessBinding? = null
    /**
     * This is the running conversion's progress dialog, which onConverted dismisses and clears.
     */
    var dialog: Dialog? = null
    @Volatile private var isCanceled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoToAudioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    private fun initViews() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarLayout.tvTitle.text = getString(R.string.video_to_mp3)
        binding.toolbarLayout.btnDone.text = getString(R.string.convert)
        binding.toolbarLayout.btnDone.setOnClickListener { convert() }
        binding.toolbarLayout.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.clVideo.btnRemoveWatermark.visibility = View.GONE
        binding.clVideo.btnFullScreen.visibility = View.GONE
        binding.clVideo.btnPlayPause.setOnClickListener { togglePlayback() }
        binding.clVideo.btnPrevious.setOnClickListener { exoPlayer.seekTo(0L) }
        binding.clVideo.btnNext.setOnClickListener { exoPlayer.seekTo(exoPlayer.duration) }
        // Without the pickedFile extra, no player is created and filePath stays null, so Convert
        // does nothing.
        intent.getStringExtra(PICKED_FILE)?.let { loadPickedFile(it) }
    }

    private fun loadPickedFile(path: String) {
        filePath = path
        exoPlayer = PlayerUtils.createPlayer(false, false, path, this)
        binding.clVideo.playerView.player = exoPlayer
        // Registering this activity routes the player's state changes to onPlaybackStateChanged.
        exoPlayer.addListener(this)
    }

    private fun togglePlayback() {
        if (!::exoPlayer.isInitialized) return
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        // The icon follows isPlaying as read after the call.
        binding.clVideo.btnPlayPause.setImageResource(if (exoPlayer.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The time text is refreshed each time the player reaches STATE_READY, not continuously
        // during playback.
        if (playbackState == Player.STATE_READY) binding.clVideo.tvDuration.text = getString(
            R.string.video_duration, FileHelper.getPlaybackTimeText(exoPlayer, exoPlayer.currentPosition, exoPlayer.duration)
        )
        // At the end the player is paused and rewound, so the next play starts from the beginning,
        // and the icon is reset to play.
        if (playbackState == Player.STATE_ENDED) {
            exoPlayer.pause()
            exoPlayer.seekTo(0L)
            binding.clVideo.btnPlayPause.setImageResource(R.drawable.ic_play)
        }
    }

    /** A video without an audio stream only gets a toast. */
    fun convert() {
        val input = filePath ?: return
        if (::exoPlayer.isInitialized) exoPlayer.pause()
        // The duration is used only to scale the progress percent below. The audio flag decides
        // whether conversion starts at all.
        val (durationMs, hasAudio) = MediaPickerLauncher.getDurationAndAudio(this, Uri.fromFile(File(input)))
        if (!hasAudio) {
            Toast.makeText(this, getString(R.string.no_audio_in_video), Toast.LENGTH_SHORT).show()
            return
        }
        // The random UUID suffix gives every conversion its own file name, so converting the same
        // video twice does not overwrite the first result, which -y would otherwise allow.
        val fileName = "${FileHelper.removeExt(input)}-${UUID.randomUUID()}.mp3"
        val output = File(FileHelper.getOutputDirectory("Audio", this, false), fileName)
        // This is reset before the dialog opens, so a cancel from an earlier run cannot mark this
        // one as cancelled.
        isCanceled = false
        showProcessDialog(input)
        // -vn drops the video, -map 0:a:0 keeps only the first audio stream, and libmp3lame with
        // -q:a 2 encodes variable-bitrate MP3. The paths are quoted because they may contain
        // spaces. The completion callback moves to the UI thread because onConverted touches
        // dialogs.
        FfmpegHelper.run(
            "-y -i \"$input\" -vn -map 0:a:0 -c:a libmp3lame -q:a 2 \"${output.path}\"",
            { AppLogger.debug("TAG VideoToAudio: $it") },
            { stats ->
                if (durationMs > 0) runOnUiThread {
                    // stats.time is the encoded position in milliseconds, so 15000 of a 60000 ms
                    // video gives 15000/60000*100 = 25%, and clamping holds any overshoot at 100.
                    // With an unknown duration of 0, no update is posted, which avoids dividing by
                    // zero.
                    val percent = (stats.time / durationMs * 100).toInt().coerceIn(0, 100)
                    processBinding?.progressBar?.progress = percent
                    processBinding?.tvProgress?.text = "$percent%"
                }
            }
        ) { success -> runOnUiThread { onConverted(success, output) } }
    }

    /**
     * This runs on the UI thread once FFmpeg ends, whether the run finished, failed or was
     * cancelled.
     */
    private fun onConverted(success: Boolean, output: File) {
        dialog?.dismiss()
        dialog = null
        // A cancelled or failed run can leave a partial file, so the output is deleted. The toast
        // appears only for a failure that was not a user cancel.
        if (isCanceled || !success) {
            output.delete()
            if (!isCanceled) Toast.makeText(this, getString(R.string.conversion_failed), Toast.LENGTH_SHORT).show()
            return
        }
        // On Android R and later the file goes through saveToGallery under the Audio folder name,
        // and the completion dialog opens only when onSaved delivers the resulting path. Earlier
        // versions use the output file as it is.
        if (VersionUtils.isSdkVersionAtLeastR()) {
            FileHelper.saveToGallery(output.name, output.path, contentResolver, folderName = "Audio",
                onSaved = { savedPath -> initProcessCompleteDialog(savedPath) })
        } else {
            initProcessCompleteDialog(output.path)
        }
    }

    private fun showProcessDialog(path: String) {
        // Full-screen translucent and titleless. Since setCancelable(false) ignores back and
        // outside taps, the Cancel button is the user's only way to close it.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val process = DialogFfmpegProcessBinding.inflate(layoutInflater)
        processBinding = process
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(process.root)
        NativeAdLoader(this).loadNativeAd(
            process.adContainer.nativeAdLayout.nativeAdView, process.adContainer.nativeAdLayout.root,
            AdConfig.admobNativeAdRC, process.adContainer.tvLoadAdd, process.adContainer.root
        )
        FileHelper.loadThumbnail(path, process.ivMergeVideoPreview)
        process.tvTitle.text = getString(R.string.converting)
        // The flag is set before FFmpegKit.cancel(), so that when the stopped session's callback
        // reaches onConverted, it is treated as a cancel rather than a failure.
        process.btnCancel.setOnClickListener {
            isCanceled = true
            FFmpegKit.cancel()
            dialog.dismiss()
        }
        // This is kept so onConverted can dismiss the progress dialog. The later completion dialog
        // is never stored here.
        this.dialog = dialog
        dialog.show()
    }

    private fun initProcessCompleteDialog(finalPath: String) {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val complete = DialogProcessCompleteBinding.inflate(layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(complete.root)
        NativeAdLoader(this).loadNativeAd(
            complete.adContainer.nativeAdLayout.nativeAdView, complete.adContainer.nativeAdLayout.root,
            AdConfig.admobNativeAdRC, complete.adContainer.tvLoadAdd, complete.adContainer.root
        )
        // This is a lambda, so the content Uri is built only when Share or Play is tapped.
        // getUriForFile throws IllegalArgumentException when no provider with the authority
        // packageName.provider covers the file.
        val uri = { FileProvider.getUriForFile(this, "$packageName.provider", File(finalPath)) }
        complete.btnClose.setOnClickListener { dialog.dismiss() }
        complete.btnDone.setOnClickListener { dialog.dismiss() }
        complete.btnShare.setOnClickListener {
            // The read grant lets the receiving app open the content Uri without storage
            // permission of its own.
            val share = Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, uri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, null))
        }
        complete.btnPlay.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri(), "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        complete.btnHome.setOnClickListener {
            dialog.dismiss()
            onBackPressedDispatcher.onBackPressed()
        }
        // This is raised only when a conversion produced a file, never on cancel or failure.
        FileHelper.isFunctionalityPerformed = true
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        // This stops audio when the screen leaves the foreground. Playback does not resume by
        // itself.
        if (::exoPlayer.isInitialized) exoPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release frees the player's resources, and the player cannot be used afterwards.
        if (::exoPlayer.isInitialized) exoPlayer.release()
    }

    companion object {
        private const val PICKED_FILE = "pickedFile"
    }
}
