/*
 * Hosts a single-video compression screen. A clip can come from an intent extra, the gallery
 * picker, the trim screen or the camera, and loadPickedFile turns it into an ExoPlayer preview
 * plus a VideoInfo. initRadios filters the quality and size options against that VideoInfo and
 * drives one shared spinner, whose selection writes selectedQuality or selectedSize depending on
 * isQualityMode. compress hands the chosen target to MediaCompressor and shows a progress dialog;
 * on completion the result is saved and a dialog with share and play actions appears. A premium
 * flag in shared preferences hides the watermark button and the ad containers, and finish cancels
 * compression and schedules a repeating cache-cleanup alarm.
 */
package com.brinebex.videomaker.videocompress

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.brinebex.videomaker.R
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.uwmediapicker.model.UwMediaPickerMediaModel
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

import adview.AdViewWrapper

import ads.BannerAdLoader
import ads.NativeAdLoader
import ads.InterstitialAdManager

import picker.PickerCallback

import compress.CacheCleanupReceiver
import compress.CompressUtils
import compress.MediaCompressor

import config.AdConfig

import databinding.ActivityVideoCompressBinding
import databinding.DialogFfmpegProcessBinding
import databinding.DialogProcessCompleteBinding
import databinding.RemoveWatermarkDialogBinding

import utils.FileHelper
import utils.MediaFileUtils
import utils.PlayerUtils
import utils.MediaPickerLauncher
import utils.SharedPrefUtils
import utils.VersionUtils.isSdkVersionAtLeastR

import logging.AppLogger

import model.VideoInfo

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VideoCompressActivity : AppCompatActivity(), Player.Listener, PickerCallback {

    lateinit var binding: ActivityVideoCompressBinding
    /**
     * Paths to compress. loadPickedFile replaces the list with a single path; compress reads every
     * entry but names the output after index 0.
     */
    lateinit var selectedFilesList: ArrayList<String>
    /**
     * Spinner labels, not numbers. compress extracts the number from both, so initRadios must have
     * set them before compress runs.
     */
    lateinit var selectedQuality: String
    lateinit var selectedSize: String
    /**
     * Spinner positions are remembered separately for each mode, so switching between quality and
     * size restores the last choice of each.
     */
    private var sizeIndex: Int = DEFAULT_VALUE
    private var qualityIndex: Int = DEFAULT_VALUE
    lateinit var exoPlayer: ExoPlayer
    lateinit var videoInfo: VideoInfo
    /**
     * Binding of the compression progress dialog, kept after initFFmpegProcessDialog inflates it.
     */
    var layoutMergingBinding: DialogFfmpegProcessBinding? = null
    /**
     * Progress dialog while compression runs. The empty-result path and onStopFFMPEGCommand
     * dismiss it, and initProcessCompleteDialog clears the reference.
     */
    var dialog: Dialog? = null
    /**
     * Progress ticker started by togglePlayback. It is cancelled on pause, at playback end, in
     * onPause and in onDestroy.
     */
    var job: Job? = null
    lateinit var adView: AdViewWrapper
    /**
     * Created on first use. finish and the progress dialog's Cancel button call
     * cancelAllOperations on it, so a running compression stops when the screen closes.
     */
    private val mediaCompressor by lazy {
        MediaCompressor(this@VideoCompressActivity)
    }
    private val sharedPrefUtils by lazy {
        SharedPrefUtils(this)
    }
    private var qualityList = listOf<String>()
    private var sizeList = listOf<String>()
    /**
     * Selects which target the shared spinner edits: true writes selectedQuality and qualityIndex,
     * false writes selectedSize and sizeIndex.
     */
    private var isQualityMode = true
    val utils by lazy { CompressUtils(this) }
    /** The file the camera is asked to record into (MediaStore.EXTRA_OUTPUT). */
    private var cameraFile: File? = null

    /**
     * One launcher serves both camera capture and the trim screen; handlePickerResult tells them
     * apart by the data they return.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handlePickerResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoCompressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit binding before any view is touched.
        if (!::binding.isInitialized) return
        val isPremium = sharedPrefUtils.getBoolean(SF_IS_PREMIUM)
        if (isPremium) {
            binding.clVideo.btnRemoveWatermark.visibility = View.GONE
            // For premium users, moves the banner guideline to the bottom edge and hides the ad
            // container; the non-premium state is not restored here.
            binding.bannerGuideline.setGuidelinePercent(1.0f)
            binding.adContainer.root.visibility = View.GONE
        }
    }


    /**
     * Called from finish and after each successful compression. The first trigger is the current
     * elapsed time, so a cleanup can run soon after scheduling, and ELAPSED_REALTIME does not wake
     * a sleeping device.
     */
    private fun scheduleCacheCleanup() {
        AppLogger.info("TAG Scheduling cleanup alarm")
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(applicationContext, CacheCleanupReceiver::class.java)
        val pendingIntent = intent.let {
            // FLAG_CANCEL_CURRENT cancels any existing pending intent for this receiver with
            // request code 0 before creating a new one, and FLAG_IMMUTABLE stops other apps from
            // altering it.
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            )
        }
        // Schedule the alarm to run every 12 hours
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime(),
            AlarmManager.INTERVAL_HALF_DAY,
            pendingIntent
        )
    }

    private fun initBannerAd() {
        // The callback stores the wrapper in adView so that onDestroy can destroy it. If neither
        // flag is set, the placeholder stays as it is.
        BannerAdLoader.loadBanner(
            this@VideoCompressActivity, binding.adContainer.tvLoadAdd,
            { adViewWrapper: AdViewWrapper, shouldHideAdContainer: Boolean, shouldShowAdContainer: Boolean ->
                adView = adViewWrapper
                if (shouldHideAdContainer) {
                    binding.adContainer.root.visibility = View.GONE
                } else if (shouldShowAdContainer) {
                    // Swaps the placeholder text view for the ad view at the same child index, so
                    // the ad keeps the placeholder's position among its siblings.
                    val adContainer = binding.adContainer
                    val rootView = adContainer.root
                    val indexOfChild = rootView.indexOfChild(adContainer.tvLoadAdd)
                    rootView.removeView(adContainer.tvLoadAdd)
                    rootView.addView(adViewWrapper, indexOfChild)
                }
            })
    }

    /**
     * PickerCallback hook for the gallery choice.
     */
    override fun onGallerySelected() {
        launchPickerOrLoadFile()
    }

    /**
     * Single selection only, and index 0 is read whenever the list is non-null. A clip marked to trim
     * goes to the trim screen first; other picks load directly. A null list only shows a toast.
     */
    private fun launchPickerOrLoadFile() {
        MediaPickerLauncher.openPicker(
            activity = this,
            isMultiSelect = false,
            onMediaPickerResult = { mediaList: List<UwMediaPickerMediaModel>?, isTrim: Boolean ->
                if (mediaList != null) {
                    val mediaPaths = mediaList.map { it.mediaPath }.toMutableList()
                    if (isTrim) {
                        // The trim screen returns through launcher, and handlePickerResult loads
                        // its "trimmedFile" extra.
                        val trimIntent = MediaPickerLauncher.createTrimIntent(this, mediaPaths[0])
                        launcher.launch(trimIntent)
                    } else {
                        // Parsing a plain file path keeps it as the uri path, which loadPickedFile
                        // reads back through Uri.path.
                        val uri = Uri.parse(mediaPaths[0])
                        loadPickedFile(uri)
                    }
                } else {
                    Toast.makeText(this, "Unexpected Error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Works only with URIs whose path component is a readable file path; a URI without a path is
     * ignored silently. Each call replaces the preview player and the single entry in
     * selectedFilesList, then rebuilds the option lists.
     */
    private fun loadPickedFile(it: Uri) {
        AppLogger.debug("TAG, loadPickedFileUri $it")
        val filePath = it.path
        AppLogger.debug("TAG,loadPickedFilePath $filePath")
        filePath?.let {
            // Releases the previous player before a new one replaces it when the clip changes.
            if (::exoPlayer.isInitialized) exoPlayer.release()
            exoPlayer = PlayerUtils.createPlayer(false, false, filePath, this)
            binding.clVideo.playerView.player = exoPlayer
            // Registering the activity routes STATE_READY and STATE_ENDED into
            // onPlaybackStateChanged.
            exoPlayer.addListener(this)
            // videoInfo must be set before initRadios(), which filters the quality and size options
            // against it.
            videoInfo = FileHelper.getVideoInformationFromPath(filePath)
            // Seeks 500 ms in so the paused preview shows a frame from that point.
            exoPlayer.seekTo(500L)
            selectedFilesList = arrayListOf(filePath)
            initRadios()
        }
    }

    /**
     * PickerCallback hook for the camera choice.
     */
    override fun onCameraSelected() {
        openCameraIntent()
    }

    /**
     * Launches the camera only if some app can handle video capture and an output file could be
     * created. The camera records into that file through its content URI (EXTRA_OUTPUT), and the
     * result returns through launcher.
     */
    private fun openCameraIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = FileHelper.createVideoFile(this)
            } catch (ex: IOException) {
                AppLogger.debug("TAG, dispatchTakePictureIntent: ${ex.message}")
            }

            // Continue only if the File was successfully created
            photoFile?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    this, packageName + ".provider", it
                )
                AppLogger.debug("TAG, dispatchTakePictureIntent: $photoURI ${photoURI.path}")
                // Kept so handlePickerResult can fall back to this file when the camera returns no
                // data uri.
                cameraFile = it
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                setResult(RESULT_OK, takePictureIntent)
                launcher.launch(takePictureIntent)
            }
        }
    }

    /**
     * Runs once from onCreate, after the binding is inflated. selectedFilesList starts empty here,
     * before any PICKED_FILE extra loads a clip into it.
     */
    private fun initViews() {
        val isPremium = sharedPrefUtils.getBoolean(SF_IS_PREMIUM)
        if (isPremium) {
            binding.clVideo.btnRemoveWatermark.visibility = View.GONE
        } else {
            // Interstitials are preloaded only for non-premium users.
            InterstitialAdManager.load(this)
        }

        initBannerAd()
        selectedFilesList = arrayListOf()

        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // A path handed over by the launching screen skips the picker and loads straight away.
        intent.getStringExtra(PICKED_FILE)?.let {
            AppLogger.debug("TAG initViews: $it")
            val uri = it.toUri()
            loadPickedFile(uri)
        }
        binding.toolbarLayout.tvTitle.text = getString(R.string.compress)
        binding.toolbarLayout.btnDone.setOnClickListener { CompressAction(this).invoke() }
        binding.toolbarLayout.btnBack.setOnClickListener {
            // Cancel only logs; confirm dispatches a back press to leave the screen.
            FileHelper.showDiscardDialog(this, CancelBackPressAction, BackPressDispatchAction(this))
        }
        binding.btnChangeVideo.setOnClickListener { LaunchChooserAction(this).invoke() }
        binding.clVideo.btnRemoveWatermark.setOnClickListener { initRemoveWatermarkDialog() }
        // Passing false, false makes this a toggle: it pauses if playing, otherwise it plays.
        binding.clVideo.btnPlayPause.setOnClickListener { togglePlayback(false, false) }
        binding.clVideo.btnPrevious.setOnClickListener { exoPlayer.seekTo(0L) }
        binding.clVideo.btnNext.setOnClickListener { exoPlayer.seekTo(exoPlayer.duration) }
        initFullScreenButton()
    }

    /**
     * The share and play buttons each wrap finalPath in a FileProvider content URI when tapped.
     */
    private fun initProcessCompleteDialog(
        finalPath: String
    ) {
        val dialog =
            Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val completeBinding = DialogProcessCompleteBinding.inflate(this.layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only its buttons close it.
        dialog.setCancelable(false)
        dialog.setContentView(completeBinding.root)
        NativeAdLoader(this@VideoCompressActivity).loadNativeAd(
            completeBinding.adContainer.nativeAdLayout.nativeAdView,
            completeBinding.adContainer.nativeAdLayout.root,
            AdConfig.admobNativeAdRC,
            completeBinding.adContainer.tvLoadAdd,
            completeBinding.adContainer.root
        )
        completeBinding.btnClose.setOnClickListener { dialog.dismiss() }
        completeBinding.btnDone.setOnClickListener { dialog.dismiss() }
        completeBinding.btnShare.setOnClickListener {
            val videoUri = FileProvider.getUriForFile(this, packageName + ".provider", File(finalPath))
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
            val shareIntent = Intent(Intent.ACTION_SEND)
                .setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, videoUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, null))
        }
        completeBinding.btnHome.setOnClickListener {
            dialog.dismiss()
            // Home closes the dialog, then leaves the screen as a back press would.
            onBackPressedDispatcher.onBackPressed()
        }
        completeBinding.btnPlay.setOnClickListener {
            val videoUri = FileProvider.getUriForFile(this, packageName + ".provider", File(finalPath))
            val viewIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(videoUri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(viewIntent)
        }
        FileHelper.isFunctionalityPerformed = true

        // Clears the stored progress-dialog reference. This completion dialog is held only
        // locally, so later dialog?.dismiss() calls do not close it.
        this.dialog = null
        dialog.show()
    }

    /**
     * Entering fullscreen always hides the ad container, while leaving it shows the container
     * again only for non-premium users. The current state is read through FileHelper.isFullscreen.
     */
    fun toggleFullScreen() {
        if (FileHelper.isFullscreen().not()) {
            binding.adContainer.root.visibility = View.GONE
            FileHelper.enterFullscreen(
                this,
                binding.clVideo.flExoView,
                binding.clBottom,
                binding.mainVideoGuide,
                window,
                binding.root,
                binding.clVideo.btnFullScreen,
                binding.clVideo
            )
        } else {
            val isPremium = sharedPrefUtils.getBoolean(SF_IS_PREMIUM)
            if (!isPremium) binding.adContainer.root.visibility = View.VISIBLE
            FileHelper.exitFullscreen(
                this,
                binding.clVideo.flExoView,
                binding.clBottom,
                binding.mainVideoGuide,
                window,
                binding.root,
                binding.clVideo.btnFullScreen,
                0.5f,
                binding.clVideo
            )
        }
    }

    /**
     * Pauses when the player is playing or when block or force is set; otherwise it starts
     * playback. While playing, a coroutine posts utils.updatePlaybackProgress to the UI thread
     * every 500 ms until the job is cancelled. Does nothing before a clip is loaded.
     */
    fun togglePlayback(block: Boolean, force: Boolean) {
        if (!::exoPlayer.isInitialized) return
        if (exoPlayer.isPlaying || block || force) {
            binding.clVideo.btnPlayPause.setImageResource(R.drawable.ic_play)
            exoPlayer.pause()
            // Stops the progress ticker together with the player.
            job?.cancel()
        } else if (!exoPlayer.isPlaying) {
            binding.clVideo.btnPlayPause.setImageResource(R.drawable.ic_pause)
            exoPlayer.play()
            // The loop runs on a background dispatcher, so each tick hops to the UI thread before
            // updating views.
            job = CoroutineScope(Dispatchers.Default).launch {
                while (isActive) {
                    runOnUiThread { utils.updatePlaybackProgress() }
                    delay(500L)
                }
            }
        }
    }

    /**
     * The player and the banner are released only if they were ever created, because both are
     * lateinit and stay unset if no clip or ad loaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
        selectedFilesList.clear()
        if (::adView.isInitialized) adView.destroy()
        if (::exoPlayer.isInitialized) exoPlayer.release()
    }

    override fun onPause() {
        super.onPause()
        job?.cancel()
        if (!::exoPlayer.isInitialized) return
        // force = true pauses the player whatever its current state, which also resets the play
        // icon.
        togglePlayback(block = false, force = true)
        AppLogger.debug("TAG, onPause: ")
    }

    /**
     * Every exit through finish stops running compression and schedules the cleanup alarm before
     * the activity closes.
     */
    override fun finish() {
        mediaCompressor.cancelAllOperations()
        scheduleCacheCleanup()
        super.finish()
    }

    /**
     * path only supplies the thumbnail. The dialog is stored in this.dialog so the completion
     * handlers can dismiss it, and Cancel stops the compressor before closing it.
     */
    private fun initFFmpegProcessDialog(
        path: String,
    ) {
        val dialog =
            Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        layoutMergingBinding = DialogFfmpegProcessBinding.inflate(this.layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(layoutMergingBinding?.root!!)
        NativeAdLoader(this@VideoCompressActivity).loadNativeAd(
            layoutMergingBinding!!.adContainer.nativeAdLayout.nativeAdView,
            layoutMergingBinding!!.adContainer.nativeAdLayout.root,
            AdConfig.admobNativeAdRC,
            layoutMergingBinding!!.adContainer.tvLoadAdd,
            layoutMergingBinding!!.adContainer.root
        )
        FileHelper.loadThumbnail(path, layoutMergingBinding!!.ivMergeVideoPreview)
        layoutMergingBinding!!.btnCancel.setOnClickListener {
            mediaCompressor.cancelAllOperations()
            dialog.dismiss()
        }
        layoutMergingBinding!!.tvTitle.text = this.getString(R.string.compressing)

        this.dialog = dialog
        dialog.show()
    }

    private fun initFullScreenButton() {
        binding.clVideo.btnFullScreen.setOnClickListener { toggleFullScreen() }
    }

    /**
     * The activity implements PickerCallback; onGallerySelected and onCameraSelected handle the
     * two choices.
     */
    fun launchChooser() {
        PickerBottomSheet.newInstance()
            .show(supportFragmentManager, PickerBottomSheet::class.java.canonicalName)
    }

    /**
     * Handles results from the camera and the trim screen, both launched through launcher. Results
     * other than RESULT_OK load nothing but still clear cameraFile.
     */
    private fun handlePickerResult(result: ActivityResult) {
        // A camera that recorded into cameraFile may answer without a uri; the file is used once.
        val recorded = cameraFile.also { cameraFile = null }
        if (result.resultCode == RESULT_OK) {
            // There are no request codes
            val returnedFiles = result.data?.data ?: recorded?.toUri()
            returnedFiles?.let {
                // Resolves the uri to a filesystem path; a null path loads nothing.
                var filePath: String? = FileHelper.getPathFromUri(this, it)
                filePath?.let { path ->
                    val filePathUri = path.toUri()
                    loadPickedFile(filePathUri)
                }
            }
            // A trim result carries its output path as the "trimmedFile" extra. If a data uri was
            // also loaded above, this load replaces it.
            result.data?.getStringExtra("trimmedFile")?.let {
                it.toUri().let(::loadPickedFile)
            }
        }
    }

    /**
     * STATE_READY refreshes the position and duration label. STATE_ENDED rewinds to 0 and calls
     * togglePlayback with block = true, which pauses and stops the ticker, so the next tap plays
     * from the start.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                binding.clVideo.tvDuration.text =
                    getString(R.string.video_duration, FileHelper.getPlaybackTimeText(exoPlayer, exoPlayer.currentPosition, exoPlayer.duration))
            }

            Player.STATE_ENDED -> {
                exoPlayer.seekTo(0L)
                togglePlayback(true, false)
            }

            else -> {
                AppLogger.debug("TAG onPlaybackStateChanged: ")
            }
        }
    }

    /**
     * Pauses playback before the dialog shows. For example, a visible frame 1080 px wide gives a
     * minimum width of 972 px. All three buttons only dismiss the dialog.
     */
    private fun initRemoveWatermarkDialog() {
        val dialog = Dialog(this, R.style.Theme_Dialog)
        val removeWatermarkBinding = RemoveWatermarkDialogBinding.inflate(this.layoutInflater)
        val displayFrame = Rect()
        window.decorView.getWindowVisibleDisplayFrame(displayFrame)
        removeWatermarkBinding.root.minimumWidth = (displayFrame.width() * 0.9f).toInt()
        dialog.setContentView(removeWatermarkBinding.root)
        dialog.setCancelable(false)
        val window: Window? = dialog.window
        window?.setBackgroundDrawableResource(R.drawable.dialog_bg_rounded_corners)
        togglePlayback(false, true)
        removeWatermarkBinding.btnClose.setOnClickListener { dialog.dismiss() }
        removeWatermarkBinding.btnPremium.setOnClickListener { dialog.dismiss() }
        removeWatermarkBinding.btnWatchAd.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Reuses one spinner for both modes. The listener reads isQualityMode when an item is
     * selected, so callers set the mode first. The final setSelection restores the remembered
     * index for the current mode.
     */
    fun setupQualitySpinner(label: String, options: List<String>) {
        binding.spinnerLayout.tvSpinnerLabel.text = label

        binding.spinnerLayout.spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // An empty option list leaves the previous selection untouched.
                    if (options.isEmpty()) return
                    if (isQualityMode) {selectedQuality = options[position]; qualityIndex = position
                    } else {
                        selectedSize = options[position]
                        sizeIndex = position
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        val adapter = ArrayAdapter(
            this,
            R.layout.simple_spinner_item_light,
            options
        )
        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_light)
        binding.spinnerLayout.spinner.adapter = adapter

        // Restore mode-specific selection
        binding.spinnerLayout.spinner.setSelection(if (isQualityMode) qualityIndex else sizeIndex)
    }

    /**
     * Filters only when videoInfo is set; otherwise the unfiltered AdConfig lists are used. A
     * quality option is kept when its number is at most the height for portrait clips, or the
     * width otherwise. A size option is kept when its number is at most info.size. Each call
     * resets the UI to quality mode.
     */
    private fun initRadios() {
        sizeList = AdConfig.sizeList
        qualityList = AdConfig.qualityList

        val filteredQuality = mutableListOf<String>()
        val filteredSize = mutableListOf<String>()

        qualityList = AdConfig.qualityList
        sizeList = AdConfig.sizeList

        binding.rgCompressType.check(binding.rbQuality.id)
        isQualityMode = true

        if (::videoInfo.isInitialized) {
            val info = videoInfo
            // set selected size, and the video's own short side as the quality until a listed
            // quality fits
            selectedSize = info.size.toString()
            selectedQuality = (if (info.isPortrait) info.width else info.height).toString()

            // Below 2 no size target is offered, so the size option is hidden and the quality
            // option is clicked.
            if (info.size < 2) {
                binding.rbSize.visibility = View.GONE
                binding.rbQuality.performClick()
            } else {
                binding.rbSize.visibility = View.VISIBLE
            }

            // Filter Quality (p)
            qualityList.forEach { qualityStr ->
                val numericStr = FileHelper.toNumericString(qualityStr).toInt()
                // Example: a landscape clip 1920 wide with options 720p, 1080p and 2160p keeps
                // 720p and 1080p, since 2160 > 1920.
                if (info.isPortrait) {
                    if (numericStr <= info.height) {
                        filteredQuality.add(qualityStr)
                    }
                } else {
                    if (numericStr <= info.width) {
                        filteredQuality.add(qualityStr)
                    }
                }
            }

            // Filter Size (MB)
            sizeList.forEach { sizeStr ->
                val numericStr = FileHelper.toNumericString(sizeStr).toInt().toLong()
                // Example: info.size 50 with options 10, 25 and 100 keeps 10 and 25.
                if (numericStr <= info.size) {
                    filteredSize.add(sizeStr)
                }
            }

            sizeList = filteredSize
            qualityList = filteredQuality
        }

        // The first remaining option becomes the default. If none remains, selectedSize keeps the
        // value set above and the size option is hidden.
        if (sizeList.isNotEmpty()) {
            sizeIndex = 0
            selectedSize = sizeList[0]
        } else {
            binding.rbSize.visibility = View.GONE
        }
        // If no quality fits, selectedQuality keeps the value set above: the width for portrait
        // clips, the height otherwise.
        if (qualityList.isNotEmpty()) {
            qualityIndex = 0
            selectedQuality = qualityList[0]
        }

        setupQualitySpinner(
            label = getString(R.string.quality), options = qualityList
        )

        binding.rbQuality.setOnClickListener { onOpenQualityClick() }

        binding.rbSize.setOnClickListener {
            // Switching to size mode shows the size list filtered in this call.
            isQualityMode = false
            setupQualitySpinner(binding.rbSize.text.toString(), options = filteredSize)
        }
    }

    /**
     * Requires a loaded clip and both selectedQuality and selectedSize set. Both labels are
     * parsed, and isQualityCompression tells MediaCompressor which target applies. The progress
     * dialog is built right after compressFiles is called.
     */
    fun compress() {
        exoPlayer.pause()
        val mediaSet = ArrayList<Uri>()
        // Longest input duration, passed to updateTimeProgress together with each parsed FFmpeg
        // time.
        var maxDuration = 0L
        for (item in selectedFilesList) {
            val uri = item.toUri()
            mediaSet.add(uri)
            val duration = MediaFileUtils.getMediaDuration(File(item))!!
            if (duration > maxDuration) {
                maxDuration = duration
            }
        }

        AppLogger.debug(
            "TAG compress: ${
                if (isQualityMode) FileHelper.toNumericString(selectedQuality).toInt()
                else FileHelper.toNumericString(selectedSize).toInt()
            }"
        )

        val outputFolder: File = FileHelper.getOutputDirectory("Compressed", this, false)

        // A random UUID keeps repeated compressions of the same clip from overwriting each other.
        val newFileName = "${FileHelper.removeExt(selectedFilesList[0])}-${UUID.randomUUID()}.mp4"
        val filePath = outputFolder.absolutePath + "/" + newFileName

        // The watermark counts as removed whenever its button is hidden, which happens for premium
        // users and after AdReadyCallback reports a ready ad.
        mediaCompressor.compressFiles(
            inputMediaUri = mediaSet,
            finalOutputPath = filePath,
            context = this,
            isWatermarkRemoved = binding.clVideo.btnRemoveWatermark.visibility == View.GONE,
            isQualityCompression = isQualityMode,
            targetSizeMib = FileHelper.toNumericString(selectedSize).toInt(),
            targetQualityHeightPixels = FileHelper.toNumericString(selectedQuality).toInt(),
            onCompleted = { restoredMediaList: ArrayList<Uri> ->
                AppLogger.debug("TAG, compress: ${restoredMediaList.size}")
                if (restoredMediaList.isEmpty()) {
                    // An empty result closes the progress dialog without saving or scheduling
                    // cleanup.
                    dialog?.dismiss()
                    return@compressFiles
                }
                restoredMediaList[0].path?.let { path ->
                    runOnUiThread {
                        // Dialogs are built here, so this runs on the UI thread.
                        onStopFFMPEGCommand(path, newFileName)
                    }
                }
                mediaCompressor.cancelAllOperations()
                scheduleCacheCleanup()
            },
            onProcessed = { cmdLog: String ->
                AppLogger.debug("TAG, compress: $cmdLog")
                try {
                    if (cmdLog.contains("time")) {
                        // Example: "... time=00:01:23.45 bitrate=..." becomes "00:01:23", from the
                        // text after the last "time=", trimmed and cut at its first dot.
                        val ffmpegLog =
                            cmdLog.split("time=").last().trim().split(".").first()
                        runOnUiThread {
                            utils.updateTimeProgress(ffmpegLog, maxDuration)
                        }
                    }
                } catch (e: Exception) {
                    // A malformed log line is only printed, so parsing progress never stops
                    // compression.
                    e.printStackTrace()
                }
            },
            onProgressUpdated = { diff: Int ->
                runOnUiThread { utils.updateProgress(diff) }
            }
        )

        initFFmpegProcessDialog(selectedFilesList[0])
    }

    /**
     * On Android R and later, the output goes to FileHelper.saveToGallery with the "Compressed"
     * folder, and the completion dialog shows the saved path. Earlier versions show the output
     * path directly. An empty path closes the progress dialog and shows nothing.
     */
    private fun onStopFFMPEGCommand(path: String, newFileName: String) {
        AppLogger.debug("TAG,  onStopFFMPEGCommand: $path")
        dialog?.dismiss()
        if (path.isNotEmpty()) {
            if (isSdkVersionAtLeastR()) {
                val cr: ContentResolver = applicationContext.contentResolver
                FileHelper.saveToGallery(
                    newFileName, path, cr, folderName = "Compressed",
                    onSaved = { savedPath -> initProcessCompleteDialog(savedPath) }
                )
            } else {
                initProcessCompleteDialog(path)
            }
        }
    }

    /**
     * Restores the filtered quality list and its remembered index.
     */
    private fun onOpenQualityClick() {
        isQualityMode = true // switch mode
        setupQualitySpinner(getString(R.string.quality), options = qualityList)
    }

    /**
     * In fullscreen, back only leaves fullscreen and shows the ad container again for non-premium
     * users. Otherwise the discard dialog decides whether to leave.
     */
    @Deprecated("")
    override fun onBackPressed() {
        if (FileHelper.isFullscreen()) {
            val isPremium = sharedPrefUtils.getBoolean(SF_IS_PREMIUM)
            if (!isPremium) binding.adContainer.root.visibility = View.VISIBLE
            FileHelper.exitFullscreen(
                this,
                binding.clVideo.flExoView,
                binding.clBottom,
                binding.mainVideoGuide,
                window,
                binding.root,
                binding.clVideo.btnFullScreen,
                0.5f,
                binding.clVideo
            )
        } else {
            return FileHelper.showDiscardDialog(this, CancelBackPressLogAction) {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    companion object {
        /**
         * Starting spinner index for both modes.
         */
        private const val DEFAULT_VALUE = 0
        /**
         * Shared-preferences key for the premium flag, read in initViews, onResume,
         * toggleFullScreen and onBackPressed.
         */
        private const val SF_IS_PREMIUM = "SFisPremiumPurchased"
        /**
         * Intent extra carrying a file path that initViews loads on launch.
         */
        private const val PICKED_FILE = "pickedFile"
    }
}
