/*
 * Runs a video editing screen whose mode (merge, cut, trim, split or editor) is picked by
 * comparing the launching "type" extra with string resources. It keeps an ordered list of
 * VideoClip records, mirrored into one ExoPlayer playlist whose items are clipped to each clip's
 * start and end. The timeline views share timeLineValue, measured in milliseconds as the sum of
 * clip durations. While playing, a 20 ms Rx timer, or in cut and trim a 16 ms Handler loop, moves
 * the timeline from the player position; when the user scrolls the timeline to rest, the player is
 * seeked back to match. Smooth cut, trim and split only rewrite playlist clipping, while saves run
 * FFmpeg command strings on background threads through FfmpegHelper and finish in
 * onStopFfmpegCommand, which returns, reloads or saves the file.
 */
package com.brinebex.videomaker.editor

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import ads.BannerAdLoader
import ads.InterstitialAdManager
import ads.NativeAdLoader
import com.brinebex.videomaker.R
import com.brinebex.videomaker.childtimeline.fragment.AddStickerFragment
import com.brinebex.videomaker.childtimeline.fragment.SelectStickerFragment
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.reorder.ReorderFragment
import com.brinebex.videomaker.timeline.widget.TagLineView
import com.brinebex.videomaker.timeline.widget.TimeLineValue
import com.brinebex.videomaker.uwmediapicker.model.UwMediaPickerMediaModel
import com.brinebex.videomaker.videocrop.VideoCropFragment
import com.arthenica.ffmpegkit.FFmpegKit
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import config.AdConfig
import adview.AdViewWrapper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import crop.CropListener
import databinding.DialogMainBinding
import databinding.DialogProcessCompleteBinding
import databinding.EditorBinding
import databinding.ExportPremiumDialogBinding
import databinding.LayoutMergingBinding
import databinding.RemoveWatermarkDialogBinding
import editing.CanvasChangeListener
import editing.EditorViewModel
import editing.SpeedChangeListener
import editing.VolumeChangeListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.AppLogger
import media.MediaProbe
import model.TagItem
import model.VideoClip
import picker.PickerCallback
import player.VideoPlayer
import popup.TagPopupWindow
import selectarea.TagSelectAreaChangeListener
import selectarea.VideoSelectAreaChangeListener
import utils.FfmpegHelper
import utils.FileHelper
import utils.LoadingDialog
import utils.ScreenSizeProvider
import utils.ScreenUtils
import utils.SharedPrefUtils
import utils.MediaPickerLauncher
import utils.VersionUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as the listener for the player, the cut/trim timeline, crop, speed, volume, canvas and
 * picker callbacks, so those components report straight into the shared fields below. Much
 * behaviour branches on the mode flags (isCutMode, isTrimMode, isSplitMode, isMergeMode,
 * isEditorMode). closeCutTrim calls initTrimCutTimeline after changing them so the tool rows
 * follow; the smooth edits change the flags without that call.
 */
class EditorActivity : AppCompatActivity(), Player.Listener, CutTrimTimelineView.Callback,
    CropListener, SpeedChangeListener, VolumeChangeListener, PickerCallback,
    CanvasChangeListener {

    /**
     * Ordered clips of the timeline. Loading, deleting and the smooth edits change this list and
     * the player's playlist together at the same positions, so an index here is also used as a
     * media item index in exoPlayer, and the reverse in safelySelectVideo and removeVideo.
     */
    var videos: MutableList<VideoClip> = ArrayList()
    /**
     * Output list for the editor export: applyEditorConfToVideo appends each clip, either
     * unchanged or as a copy pointing at its rendered file, and mergeVideos reads it instead of
     * videos when isEditorExport is true. startExport clears it before a new run.
     */
    var newVideos: MutableList<VideoClip> = ArrayList()
    /**
     * Shared timeline state handed to zoomFrameLayout in bindVideoData: time is the playhead and
     * duration the sum of every clip's durationMs, both in ms. refreshTimeline recomputes duration
     * and clamps time after each change to videos.
     */
    val timeLineValue = TimeLineValue()
    lateinit var binding: EditorBinding
    private lateinit var editorViewModel: EditorViewModel
    var adView: AdViewWrapper? = null

    /**
     * Each panel fragment is created on first use and kept; launchFragment adds it to a container
     * the first time and only shows it afterwards.
     */
    val videoCropFragment by lazy { VideoCropFragment() }
    val speedFragment by lazy { SpeedFragment() }
    val reorderFragment by lazy { ReorderFragment() }
    val volumeFragment by lazy { VolumeFragment() }
    val canvasFragment by lazy { CanvasFragment() }
    private val addStickerFragment by lazy { AddStickerFragment() }
    val selectStickerFragment by lazy { SelectStickerFragment() }

    /**
     * Set once the cut-mode "select area" hint has been shown. Nothing in this class sets it back,
     * so updatePlayControl stops for that reason only on its first call.
     */
    var isToastShown = false
        private set
    /**
     * Spinner dialog shown during the smooth edits and cutVideo; onProcessingComplete dismisses
     * it, and the smooth edits close it with a post delayed by 2 s.
     */
    val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Created by initExoPlayer when the first clip enters an empty list. It stays null before
     * that, and most player-driven methods below return early on null.
     */
    var exoPlayer: ExoPlayer? = null
    private var mediaPlayer: MediaPlayer? = null
    var surfaceHolder: SurfaceHolder? = null
    var videoPlayer: VideoPlayer? = null
    /**
     * Subscription to the 20 ms position timer used outside cut and trim. observePlayback disposes
     * the old one before subscribing, so at most one timer is live. It is also disposed on pause,
     * on a user scroll and in onDestroy.
     */
    private var playbackDisposable: Disposable? = null
    /**
     * Half the screen width in px, set in initViews and used as rvFrame's left and right padding
     * so the first and last frames can scroll to the horizontal centre.
     */
    private var halfScreenWidth = 0
    /**
     * Index into videos of the clip under the playhead. syncPlayerWithTimeline sets it from the
     * timeline position, and onTracksChanged only moves it forward to the player's item.
     * safelySelectVideo repairs it when it falls outside the list.
     */
    var currentVideoIndex = 0
    private var isPlayOnCompletion = true
    private val mediaProbe by lazy { MediaProbe(this) }
    private val sharedPrefUtils by lazy { SharedPrefUtils(this) }
    /**
     * Resolution entry chosen in the merge dialog's spinner from AdConfig.getQualityList().
     * mergeVideos receives it as resolution in merge mode, while the editor export passes "1080"
     * instead.
     */
    var selectedQuality: String = ""
    /**
     * Binding of the latest merging dialog. FFmpeg callbacks write progress, elapsed time and
     * status into it through runOnUiThread; showMergingDialog replaces it each time a dialog
     * opens.
     */
    private var layoutMergingBinding: LayoutMergingBinding? = null
    /**
     * Merging dialog currently shown, or null. applyEditorConfToVideo opens a dialog only while
     * this is null, so one dialog covers every clip of an editor export; onProcessingComplete and
     * the cancel button clear it.
     */
    private var processingDialog: Dialog? = null
    /**
     * Coroutine that loads the native ad 5 s after the merging dialog opens. It is cancelled
     * together with the dialog, so no ad loads into a dismissed view.
     */
    private var processingJob: Job? = null
    /**
     * True when the screen opened in cut or trim mode. It selects the Handler progress loop
     * instead of the Rx timer, and makes the duration text use the cut/trim timeline.
     */
    var isCutOrTrim: Boolean = false
    var isTrimMode: Boolean = false
    private var isSplitMode: Boolean = false
    var isCutMode: Boolean = false
    private var isMergeMode: Boolean = false
    /**
     * Parsed from the "trimRequest" extra. When true, trimVideo writes to externalCacheDir without
     * the watermark, and onStopFfmpegCommand returns the path as "trimmedFile" through setResult
     * and finishes instead of saving to the gallery.
     */
    private var isTrimRequest: Boolean = false
    var isEditorMode = false
    /**
     * Follows isEditorMode at start. When set, cut and trim either change the player's clipping
     * (doSmoothCut, doSmoothTrim) or write to externalCacheDir and reload the result instead of
     * saving it. loadVideoFile, closeCutTrim and the smooth edits clear it again.
     */
    var useExternalCache = false
    /**
     * Length in ms that a cut or trim would keep, computed in updateCutOrTrimProgress. With a
     * 10000 ms clip, left handle 2000 and right handle 7000, a cut keeps 10000 - 7000 + 2000 =
     * 5000 and a trim keeps 7000 - 2000 = 5000. trimVideo compares it with cutStartAtMs to tell
     * which end a cut keeps.
     */
    var total = 0L
    /**
     * Becomes true after the first split; saving in split mode is refused until then.
     */
    var hasSplit = false
    /** The file the camera is asked to record into (MediaStore.EXTRA_OUTPUT). */
    private var cameraFile: File? = null
    private var skipNextCompletion: Boolean = true
    /**
     * Index of the clip that the cut/trim timeline and the cut/trim save paths work on. It also
     * picks the slot that loadVideoFile replaces when a processed file comes back with
     * isReplaceOrSplit.
     */
    var cutOrTrimVideoIndex: Int = 0
    /**
     * Cursor through videos during the chained editor and split exports. Each finished clip
     * advances it, and the editor export resets it to 0 before merging.
     */
    var videoCount = 0
        private set
    /**
     * Sum in ms used as the denominator for split-export progress. startExport also fills it,
     * adding the timeline duration on top of the clip sum.
     */
    var totalExportTime: Long = 0
        private set
    /**
     * Whether FFmpeg commands overlay the watermark image. It starts true and is cleared by a
     * premium purchase (initViews, onResume) or by the watch-ad button of the watermark dialog.
     */
    var watermark = true
    /**
     * Set by the merging dialog's cancel button. Each step of the chained exports checks it first,
     * so clips not yet started are skipped. onProcessingComplete after a failure and each new save
     * reset it.
     */
    var isProcessCanceled = false
    /**
     * Popup listing overlapping tags; it is built on the first group tap and reused.
     */
    private var tagPopup: TagPopupWindow? = null
    /**
     * Full physical screen height, used in selectTag to turn a window y position into an offset
     * from the screen bottom.
     */
    private val realScreenHeight = ScreenSizeProvider.getInstance().realSizeHeight

    /**
     * Lazy because binding only exists after onCreate. While a handle of the video selection is
     * dragged, selectAreaActive keeps clearSelectVideoIfNeed from dropping the selection. When the
     * drag ends the timeline is refreshed without rescaling.
     */
    private val videoSelectAreaChangeListener by lazy {
        object : VideoSelectAreaChangeListener(binding.selectAreaView.context) {
            override fun onTouchStart() {
                selectAreaActive = true
            }

            override fun onTouchEnd() {
                selectAreaActive = false
                updateVideoClip()
            }
        }
    }

    /**
     * Listener for a selected tag's area, lazy for the same reason; selectTagItem attaches it and
     * feeds it the tag's times.
     */
    private val tagSelectAreaChangeListener by lazy {
        object : TagSelectAreaChangeListener(binding.tagView, binding.tagView.context) {}
    }

    private var selectAreaActive = false

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The same launcher serves the trim screen and the camera.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // A camera that recorded into cameraFile may answer without a uri; the file is used once.
            val recorded = cameraFile.also { cameraFile = null }
            // Only RESULT_OK loads a file. The sources are tried in order: the trim path, then the
            // returned uri, then the recorded file.
            if (result.resultCode == RESULT_OK) {
                // The trim screen returns its result as a file path under "trimmedFile", the camera
                // its video as a uri or in cameraFile.
                (result.data?.getStringExtra("trimmedFile")
                    ?: result.data?.data?.let { FileHelper.getPathFromUri(this, it) } ?: recorded?.path)?.let { path ->
                    loadPickedFile(Uri.fromFile(File(path)))
                }
            }
        }

    /**
     * Setting a clip marks it for editing: the tag selection is cleared and the select area gets
     * that clip's span, summed from the durations of the clips in front of it. Clips are compared
     * with ===, so a copy with equal fields is not matched. For durations 3000, 5000 and 2000,
     * selecting the second gives startTime 3000 and endTime 8000, with a half gap offset at both
     * ends because it has neighbours on each side. The area itself stays hidden; null only
     * restores the frame border.
     */
    var selectedVideo: VideoClip? = null
        set(value) {
            field = value
            if (value != null) {
                clearTagSelect()
                binding.selectAreaView.startTime = 0L
                binding.selectAreaView.setOnChangeListener(videoSelectAreaChangeListener)
                for ((index, clip) in videos.withIndex()) {
                    if (clip === value) {
                        // The first clip has no gap before it and the last none after it, so their
                        // outer offsets are 0.
                        binding.selectAreaView.setOffsetStart(if (index > 0) binding.rvFrame.halfDurationSpace else 0)
                        binding.selectAreaView.setOffsetEnd(
                            if (index < videos.size - 1) binding.rvFrame.halfDurationSpace else 0
                        )
                        break
                    }
                    binding.selectAreaView.startTime = clip.durationMs + binding.selectAreaView.startTime
                }
                binding.selectAreaView.endTime = value.durationMs + binding.selectAreaView.startTime
                binding.rvFrame.setHasBorder(false)
            } else {
                binding.rvFrame.setHasBorder(true)
            }
            binding.selectAreaView.visibility = View.GONE
        }

    private lateinit var mHandler: Handler

    val currentExportTime: Long
        get() = 0L

    /**
     * binding has to be inflated before initViews, because the lazy listeners and almost every
     * method read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    /**
     * Re-reads the premium flag on every resume, so a purchase made while away hides the watermark
     * and banner and stops later exports from watermarking.
     */
    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) {
            return
        }
        if (sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
            binding.clVideo.ivWatermark.visibility = View.GONE
            watermark = false
            binding.adContainer.root.visibility = View.GONE
        }
    }

    /**
     * Pauses playback when the activity stops; any exception from that is printed and ignored.
     */
    override fun onStop() {
        super.onStop()
        try {
            updatePlayControl(pause = true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Release order: pause, stop the position timer, cancel the cut/trim timeline's coTask,
     * release the player, and cancel every running FFmpegKit session. The other players and the
     * banner are released last.
     */
    override fun onDestroy() {
        super.onDestroy()
        updatePlayControl(pause = true)
        playbackDisposable?.dispose()
        binding.cutTrimTimeline.coTask?.cancel()
        exoPlayer?.release()
        FFmpegKit.cancel()
        videoPlayer?.releasePlayer()
        mediaPlayer?.release()
        binding.clVideo.videoView.suspend()
        adView?.destroy()
    }

    /**
     * In fullscreen, back only leaves fullscreen, restoring the split tools and, for non-premium
     * users, the banner. Otherwise the discard dialog decides.
     */
    @Deprecated("")
    override fun onBackPressed() {
        updatePlayControl(pause = true)
        if (FileHelper.isFullscreen()) {
            if (isSplitMode) binding.llSplitTools.visibility = View.VISIBLE
            if (!sharedPrefUtils.getBoolean("SFisPremiumPurchased")) binding.adContainer.root.visibility = View.VISIBLE
            FileHelper.exitFullscreen(
                this, binding.clVideo.flExoView, binding.clBottom,
                binding.editorSep, window, binding.root, binding.clVideo.btnFullScreen, 0.62f, binding.clVideo
            )
            return
        }
        showDiscardDialog()
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        AppLogger.debug("TAG onPlayerError: ${error.message}")
    }

    /**
     * Runs when the player moves to another item or its tracks change. In a session that came from
     * the editor into cut or trim (useExternalCache), the player is pushed back to the clip being
     * cut. Otherwise currentVideoIndex only follows the player forward: clip 0 ending moves it
     * from 0 to 1. Either way the clip's volume, speed and rotation are applied next.
     */
    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        exoPlayer?.let {
            if (useExternalCache && cutOrTrimVideoIndex != it.currentMediaItemIndex) {
                it.seekTo(cutOrTrimVideoIndex, 0L)
            } else if (currentVideoIndex < it.currentMediaItemIndex) {
                currentVideoIndex = it.currentMediaItemIndex
            }
            AppLogger.debug("TAG onTracksChanged: Track Changed to $currentVideoIndex  ${it.currentMediaItemIndex}")
        }
        tracks.groups.forEach {
            val isSelected = it.isSelected
            val format = it.getTrackFormat(0)
            AppLogger.debug("TAG onTracksChanged: $isSelected ${it.mediaTrackGroup} $format")
        }

        AppLogger.debug("onTracksChanged TAG ${timeLineValue.minFrameTime}")
        applyVideoSettings()
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        AppLogger.debug("TAG onMediaItemTransition: ${mediaItem?.mediaId}")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        startOrStopCallbacks()
    }

    /**
     * Ready in cut mode while playing at or past the right handle calls play again; every other
     * ready state only refreshes the play icon. The cut/trim timeline takes the item's duration
     * here, since ExoPlayer reports it only once prepared.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                binding.clVideo.progressBar.visibility = View.VISIBLE
            }
            Player.STATE_READY -> {
                AppLogger.debug("TAG onPlaybackStateChanged: STATE_READY")
                binding.clVideo.progressBar.visibility = View.GONE
                val exoPlayer = exoPlayer ?: return
                if (isCutOrTrim) binding.cutTrimTimeline.setTotalDuration(exoPlayer.duration)
                if (isCutMode && exoPlayer.isPlaying && exoPlayer.currentPosition >= binding.cutTrimTimeline.rightPosition) {
                    AppLogger.debug("TAG, onPlaybackStateChanged: Reached Right End Seeking to left end")
                    updatePlayControl(play = true)
                } else {
                    updatePlayControl(refreshIcon = true)
                }
            }
            Player.STATE_ENDED -> {
                AppLogger.debug("TAG onPlaybackStateChanged: STATE_ENDED")
                // Reaching the end rewinds and shows the play icon.
                updatePlayControl(reset = true)
            }
            else -> AppLogger.debug("TAG onPlaybackStateChanged: $playbackState")
        }
    }

    /**
     * Callbacks from CutTrimTimelineView: dragging the playhead seeks the player and refreshes the
     * time text.
     */
    override fun onSeek(position: Long) {
        AppLogger.debug("TAG onSeek: ${MediaPickerLauncher.toPreciseReadableCompleteTime(position)}")
        exoPlayer?.seekTo(position)
        updateDurationText()
    }

    override fun onSeekStart(progress: Float, duration: Long) {
        AppLogger.debug("TAG onSeekStart: $progress $duration")
    }

    /**
     * Releasing the playhead on or outside either handle pauses instead of seeking; inside the
     * range it seeks to the release time.
     */
    override fun onSeekStop(time: Long) {
        AppLogger.debug("TAG onStopSeek: ")
        val exoPlayer = exoPlayer ?: return
        if (time >= binding.cutTrimTimeline.rightPosition || time <= binding.cutTrimTimeline.leftPosition) {
            exoPlayer.pause()
        } else
            exoPlayer.seekTo(time)
    }

    /**
     * Handle drags: the left handle writes the cut start and the right one the cut end, both
     * through updateCutOrTrimProgress.
     */
    override fun onStartSeekProgress(progress: Float, position: Long) {
        updateCutOrTrimProgress(binding.cutTrimStart, progress, position, true)
    }

    override fun onEndSeekProgress(progress: Float, position: Long) {
        updateCutOrTrimProgress(binding.cutTrimEnd, progress, position, false)
    }

    override fun onCameraSelected() {
        openCameraIntent()
    }

    override fun onGallerySelected() {
        startGetVideoIntent()
    }

    /**
     * Builds the whole screen once from onCreate. The mode flags are derived before
     * initTrimCutTimeline and before any file is loaded, because loadVideoFile and initExoPlayer
     * read them. The picked files are loaded before bindVideoData hands videos and timeLineValue
     * to the timeline views.
     */
    private fun initViews() {
        editorViewModel = ViewModelProvider(this)[EditorViewModel::class.java]
        videos = ArrayList()
        newVideos = ArrayList()

        // Premium users lose the watermark; everyone else starts loading an interstitial ad here.
        if (sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
            binding.clVideo.ivWatermark.visibility = View.GONE
            watermark = false
        } else {
            InterstitialAdManager.load(this)
        }
        initBannerAd()
        intent.getStringExtra("type")?.let { type ->
            binding.toolbarLayout.tvTitle.text = type
        }
        binding.toolbarLayout.apply {
            btnSave.visibility = View.VISIBLE
            btnDone.visibility = View.GONE
        }
        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Modes come from the title text, so the "type" extra must equal one of the localized
        // strings exactly. Any other text leaves every mode flag false.
        val type = binding.toolbarLayout.tvTitle.text
        isMergeMode = type == getString(R.string.merge)
        isCutMode = type == getString(R.string.cut)
        isTrimMode = type == getString(R.string.trim)
        isEditorMode = type == getString(R.string.editor)
        isSplitMode = type == getString(R.string.split)
        // Only a session opened as editor treats cut and trim as in-place edits; see
        // useExternalCache.
        useExternalCache = isEditorMode
        isCutOrTrim = isCutMode || isTrimMode
        initTrimCutTimeline()

        if (isSplitMode) {
            binding.btnReorder.visibility = View.GONE
            binding.llSplitTools.visibility = View.VISIBLE
            binding.btnSplitNow.setOnClickListener { onSplitClicked() }
            binding.btnSplitAdd.setOnClickListener { launchChooser() }
        }

        // String.toBoolean gives true only for "true" in any letter case; any other value gives
        // false.
        intent.getStringExtra("trimRequest")?.let { isTrimRequest ->
            AppLogger.debug("TAG INTENT_TRIM_REQUEST:  $isTrimRequest")
            this.isTrimRequest = isTrimRequest.toBoolean()
        }

        // "pickedFile" is read both as a single string and as a string list, so either form from
        // the caller is loaded. Each clip is inserted at the current index, so a list is loaded
        // from its end to keep the picked order.
        intent.getStringExtra("pickedFile")?.let { pickedFile ->
            AppLogger.debug("TAG INTENT_PICKED_FILE: $pickedFile")
            loadPickedFile(Uri.fromFile(File(pickedFile)))
        }

        intent.getStringArrayListExtra("pickedFile")?.let { pickedFilePaths ->
            AppLogger.debug("TAG INTENT_PICKED_FILE: $pickedFilePaths")
            for (pickedFilePath in pickedFilePaths.reversed()) {
                loadPickedFile(Uri.fromFile(File(pickedFilePath)))
            }
        }

        binding.toolbarLayout.btnBack.setOnClickListener {
            updatePlayControl(pause = true)
            showDiscardDialog()
        }
        binding.toolbarLayout.btnSave.setOnClickListener { saveVideo() }

        editorViewModel.isTrimOrCutOpened.observe(this) { }
        // While the half-height panel is shown, save, back and fullscreen are hidden;
        // isFullFragmentVisible does the same for the full-height container.
        editorViewModel.isFragmentVisible.observe(this) { isVisible ->
            AppLogger.debug("TAG,launchTextFragment: $isVisible")
            binding.flFragment.visibility = if (isVisible) View.VISIBLE else View.GONE
            binding.toolbarLayout.btnSave.visibility = if (isVisible) View.GONE else View.VISIBLE
            binding.toolbarLayout.btnBack.visibility = if (isVisible) View.GONE else View.VISIBLE
            binding.clVideo.btnFullScreen.visibility = if (isVisible) View.GONE else View.VISIBLE
        }
        editorViewModel.isFullFragmentVisible.observe(this) { isVisible ->
            AppLogger.debug("TAG,launchTextFragment: $isVisible")
            binding.fullFragment.visibility = if (isVisible) View.VISIBLE else View.GONE
            binding.toolbarLayout.btnSave.visibility = if (isVisible) View.GONE else View.VISIBLE
            binding.toolbarLayout.btnBack.visibility = if (isVisible) View.GONE else View.VISIBLE
            binding.clVideo.btnFullScreen.visibility = if (isVisible) View.GONE else View.VISIBLE
        }

        binding.btnAddVideo.setOnClickListener { launchChooser() }
        binding.btnSplit.setOnClickListener { onSplitClicked() }
        binding.clVideo.btnPlay.setOnClickListener { updatePlayControl(toggle = true) }
        binding.btnDelete.setOnClickListener { onDeleteClicked() }
        binding.btnVolume.setOnClickListener { onVolumeClicked() }
        binding.btnSpeed.setOnClickListener { launchFragment(speedFragment, false) }
        binding.btnTagOptions.setOnClickListener { launchFragment(addStickerFragment, false) }
        binding.btnReorder.setOnClickListener { launchFragment(reorderFragment, true) }
        // Tapping the preview area clears the tag selection and pauses.
        binding.zoomFrameLayout.setOnClickListener {
            clearTagSelect()
            updatePlayControl(pause = true)
        }
        binding.btnCloseCutTrim.setOnClickListener { closeCutTrim() }
        binding.btnAddImage.setOnClickListener { onAddImageClicked() }
        binding.btnAddText.setOnClickListener { onAddTextClicked() }
        binding.btnSelectSticker.setOnClickListener { launchFragment(selectStickerFragment, false) }
        binding.btnAddSticker.setOnClickListener { launchFragment(addStickerFragment, true) }
        binding.btnRotate.setOnClickListener { updateRotate() }
        binding.btnCanvas.setOnClickListener { launchFragment(canvasFragment, false) }
        binding.btnCrop.setOnClickListener { launchFragment(videoCropFragment, true) }
        binding.clVideo.ivWatermark.setOnClickListener { showPremiumDialog(false) }
        binding.clVideo.btnRemove.setOnClickListener { removeVideo() }
        binding.clVideo.btnAdd.setOnClickListener { launchChooser() }
        binding.clVideo.videoGuideline.setGuidelinePercent(.8f)

        halfScreenWidth = ScreenUtils.getScreenWidth(binding.rvFrame.context) / 2
        binding.rvFrame.setPadding(halfScreenWidth, 0, halfScreenWidth, 0)

        // A single tap on the frame strip selects the clip under the playhead. Returning false
        // lets the RecyclerView still handle scrolls and flings.
        binding.rvFrame.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            private val gestureDetector = GestureDetector(
                binding.rvFrame.context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        selectedVideo = safelySelectVideo()
                        return true
                    }
                })

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                return false
            }
        })
        // A scroll change that lands while paused and idle re-seeks the player to the timeline
        // position.
        binding.rvFrame.setOnScrollChangeListener { _, _, _, _, _ ->
            val exoPlayer = exoPlayer
            if (exoPlayer != null && !exoPlayer.isPlaying && binding.rvFrame.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                AppLogger.debug("TAG setOnScrollChangeListener: ${binding.rvFrame.scrollState}")
                syncPlayerWithTimeline()
            }
        }

        // When scrolling comes to rest, the player is synced, any pending start is stopped, and
        // the clip selection is dropped if the playhead left it. During a drag before the end, the
        // timer is stopped and playback paused, so the player does not scroll the timeline while
        // the user moves it.
        binding.rvFrame.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AppLogger.debug("TAG onScrolled: SCROLL_STATE_IDLE ${timeLineValue.time}")
                    syncPlayerWithTimeline()
                    exoPlayer?.playWhenReady = false
                    clearSelectVideoIfNeed()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The dx/dy check ignores layout passes, which RecyclerView reports as scrolls of
                // zero.
                if (timeLineValue.time < timeLineValue.duration && (dx != 0 || dy != 0)) {
                    playbackDisposable?.dispose()
                    exoPlayer?.let {
                        if (it.isPlaying) {
                            updatePlayControl(pause = true)
                        }
                        syncPlayerWithTimeline()
                        updateDurationText()
                    }
                }
            }
        })

        // A tap on overlapping tags passes the whole group with its x; a tap on a single tag
        // selects it.
        binding.tagView.setOnItemClickListener(object : TagLineView.OnItemClickListener {
            override fun onGroupClick(groupData: List<TagItem>, x: Float) {
                selectTag(groupData, x)
            }

            override fun onItemClick(data: TagItem) {
                selectTagItem(data, false)
            }
        })

        bindVideoData()
        initFullScreenButton()
    }

    /**
     * If the active tag is in the tapped group, a popup lists the group with the active tag moved
     * to the front: [A, B, C] with B active becomes [B, A, C]. Otherwise the group's first tag is
     * selected directly. Picking from the popup selects and raises that tag.
     */
    private fun selectTag(groupData: List<TagItem>, x: Float) {
        val activeItem = binding.tagView.activeItem
        if (activeItem != null && groupData.indexOf(activeItem) >= 0) {
            val popup = tagPopup ?: TagPopupWindow(binding.zoomFrameLayout.context).also {
                tagPopup = it
                it.setOnItemClickListener { item -> selectTagItem(item, true) }
            }
            val currentItem = binding.tagView.activeItem
            val items = popup.items
            items.clear()
            items.addAll(groupData)
            if (currentItem != null && items.isNotEmpty() && currentItem != items[0]) {
                items.remove(currentItem)
                items.add(0, currentItem)
            }
            popup.adapter.setSelectedItem(currentItem)
            popup.adapter.notifyDataSetChanged()
            val location = IntArray(2)
            binding.tagView.getLocationInWindow(location)
            // Distance from the screen bottom to tagView's top, so a BOTTOM-gravity popup sits
            // just above the tag row. A 2400 px screen with the tag row's top at 1800 gives y =
            // 600.
            val y = realScreenHeight - location[1]
            popup.showAtLocation(binding.tagView, Gravity.START or Gravity.BOTTOM, 0, y)
            // The update runs after layout and moves the popup horizontally to the tapped x.
            popup.contentLayout.post { popup.update(x.toInt(), y, -1, -1) }
        } else {
            selectTagItem(groupData[0], false)
        }
    }

    /**
     * When bringToTop is true the tag is brought to the top of its stack; otherwise the view is only
     * redrawn.
     */
    fun selectTagItem(item: TagItem, bringToTop: Boolean) {
        selectedVideo = null
        binding.rvFrame.setHasBorder(false)
        binding.tagView.activeItem = item
        binding.selectAreaView.startTime = item.startTime
        binding.selectAreaView.endTime = item.endTime
        binding.selectAreaView.visibility = View.VISIBLE
        binding.selectAreaView.setOnChangeListener(tagSelectAreaChangeListener)
        binding.selectAreaView.invalidate()
        if (bringToTop) binding.tagView.bringTagToTop(item)
        else binding.tagView.invalidate()
        binding.btnTagOptions.visibility = View.VISIBLE
        tagSelectAreaChangeListener.updateTimeSetData(item)
    }

    private fun clearTagSelect() {
        binding.selectAreaView.visibility = View.GONE
        binding.rvFrame.setHasBorder(true)
        binding.tagView.activeItem = null
    }

    /**
     * The selection survives while the playhead is inside its area or a handle is being dragged.
     */
    private fun clearSelectVideoIfNeed() {
        if (selectedVideo != null && !binding.selectAreaView.timeInArea() && !selectAreaActive) {
            selectedVideo = null
        }
    }

    /**
     * Maps the timeline playhead back to a player position. The clip is found by adding durations
     * until the running total reaches time; a time exactly on a boundary belongs to the earlier
     * clip. The rest is multiplied by that clip's speed to get source ms: durations 4000 and 6000
     * with time 5500 and speed 2 give index 1, remain 1500 and a seek to 3000 in item 1. At or
     * past the end, or while playing, no seek happens.
     */
    private fun syncPlayerWithTimeline() {
        if (timeLineValue.time >= timeLineValue.duration) return
        val exoPlayer = exoPlayer ?: return
        var offset: Long = 0
        var i = 0
        for (clip in videos) {
            offset += clip.durationMs
            if (timeLineValue.time <= offset) {
                currentVideoIndex = i
                break
            }
            i++
        }
        if (currentVideoIndex < exoPlayer.mediaItemCount && !exoPlayer.isPlaying) {
            updateDurationText()
            // The offset is taken for the chosen clip, so the seek lands inside it.
            val remain: Long = timeLineValue.time - getStartOffsetOfVideo(
                currentVideoIndex
            )
            exoPlayer.seekTo(currentVideoIndex, (safelySelectVideo().speed * remain).toLong())
        }
    }

    /**
     * Timeline ms at which a clip starts: the sum of durationMs of the clips before it. With
     * [4000, 6000, 2000], index 2 gives 10000, index 0 gives 0, and an index past the end gives
     * the whole total.
     */
    fun getStartOffsetOfVideo(videoIndex: Int): Long {
        var offset: Long = 0
        for ((currentVideoIndex, clip) in videos.withIndex()) {
            if (currentVideoIndex >= videoIndex) break
            offset += clip.durationMs
        }
        return offset
    }

    /**
     * Returns videos[currentVideoIndex]. When the index is out of range, it is reset to the
     * player's current item, or to the last clip when there is no player, and the lookup is
     * retried, so callers need a non-empty list.
     */
    private fun safelySelectVideo(): VideoClip {
        return try {
            videos[currentVideoIndex]
        } catch (ex: Exception) {
            AppLogger.debug("TAG ${ex.message}: getSelectedVideo")
            currentVideoIndex =
                exoPlayer?.currentMediaItemIndex ?: (videos.size - 1)
            videos[currentVideoIndex]
        }
    }

    /**
     * Removes the selected clip object from videos and the player's current item from the
     * playlist, then refreshes the timeline and clears the selection.
     */
    private fun removeSelectedVideo() {
        AppLogger.debug("TAG removeSelectedVideo: $isSplitMode $selectedVideo")
        val clip = selectedVideo
        if (clip != null) {
            exoPlayer?.let { it.removeMediaItem(it.currentMediaItemIndex) }
            videos.remove(clip)
            updateVideos()
            selectedVideo = null
        }
    }

    /**
     * Deletes a clip only when at least two exist. An index equal to the list size, as left by a
     * removal at the end, is first replaced by the player's index. A selected clip is removed;
     * otherwise the player's current item is removed from both lists at the same index.
     */
    fun removeVideo() {
        AppLogger.info("TAG removeVideo ${videos.size}")
        if (videos.size == currentVideoIndex) {
            currentVideoIndex = exoPlayer?.currentMediaItemIndex ?: 0
        }
        if (videos.isEmpty()) Toast.makeText(this, "No video added.", Toast.LENGTH_SHORT).show()
        else if (videos.size == 1) Toast.makeText(
            this, "Last video cannot be deleted", Toast.LENGTH_SHORT
        ).show()
        else {
            if (selectedVideo != null) {
                removeSelectedVideo()
                return
            }
            exoPlayer?.apply {
                videos.removeAt(currentMediaItemIndex)
                removeMediaItem(currentMediaItemIndex)
                updateVideos()
            }
        }
    }

    /**
     * Fills the time labels once a player is built. In cut and trim, the timeline gets the clip's
     * file and this activity as callback, and start, end and total show 0, the duration and the
     * duration. Merge and split show the running playhead text. Other modes show 00:00 against the
     * clip length and put the right handle at the clip's end.
     */
    fun setupDurations() {
        if (isCutOrTrim) {
            binding.cutTrimTimeline.setVideoUri(Uri.parse(videos[cutOrTrimVideoIndex].originalFilePath))
            binding.cutTrimTimeline.setCallback(this)
            setTimeText(
                binding.cutTrimEnd, R.string.ct_end_time,
                MediaPickerLauncher.toPreciseReadableTimeMMSS(videos[cutOrTrimVideoIndex].durationMs)
            )
            setTimeText(
                binding.cutTrimStart, R.string.ct_start_time,
                MediaPickerLauncher.toPreciseReadableTimeMMSS(0L)
            )
            setTimeText(
                binding.cutTrimTotal, R.string.ct_total_time,
                MediaPickerLauncher.toPreciseReadableTimeMMSS(videos[cutOrTrimVideoIndex].durationMs)
            )
        }
        if (isMergeMode || isSplitMode) {
            updateDurationText()
        } else {
            binding.clVideo.tvDuration.text = getString(
                R.string.video_duration,
                "00:00/" + MediaPickerLauncher.toPreciseReadableTimeMMSS(
                    videos[cutOrTrimVideoIndex].durationMs
                )
            )
            binding.cutTrimTimeline.rightPosition = videos[cutOrTrimVideoIndex].durationMs
        }
        exoPlayer?.seekTo(500L)
    }

    fun setTimeText(view: TextView, res: Int, timeText: String) {
        view.text = getString(res, timeText)
    }

    /**
     * Rotates the preview in 90-degree steps: 0 to 90 to 180 to 270 and back to 0; any other angle
     * is left as it is. The angle is stored on the clip, so applyVideoSettings and the editor
     * export's transpose filters use it.
     */
    fun updateRotate() {
        with(binding) {
            clVideo.playerView.apply {
                if (rotation == 0f) rotation = 90f
                else if (rotation == 90f) rotation = 180f
                else if (rotation == 180f) rotation = 270f
                else if (rotation == 270f) rotation = 0f
                AppLogger.debug("TAG updateRotate: $rotation")
                safelySelectVideo().rotation = rotation
            }
        }
    }

    /**
     * Leaves cut/trim for the editor: the cut/trim flags are cleared, editor mode is set, and
     * initTrimCutTimeline swaps the panels back.
     */
    private fun closeCutTrim() {
        updatePlayControl(pause = true)
        isCutMode = false
        isCutOrTrim = false
        isTrimMode = false
        isEditorMode = true
        useExternalCache = false
        initTrimCutTimeline()
    }

    /**
     * Shows the editor tools and save button only in editor mode. In cut or trim it sets the
     * timeline's mode, hides crop and canvas unless the session came from the editor, swaps the
     * zoomable timeline for the cut/trim panel and starts the progress loop. Otherwise it restores
     * the timeline and cancels the cut/trim timeline's coTask.
     */
    fun initTrimCutTimeline() {
        if (isEditorMode) {
            binding.llEditorTools.visibility = View.VISIBLE
            binding.toolbarLayout.btnSave.visibility = View.VISIBLE
        } else {
            binding.llEditorTools.visibility = View.GONE
            binding.toolbarLayout.btnSave.visibility = View.GONE
        }
        if (isCutOrTrim) {
            if (isTrimMode) {
                binding.cutTrimTimeline.mode = CutTrimTimelineView.Mode.TRIM
            } else if (isCutMode) {
                binding.cutTrimTimeline.mode = CutTrimTimelineView.Mode.CUT
            } else if (isSplitMode) {
                binding.cutTrimTimeline.mode = CutTrimTimelineView.Mode.SPLIT
            }
            if (!useExternalCache) {
                binding.btnCrop.visibility = View.GONE
                binding.btnCanvas.visibility = View.GONE
            }
            binding.zoomFrameLayout.visibility = View.GONE
            binding.clCutTrim.visibility = View.VISIBLE
            editorViewModel.isTrimOrCutOpened.postValue(true)
            binding.llCutTrimTime.visibility = if (isSplitMode) View.GONE else View.VISIBLE
            initCutTrimProgress()
        } else {
            binding.zoomFrameLayout.visibility = View.VISIBLE
            binding.clCutTrim.visibility = View.GONE
            editorViewModel.isTrimOrCutOpened.postValue(false)
            binding.cutTrimTimeline.coTask?.cancel()
        }
    }

    /**
     * Runs on the main looper and repeats every 16 ms while the player plays; startOrStopCallbacks
     * restarts it on play. In trim mode a position outside the handles goes back to the left
     * handle and pauses: with handles 1000 and 4000, position 4010 goes to 1000. In cut mode a
     * position inside the removed range skips to its end: with handles 2000 and 5000, position
     * 2100 jumps to 5000. The bar gets position / duration, so 2500 of 10000 gives 0.25.
     */
    private fun initCutTrimProgress() {
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val exoPlayer = exoPlayer ?: return
                try {
                    val position = exoPlayer.currentPosition
                    val progress = binding.cutTrimTimeline
                    val timeProgress =
                        position.toFloat() / exoPlayer.duration
                    if (progress.mode == CutTrimTimelineView.Mode.TRIM
                        && progress.leftPosition != position
                        && (position <= progress.leftPosition || position >= progress.rightPosition)
                    ) {
                        exoPlayer.seekTo(progress.leftPosition)
                        exoPlayer.pause()
                    } else if (binding.cutTrimTimeline.mode == CutTrimTimelineView.Mode.CUT
                        && position > progress.leftPosition && position < progress.rightPosition
                    ) {
                        exoPlayer.seekTo(progress.rightPosition)
                    }
                    updateDurationText()
                    progress.setCurrentProgressValue(timeProgress)
                } catch (e: Exception) {
                    AppLogger.debug("TAG ${e.message}: initCurTrimProgress")
                }
                if (exoPlayer.isPlaying) {
                    mHandler.sendEmptyMessageDelayed(0, 16)
                }
            }
        }
        mHandler.sendEmptyMessage(0)
    }

    /**
     * Refresh after dragging a clip's select area; useCache true keeps the current zoom.
     */
    private fun updateVideoClip() {
        refreshTimeline(true)
        binding.rvFrame.rebindFrameInfo()
        binding.timelineOverlay.invalidate()
        binding.selectAreaView.invalidate()
    }

    /**
     * Refresh after videos changed in length or order: the frames are rebound and the zoom is
     * recomputed.
     */
    fun updateVideos() {
        binding.rvFrame.rebindFrameInfo()
        refreshTimeline(false)
    }

    /**
     * Recomputes duration from the clips and clamps the playhead into it: if removing clips drops
     * the total from 9000 to 6000, a playhead at 7000 moves to 6000. Without useCache and with a
     * non-zero length, the first fill (duration was 0) resets the scale and later fills fit the
     * whole timeline to the screen. Both changes are then dispatched to the zoom layout.
     */
    fun refreshTimeline(useCache: Boolean) {
        val timeLine = timeLineValue
        val truncate = timeLine.duration == 0L
        timeLine.duration = getTotalDurationMs()
        if (timeLine.time > timeLine.duration) {
            timeLine.updateTime(timeLine.duration)
        }
        if (!useCache && timeLine.duration != 0L) {
            if (truncate) timeLine.resetScale(false)
            else timeLine.fitScaleForScreen()
            binding.zoomFrameLayout.dispatchTimeLineValue()
            binding.zoomFrameLayout.dispatchScaleChange()
        }
    }

    /**
     * Zooming is only enabled in editor mode.
     */
    private fun bindVideoData() {
        AppLogger.debug("TAG bindVideoData: ${videos.size}")
        binding.zoomFrameLayout.setScaleEnable(isEditorMode)
        binding.rvFrame.setVideoData(videos)
        binding.zoomFrameLayout.setTimeLineValue(timeLineValue)
        binding.zoomFrameLayout.dispatchTimeLineValue()
        binding.zoomFrameLayout.dispatchScaleChange()
    }

    /**
     * Emits every 20 ms on the computation scheduler and switches to the main thread before
     * reading the position, because ExoPlayer must be used from its application thread.
     */
    private fun getTimerObservable(): Observable<Long> {
        return Observable.interval(20L, 20L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                exoPlayer?.currentPosition ?: binding.clVideo.videoView.currentPosition.toLong()
            }
    }

    private fun getTotalDurationMs(): Long {
        var duration: Long = 0
        for (clip in videos) {
            AppLogger.debug("TAG : ${clip.originalDurationMs} ${clip.durationMs}")
            duration += clip.durationMs
        }
        return duration
    }

    /**
     * Cut and trim show the cut/trim timeline's progress against the clip's original length; other
     * modes show the playhead against the timeline total. The text change is posted to the UI
     * thread, so the method can be called from any thread.
     */
    fun updateDurationText() {
        runOnUiThread {
            binding.clVideo.tvDuration.text = getString(
                R.string.video_duration, exoPlayer?.let {
                    FileHelper.getPlaybackTimeText(
                        it,
                        if (isCutOrTrim) binding.cutTrimTimeline.progress else timeLineValue.time,
                        if (isCutOrTrim) videos[cutOrTrimVideoIndex].originalDurationMs else timeLineValue.duration
                    )
                })
        }
    }

    /**
     * Called from FfmpegHelper progress callbacks; the text change is posted to the UI thread.
     */
    fun updateExportProgress(progress: Int) {
        runOnUiThread {
            layoutMergingBinding?.tvProgress?.text = "$progress %"
        }
    }

    /**
     * Handles a handle drag: seeks and pauses at the handle, stores it as the clip's cutStartAtMs
     * or cutEndAtMs, and updates the label. Moving the left handle in cut mode rewinds to 0. In
     * trim mode the limit flag is set when total / 1000 <= 1, so 1999 ms sets it and 2000 ms does
     * not, and the player returns to the left handle. Errors are logged and the rest of the update
     * is skipped.
     */
    fun updateCutOrTrimProgress(view: TextView, value: Float, position: Long, isLeft: Boolean) {
        try {
            val exoPlayer = exoPlayer ?: return
            AppLogger.debug(
                "TAG, onLeftProgress: $value ${
                    MediaPickerLauncher.toPreciseReadableCompleteTime(position)
                } ${MediaPickerLauncher.toPreciseReadableCompleteTime(exoPlayer.duration)}"
            )
            exoPlayer.seekTo(position)
            exoPlayer.pause()
            if (isLeft) {
                safelySelectVideo().cutStartAtMs = position
                setTimeText(
                    view, R.string.ct_start_time,
                    MediaPickerLauncher.toPreciseReadableTimeMMSS(position)
                )
            } else {
                safelySelectVideo().cutEndAtMs = position
                setTimeText(
                    view, R.string.ct_end_time,
                    MediaPickerLauncher.toPreciseReadableTimeMMSS(position)
                )
            }
            val progress = binding.cutTrimTimeline
            if (isCutMode && isLeft) {
                exoPlayer.seekTo(0L)
                binding.cutTrimTimeline.setCurrentProgressValue(0f)
            }
            total =
                if (isCutMode) videos[cutOrTrimVideoIndex].durationMs - progress.rightPosition + progress.leftPosition
                else progress.rightPosition - progress.leftPosition
            if (isTrimMode) {
                progress.setTrimLimitReached((total / 1000).toInt() <= 1)
                progress.setCurrentProgressValue(progress.relativePos(progress.leftPosition))
                exoPlayer.seekTo(progress.leftPosition)
            }
            AppLogger.debug("TAG updateCutOrTrimProgress: $total")
            setTimeText(
                binding.cutTrimTotal, R.string.ct_total_time,
                MediaPickerLauncher.toPreciseReadableTimeMMSS(total)
            )
        } catch (ex: Exception) {
            AppLogger.debug("TAG onLeftProgress: ", ex)
        }
    }

    /**
     * Converts a player position into the timeline: source ms divided by the clip's speed, plus
     * the item's start offset. If item 1 starts at 4000 and plays at speed 2, position 3000 gives
     * 1500, so the timeline scrolls to 5500; syncPlayerWithTimeline does the reverse.
     */
    private fun updateTimelineProgress(timeMs: Long) {
        exoPlayer?.let {
            val specificVideoTime = (timeMs / safelySelectVideo().speed).toLong()
            binding.zoomFrameLayout.scrollToTime(getStartOffsetOfVideo(it.currentMediaItemIndex) + specificVideoTime)
        }
        updateDurationText()
    }

    /**
     * Reacts to play and pause. A position at or past the item's end is first rewound to 0.
     * Playing starts the Handler loop in cut/trim or the Rx timer elsewhere; stopping removes all
     * Handler messages or disposes the timer. In cut/trim, mHandler must already exist, and
     * initTrimCutTimeline creates it.
     */
    private fun startOrStopCallbacks() {
        editorViewModel.playerStateChanged.postValue(true)
        AppLogger.debug("TAG startOrStopCallbacks: $isCutOrTrim")
        val exoPlayer = exoPlayer ?: return
        if (exoPlayer.currentPosition >= exoPlayer.duration) {
            exoPlayer.seekTo(0L)
        }
        if (exoPlayer.isPlaying) {
            if (isCutOrTrim) {
                mHandler.sendEmptyMessageDelayed(0, 10L)
            } else {
                observePlayback()
            }
        } else {
            if (isCutOrTrim) {
                mHandler.removeCallbacksAndMessages(null)
            } else {
                playbackDisposable?.dispose()
            }
        }
    }

    private fun observePlayback() {
        playbackDisposable?.dispose()
        playbackDisposable = getTimerObservable()
            .subscribe { updateTimelineProgress(it) }
    }

    private fun initFullScreenButton() {
        binding.clVideo.btnFullScreen.setOnClickListener { onFullScreenClicked() }
    }

    private fun initMediaPlayer() {
        mediaPlayer?.reset()
        mediaPlayer = MediaPlayer()
        binding.clVideo.surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                AppLogger.info("TAG surfaceChanged: $width $height $format")
                mediaPlayer?.setDisplay(holder)
                this@EditorActivity.surfaceHolder = holder
                if (timeLineValue.time < timeLineValue.duration) {
                    updatePlayControl(toggle = true)
                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer?.setDataSource(safelySelectVideo().originalFilePath)
                if (surfaceHolder != null) {
                    AppLogger.info("TAG surfaceCreated: ${mediaPlayer!!.videoWidth} ${mediaPlayer!!.videoHeight}")
                    mediaPlayer?.setDisplay(surfaceHolder)
                }
                mediaPlayer?.prepare()
                mediaPlayer?.setOnPreparedListener { it.start() }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        mediaPlayer?.setOnSeekCompleteListener { updateDurationText() }
        mediaPlayer?.setOnCompletionListener { onMediaCompletion() }
        binding.clVideo.playerView.visibility = View.GONE
    }

    private fun onMediaCompletion() {
        if (skipNextCompletion) {
            skipNextCompletion = false
            return
        }
        val mediaPlayer = mediaPlayer ?: return
        AppLogger.info("TAG setOnCompletionListener: $currentVideoIndex ${mediaPlayer.currentPosition} ${mediaPlayer.duration} ${safelySelectVideo().originalDurationMs}")
        if (isPlayOnCompletion) {
            currentVideoIndex++
            if (timeLineValue.time >= timeLineValue.duration || currentVideoIndex >= videos.size) {
                currentVideoIndex = 0
                updatePlayControl(reset = true)
            }
            with(mediaPlayer) {
                reset()
                setDataSource(safelySelectVideo().originalFilePath)
                prepare()
            }
            isPlayOnCompletion = true
        }
    }

    private fun initVideoView() {
        val videoView = binding.clVideo.videoView
        videoView.apply {
            setVideoPath(safelySelectVideo().originalFilePath)
            setOnCompletionListener {
                videoView.seekTo(0)
                updateDurationText()
            }
            setOnPreparedListener { mediaPlayer: MediaPlayer ->
                AppLogger.info("TAG setOnPreparedListener: ")
                mediaPlayer.setVolume(0f, 0f)
            }
            visibility = View.VISIBLE
        }
        binding.clVideo.playerView.visibility = View.GONE
    }

    private fun initGlPlayer() {
        with(binding.clVideo.glPlayerView) {
            setDataSource(safelySelectVideo().originalFilePath)
            setProgressListener { progressMs: Long ->
                AppLogger.info("TAG initGlPlayer: $progressMs")
                binding.zoomFrameLayout.scrollToTime(progressMs)
                if (timeLineValue.time >= timeLineValue.duration) {
                    skipNextCompletion = true
                }
            }
        }
        binding.clVideo.playerView.visibility = View.GONE
    }

    /**
     * Builds a fresh player holding every clip, each clipped to startAtMs..endAtMs, prepared but
     * paused, with this activity as listener and the TextureView as surface. loadVideoFile calls
     * it when the first clip arrives; later clips are added to this player's playlist. Opening in
     * editor mode clears the split flag before setupDurations reads the modes.
     */
    fun initExoPlayer() {
        val mediaItems = videos.map { clip ->
            MediaItem.fromUri(clip.originalFilePath).buildUpon()
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.startAtMs)
                        .setEndPositionMs(clip.endAtMs)
                        .build()
                )
                .build()
        }.toMutableList()
        val player = ExoPlayer.Builder(this).build()
        player.apply {
            setMediaItems(mediaItems)
            prepare()
            playWhenReady = false
            addListener(this@EditorActivity)
            setVideoTextureView(binding.clVideo.textureView)
        }
        exoPlayer = player
        binding.clVideo.playerView.setAspectRatioListener { _, _, _ -> }
        binding.clVideo.playerView.setPlayer(exoPlayer)
        if (isEditorMode) {
            isSplitMode = false
        }
        setupDurations()
    }

    /**
     * Pushes the current clip's volume, speed and rotation into the player and preview, and
     * mirrors volume and speed into AdConfig and the view model. scaleFactor keeps a speed below
     * 1, maps exactly 2 to 0.1, and gives 2 - speed otherwise: 0.5 gives 0.5, 1 gives 1 and 1.5
     * gives 0.5. It does nothing with no clips, no player or an index equal to the list size.
     */
    private fun applyVideoSettings() {
        if (videos.isNotEmpty() && currentVideoIndex != videos.size && exoPlayer != null) {
            val selectedVideo = safelySelectVideo()
            AppLogger.debug("TAG onTracksChanged: ${selectedVideo.rotation}")
            exoPlayer?.volume = selectedVideo.volume
            exoPlayer?.setPlaybackSpeed(selectedVideo.speed)
            binding.clVideo.playerView.rotation = selectedVideo.rotation
            AdConfig.currentVolume = selectedVideo.volume
            AdConfig.currentSpeed = selectedVideo.speed
            editorViewModel.selectedVideoVolume.postValue(selectedVideo.volume)
            editorViewModel.selectedVideoSpeed.postValue(selectedVideo.speed)
            selectedVideo.scaleFactor = if (selectedVideo.speed < 1f) {
                selectedVideo.speed
            } else if (selectedVideo.speed == 2f) 0.1f else 2f - selectedVideo.speed
        }
    }

    /**
     * Opens a panel: the index is pulled back into range, the clip's volume and path are stored in
     * AdConfig, and the view model shows the full or half container. The fragment is added to that
     * container the first time and only shown afterwards.
     */
    fun launchFragment(fragment: Fragment, isFull: Boolean) {
        AppLogger.debug("TAG launchFragment: ${safelySelectVideo().volume}")
        if (currentVideoIndex >= videos.size) {
            currentVideoIndex = exoPlayer?.currentMediaItemIndex ?: 0
        }
        AdConfig.currentVolume = safelySelectVideo().volume
        AdConfig.setLastPath(safelySelectVideo().originalFilePath)
        val visibility = if (isFull) editorViewModel.isFullFragmentVisible else editorViewModel.isFragmentVisible
        visibility.postValue(true)
        val transaction = if (fragment.isAdded) {
            supportFragmentManager.beginTransaction().show(fragment)
        } else {
            supportFragmentManager.beginTransaction()
                .add(if (isFull) R.id.fullFragment else R.id.flFragment, fragment)
                .show(fragment)
        }
        transaction.commit()
    }

    /**
     * Shows either the export offer (isExport) or the watermark offer, at 90% of the visible
     * window width: 972 px on a 1080 px frame. Continue dismisses and starts the export, the
     * watch-ad button turns the watermark off at once, and the premium buttons only dismiss.
     */
    fun showPremiumDialog(isExport: Boolean) {
        updatePlayControl(pause = true)
        val dialog = Dialog(this, R.style.Theme_Dialog)
        var watermarkBinding: RemoveWatermarkDialogBinding? = null
        val exportBinding: ExportPremiumDialogBinding?
        if (!isExport) {
            watermarkBinding = RemoveWatermarkDialogBinding.inflate(layoutInflater)
            exportBinding = null
        } else {
            exportBinding = ExportPremiumDialogBinding.inflate(layoutInflater)
        }

        val metrics = Rect()
        window.decorView.getWindowVisibleDisplayFrame(metrics)
        (watermarkBinding?.root ?: exportBinding!!.root).minimumWidth = (metrics.width() * 0.9f).toInt()

        watermarkBinding?.let { dialog.setContentView(it.root) }
        exportBinding?.let { dialog.setContentView(it.root) }
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg_rounded_corners)
        exportBinding?.apply {
            btnClose.setOnClickListener { dialog.dismiss() }
            btnPremium.setOnClickListener { dialog.dismiss() }
            btnContinue.setOnClickListener { dismissAndExport(dialog) }
        }
        watermarkBinding?.apply {
            btnClose.setOnClickListener { dialog.dismiss() }
            btnWatchAd.setOnClickListener {
                dialog.dismiss()
                watermark = false
                binding.clVideo.ivWatermark.visibility = View.GONE
            }
            btnPremium.setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    private fun dismissAndExport(dialog: Dialog) {
        dialog.dismiss()
        startExport()
    }

    private fun showDiscardDialog() {
        FileHelper.showDiscardDialog(this, { }) {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Routes the save button by mode; each branch either shows a message and stops or starts work
     * that finishes later, so onSaved runs before any output exists. Editor saves go through the
     * premium dialog unless purchased. Merge needs two or more clips and asks for a name. Trim
     * needs at least 1000 ms between the handles, cut needs at least one whole second left, and
     * split needs a split first.
     */
    fun saveVideo(onSaved: (() -> Unit)? = null) {
        if (videos.isEmpty()) {
            Toast.makeText(this, "TimeLine is Empty Please add some files", Toast.LENGTH_SHORT).show()
            return
        }
        if (isEditorMode) {
            if (!sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
                showPremiumDialog(true)
            } else {
                startExport()
            }
        } else if (isMergeMode) {
            if (videos.size == 1) {
                Toast.makeText(this, "Cannot Merge Single Video File", Toast.LENGTH_SHORT).show()
                return
            }
            displaySaveDialog()
        } else if (!isSplitMode) {
            if (isTrimMode) {
                val cutEndAtMs = safelySelectVideo().cutEndAtMs
                val cutStartAtMs = safelySelectVideo().cutStartAtMs
                AppLogger.debug("TAG,initViews: $cutEndAtMs $cutStartAtMs ${safelySelectVideo().cutEndAtMs - safelySelectVideo().cutStartAtMs}")
                // From an editor session the trim edits the playlist in place; otherwise FFmpeg
                // writes a file.
                if (binding.cutTrimTimeline.rightPosition - binding.cutTrimTimeline.leftPosition >= 1000L) {
                    FileHelper.runWithInterstitial(this) {
                        if (useExternalCache) doSmoothTrim() else trimVideo(false)
                    }
                } else {
                    Toast.makeText(this, "Video is too Short to Trim!", Toast.LENGTH_SHORT).show()
                }
            } else if (isCutMode) {
                val timeline = binding.cutTrimTimeline
                val clip = videos[cutOrTrimVideoIndex]
                AppLogger.debug("TAG,initViews: ${timeline.leftPosition} ${clip.cutStartAtMs / 1000} ${clip.cutEndAtMs / 1000} ${timeline.rightPosition}")
                // Kept length is original - right + left, in whole seconds: a 10000 ms clip with
                // handles at 3000 and 9500 keeps 3500 and passes.
                if ((clip.originalDurationMs - timeline.rightPosition + timeline.leftPosition) / 1000 >= 1L) {
                    // A cut that starts in the first second, or whose right handle is in the
                    // clip's last second, removes only one end, so one trimVideo(true) keeps the
                    // other end. A cut from the middle needs two parts (cutVideo) or a smooth cut.
                    val action: () -> Unit = if (clip.cutStartAtMs < 1000L) {
                        { trimVideo(true) }
                    } else if (binding.cutTrimTimeline.rightPosition / 1000 == clip.originalDurationMs / 1000) {
                        { trimVideo(true) }
                    } else {
                        { if (useExternalCache) doSmoothCut() else cutVideo() }
                    }
                    FileHelper.runWithInterstitial(this, action)
                } else {
                    Toast.makeText(this, "Video is too Short to Cut!", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            if (!hasSplit) {
                Toast.makeText(this, "Split at least once to save", Toast.LENGTH_SHORT).show()
                return
            }
            // Split export: progress uses the sum of clip durations, and each clip becomes its own
            // file, starting with clip 0.
            totalExportTime = 0L
            videoCount = 0
            for (clip in videos) {
                totalExportTime += clip.durationMs
                AppLogger.debug("TAG split: $totalExportTime")
            }
            isProcessCanceled = false
            showMergingDialog(null, videos[0].originalFilePath, "")
            exportSplitVideos()
        }
        onSaved?.invoke()
    }

    /**
     * Starts the editor export: cancels running FFmpegKit sessions, resets the counters, clears
     * newVideos and renders clip 0; the chain continues by itself. Clips of 3000 and 5000 ms with
     * a timeline of 8000 give totalExportTime 16000.
     */
    fun startExport() {
        isProcessCanceled = false
        FFmpegKit.listSessions().forEach {
            it.cancel()
        }
        totalExportTime = 0
        for (clip in videos) {
            totalExportTime += clip.durationMs
        }
        totalExportTime += timeLineValue.duration
        videoCount = 0
        newVideos.clear()
        applyEditorConfToVideo()
    }

    /**
     * Processes clip videoCount, then calls itself for the next clip from the completion callback,
     * so the clips run one after another. After the last clip, newVideos is merged at 1080 with
     * isEditorExport set. The dialog opens only while processingDialog is null, and a cancel stops
     * the chain at its next step.
     */
    private fun applyEditorConfToVideo() {
        if (processingDialog == null && !isProcessCanceled) runOnUiThread {
            showMergingDialog(null, videos[videoCount].originalFilePath, "")
        }
        if (isProcessCanceled) {
            return
        }
        val clip = videos[videoCount]
        val fileName = "BrineBex_${UUID.randomUUID()}.mp4"
        val outputPath = "${externalCacheDir?.path}/${fileName}"

        if (clip.speed == 1.0f && clip.volume == 1.0f && clip.rotation == 0.0f && !clip.isTrimmed) {
            // Clips without speed, volume, rotation or trim changes are merged as they are.
            newVideos.add(videos[videoCount])
            videoCount++
            if (videoCount >= videos.size) {
                videoCount = 0
                mergeVideos("1080", fileName, true)
            } else {
                applyEditorConfToVideo()
            }
        } else {
            AppLogger.debug("TAG ${timeLineValue.duration}: ")
            // Each transpose=1 turns the picture 90 degrees clockwise, so 180 and 270 repeat it
            // two and three times; 0 and any other angle add nothing.
            var rotate = ""
            when (clip.rotation) {
                90.0f -> rotate = "transpose=1,"
                180.0f -> rotate = "transpose=1,transpose=1,"
                270.0f -> rotate = "transpose=1,transpose=1,transpose=1,"
            }
            var seconds = ""
            // -ss and -to after -i cut the output to the clip's startAtMs..endAtMs.
            if (clip.isTrimmed) {
                val from = MediaPickerLauncher.toPreciseReadableCompleteTime(clip.startAtMs)
                val to = MediaPickerLauncher.toPreciseReadableCompleteTime(clip.endAtMs)
                seconds = " -ss $from -to $to "
            }
            // Speed goes to video as setpts=(1/speed)*PTS and to audio as atempo, held at 0.5 for
            // speeds under 0.5 because that filter does not go lower. Speed 2 gives setpts=0.5*PTS
            // and atempo=2.0; speed 0.25 gives 4.0*PTS and atempo=0.5.
            val command =
                "-i \"${clip.originalFilePath}\" $seconds -vf \"$rotate" +
                        " setpts=${(1 / clip.speed)}*PTS\" -af \"volume=${clip.volume}," +
                        "atempo=${
                            if (clip.speed < 0.5) 0.5
                            else clip.speed
                        }\" \"$outputPath\""
            FfmpegHelper.run(
                command, { updateFfmpegTime(it, timeLineValue.duration) },
                { updateExportProgress((it.time / timeLineValue.duration * 100).toInt()) }
            ) {
                // newVideos gets a copy of the clip that points at the rendered file, so the clip in
                // videos keeps its source for a later export.
                newVideos.add(videos[videoCount].copy(originalFilePath = outputPath))
                videoCount++
                if (videoCount >= videos.size) {
                    videoCount = 0
                    mergeVideos("1080", fileName, true)
                } else {
                    applyEditorConfToVideo()
                }
            }
        }
    }

    /**
     * Exports clip videoCount to its own file in the Split directory. -ss and -to before -i seek
     * the input to the clip's range, and the video is re-encoded to H.264 yuv420p, with the
     * watermark overlaid when enabled. The next clip is started from this clip's completion
     * callback before the current result is reported.
     */
    private fun exportSplitVideos() {
        if (isProcessCanceled) return
        val clip = videos[videoCount]
        val dir = FileHelper.getOutputDirectory("Split", this, false)
        val outputPath = "$dir/BrineBex_${UUID.randomUUID()}.mp4"
        val watermarkCommand = if (!watermark) "" else
            "-i \"${AdConfig.getWaterMarkImagePath()}\" -filter_complex \"" +
                    AdConfig.getWatermarkFilter("1", "0", !videos[videoCount].isPortrait, true) + "\""
        val start = MediaPickerLauncher.toPreciseReadableCompleteTime(clip.startAtMs)
        val end = MediaPickerLauncher.toPreciseReadableCompleteTime(clip.endAtMs)
        val command =
            "-ss $start -to $end -i \"${clip.originalFilePath}\"  $watermarkCommand -c:v libx264 -pix_fmt yuv420p \"$outputPath\""
        AppLogger.debug("TAG $command: ${AdConfig.getWaterMarkImagePath()}")
        FfmpegHelper.run(
            command, { updateFfmpegTime(it, totalExportTime) },
            { updateExportProgress((it.time / totalExportTime * 100).toInt()) }
        ) { success: Boolean ->
            videoCount++
            newVideos.clear()
            if (videoCount < videos.size) {
                exportSplitVideos()
            }
            AppLogger.debug("TAG Split Saving: Success -> $success")
            // Only the last clip dismisses the dialogs. A failed clip is reported, and the
            // remaining clips still run.
            onStopFfmpegCommand(
                outputPath, "BrineBex_${UUID.randomUUID()}.mp4", success, isProcessCanceled,
                videoCount == videos.size
            )
        }
    }

    /**
     * Cuts by stream copy: the head [0, left] and tail [right, end] are copied into two part files
     * and then joined. With the watermark they are joined by a concat filter that re-encodes with
     * the overlay; without it, by the concat list command. A 10000 ms clip with handles at 3000
     * and 7000 gives a 3000 ms head, a 3000 ms tail from 7000, and cutDuration 6000 for progress.
     */
    fun cutVideo() {
        isProcessCanceled = false
        loadingDialog.startLoadingDialog()

        val outputDir = if (!useExternalCache) FileHelper.getOutputDirectory("Cut", this, false) else {
            externalCacheDir
        }
        // Parts go to the Cut directory with getOutputDirectory's third argument set, and
        // createCommandThread deletes them once the final command finishes.
        val partsDir = FileHelper.getOutputDirectory("Cut", this, true)
        val fileName = "BrineBex_${UUID.randomUUID()}.mp4"
        val outputPath = outputDir?.absolutePath + "/${fileName}"
        val headPartPath = partsDir.absolutePath + "/BrineBex_${UUID.randomUUID()}.mp4"
        val tailPartPath = partsDir.absolutePath + "/BrineBex_${UUID.randomUUID()}.mp4"
        val timeline = binding.cutTrimTimeline
        AppLogger.debug("TAG cutVideo: ${timeline.leftPosition} ${timeline.rightPosition}")
        val cutDuration =
            timeline.leftPosition + (safelySelectVideo().originalDurationMs - timeline.rightPosition)

        val headStart = MediaPickerLauncher.toPreciseReadableCompleteTime(0L)
        val headLength = MediaPickerLauncher.toPreciseReadableCompleteTime(timeline.leftPosition)
        val headCommand =
            "-y -ss $headStart -i \"${safelySelectVideo().originalFilePath}\" -t $headLength " +
                    "-c:v copy -c:a copy \"$headPartPath\""
        AppLogger.debug("TAG cutVideo: $currentVideoIndex ${exoPlayer?.currentMediaItemIndex} $headCommand")

        val tailStart = MediaPickerLauncher.toPreciseReadableCompleteTime(timeline.rightPosition)
        val tailLength = MediaPickerLauncher.toPreciseReadableCompleteTime(
            safelySelectVideo().originalDurationMs - timeline.rightPosition
        )
        val tailCommand = "-y  -ss $tailStart -i \"${safelySelectVideo().originalFilePath}\" -t $tailLength " +
                "-c:v copy -c:a copy \"$tailPartPath\""
        AppLogger.debug("TAG cutVideo: $tailCommand")

        // Editor sessions skip the watermark here, since their output is reloaded into the
        // timeline rather than saved.
        val command = if (watermark && !useExternalCache) {
            val watermarkPath = AdConfig.getWaterMarkImagePath()
            val filter = AdConfig.getWatermarkFilter(
                "2", "v", !safelySelectVideo().isPortrait, false
            )
            " -i \"$headPartPath\" -i \"$tailPartPath\" -i \"$watermarkPath\" -r 30 -filter_complex \"[0:v:0][0:a:0][1:v:0][1:a:0]concat=n=2:v=1:a=1[v][outa];$filter[outv]\" -map \"[outv]\" -map \"[outa]\" \"$outputPath\""
        } else {
            FileHelper.createConcatCommand(
                "${getExternalFilesDir("")}/input.txt",
                outputPath, arrayListOf(headPartPath, tailPartPath)
            )
        }

        AppLogger.debug("TAG cutVideo: $command")
        // The two parts run one after the other on their own thread, and the final command is
        // created once both are written. Because it has an output path, createCommandThread hands
        // it to the merging dialog, which starts it.
        Thread {
            FFmpegKit.execute(headCommand)
            FFmpegKit.execute(tailCommand)
            createCommandThread(command, headPartPath, tailPartPath, outputPath, fileName, cutDuration)
        }.start()
    }

    /**
     * Cuts without FFmpeg: the current clip is shortened to end at the left handle, and a new tail
     * clip in the same source starts at the right handle. For an untrimmed 0..10000 clip with
     * handles 3000 and 7000, the head becomes 0..3000 and the tail 7000..10000. For a clip already
     * trimmed to start at 2000, a left handle at 1000 ends the head at 3000. The screen returns to
     * editor mode, and the spinner closes after a fixed 2 s.
     */
    fun doSmoothCut() {
        loadingDialog.startLoadingDialog()

        val clip = safelySelectVideo()
        val tailClip = VideoClip(
            UUID.randomUUID().toString(), clip.originalFilePath, clip.originalFilePath,
            clip.originalDurationMs, clip.startAtMs, clip.endAtMs, clip.width, clip.height,
            clip.cutStartAtMs, clip.cutEndAtMs, clip.speed, clip.volume,
            clip.rotation, clip.hasAudio, clip.isPortrait, true, clip.scaleFactor
        )
        if (!clip.isTrimmed) {
            clip.endAtMs = binding.cutTrimTimeline.leftPosition
            clip.isTrimmed = true
        } else {
            clip.endAtMs = binding.cutTrimTimeline.leftPosition + clip.startAtMs
        }
        if (!tailClip.isTrimmed) {
            tailClip.startAtMs = binding.cutTrimTimeline.rightPosition
            tailClip.isTrimmed = true
        } else {
            tailClip.startAtMs = binding.cutTrimTimeline.rightPosition + tailClip.startAtMs
        }
        AppLogger.debug("TAG doSmoothCut: $tailClip $clip")
        exoPlayer?.apply {
            val index = currentMediaItemIndex
            updatePlayControl(pause = true)
            val mediaItem1 = MediaItem.Builder()
                .setUri(clip.originalFilePath)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.startAtMs)
                        .setEndPositionMs(clip.endAtMs)
                        .build()
                )
                .build()
            val mediaItem2 = MediaItem.Builder()
                .setUri(tailClip.originalFilePath)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(tailClip.startAtMs)
                        .setEndPositionMs(tailClip.endAtMs)
                        .build()
                )
                .build()
            // Playlist edits at index i: insert the head at i and the tail at i+1, then remove the
            // old item, now at i+2. For [A, X, B] with X at 1: [A, H, X, B], then [A, H, T, X, B],
            // then [A, H, T, B]. videos keeps the shortened clip object in place and gets the tail
            // after it.
            videos.add(index + 1, tailClip)
            addMediaItem(index, mediaItem1)
            addMediaItem(index + 1, mediaItem2)
            removeMediaItem(index + 2)
            prepare()
            updateVideos()
            applyVideoSettings()
            isCutMode = false
            isCutOrTrim = false
            isTrimMode = false
            isEditorMode = true
            useExternalCache = false
        }

        Handler(Looper.getMainLooper()).postDelayed({
            loadingDialog.dismissDialog()
        }, 2000)
    }

    /**
     * Splits the current clip at the player's position without FFmpeg. The split point in source
     * ms is the position plus startAtMs: a clip spanning 2000..12000 played at 3000 splits at
     * 5000. A new head clip 2000..5000 (duration 3000) is inserted before it, and the existing
     * clip becomes 5000..12000 with originalDurationMs 7000. The playlist gets the tail item at
     * index, the old item removed, then the head item at index, matching videos.
     */
    fun doSmoothSplit() {
        loadingDialog.startLoadingDialog()

        exoPlayer?.apply {
            val index = currentVideoIndex
            val selectedVideo = videos[index]

            val timeInMs = currentPosition + selectedVideo.startAtMs

            AppLogger.debug("testSmoothSplit TAG Index $currentVideoIndex Size: ${videos.size} SplitTime: ${timeInMs / 1000}")

            val clipping = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(timeInMs)
                .setEndPositionMs(selectedVideo.endAtMs)
                .build()
            val existMediaItem = MediaItem.Builder()
                .setUri(selectedVideo.originalFilePath)
                .setClippingConfiguration(clipping)
                .build()

            selectedVideo.originalDurationMs = selectedVideo.endAtMs - timeInMs
            addMediaItem(index, existMediaItem)
            removeMediaItem(index + 1)

            val uid = UUID.randomUUID().toString()
            val clip = VideoClip(
                uid, selectedVideo.originalFilePath, selectedVideo.originalFilePath, timeInMs - selectedVideo.startAtMs,
                selectedVideo.startAtMs, timeInMs, selectedVideo.width, selectedVideo.height,
                speed = selectedVideo.speed, volume = selectedVideo.volume, rotation = selectedVideo.rotation,
                hasAudio = selectedVideo.hasAudio, isPortrait = selectedVideo.isPortrait, isTrimmed = true
            )
            selectedVideo.startAtMs = timeInMs
            selectedVideo.isTrimmed = true
            videos.add(index, clip)

            val clippingNew = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(clip.startAtMs)
                .setEndPositionMs(timeInMs)
                .build()
            val sourceMediaItem = MediaItem.Builder()
                .setUri(clip.originalFilePath)
                .setClippingConfiguration(clippingNew)
                .build()
            addMediaItem(index, sourceMediaItem)

            for (video in videos) {
                AppLogger.debug("TAG testSmoothSplit: $video")
            }
            prepare()
            updateVideos()
            applyVideoSettings()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            loadingDialog.dismissDialog()
        }, 2000)
    }

    /**
     * Trims the current clip in place without FFmpeg. For an untrimmed clip the handles become
     * start and end directly. For a trimmed one they are relative to the old start, so end is
     * computed before start changes: start 2000 with handles 1000 and 5000 gives end 7000 and
     * start 3000, while updating start first would give end 8000. The playlist item is replaced
     * and editor mode restored.
     */
    fun doSmoothTrim() {
        loadingDialog.startLoadingDialog()

        val clip = safelySelectVideo()
        if (!clip.isTrimmed) {
            clip.startAtMs = binding.cutTrimTimeline.leftPosition
            clip.endAtMs = binding.cutTrimTimeline.rightPosition
            clip.isTrimmed = true
        } else {
            clip.endAtMs = binding.cutTrimTimeline.rightPosition + clip.startAtMs
            clip.startAtMs = binding.cutTrimTimeline.leftPosition + clip.startAtMs
        }
        exoPlayer?.apply {
            val index = currentMediaItemIndex
            updatePlayControl(pause = true)
            val mediaItem = MediaItem.Builder()
                .setUri(clip.originalFilePath)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.startAtMs)
                        .setEndPositionMs(clip.endAtMs)
                        .build()
                )
                .build()

            addMediaItem(index, mediaItem)
            removeMediaItem(index + 1)
            prepare()
            updateVideos()
            applyVideoSettings()
            isCutMode = false
            isCutOrTrim = false
            isTrimMode = false
            isEditorMode = true
            useExternalCache = false
        }

        Handler(Looper.getMainLooper()).postDelayed({
            loadingDialog.dismissDialog()
        }, 2000)
    }

    /**
     * Writes a trim, or a one-sided cut (isCut), with FFmpeg. For a cut, total equal to
     * cutStartAtMs in whole seconds keeps the head 0..cutStartAtMs; otherwise the tail from the
     * right handle to the end is kept. On a 10000 ms clip, handles 4000 and 10000 give total 4000,
     * so 0..4000 is kept; handles 500 and 6000 give total 4500, so 6000..10000 is kept. For a
     * trim, a left handle under 1000 counts as 0: 800 and 6000 give start 0 and length 6000.
     */
    fun trimVideo(isCut: Boolean) {
        isProcessCanceled = false
        // Outputs go to the mode's directory for a normal save, or to externalCacheDir when the
        // result is reloaded or returned to a caller.
        val dir = if (!useExternalCache && !isTrimRequest) {
            FileHelper.getOutputDirectory(if (isCut) "Cut" else "Trim", this, false)
        } else {
            externalCacheDir
        }
        val fileName = "BrineBex_${UUID.randomUUID()}.mp4"
        val outputPath = "${dir?.absolutePath}/$fileName"
        var duration = 0L
        var startTime = 0L
        if (isCut) {
            if (videos[cutOrTrimVideoIndex].cutStartAtMs / 1000 == total / 1000) {
                duration = videos[cutOrTrimVideoIndex].cutStartAtMs
            } else {
                AppLogger.debug("TAG trimVideo: Cut End")
                val timeline = binding.cutTrimTimeline
                startTime = timeline.rightPosition
                duration = videos[cutOrTrimVideoIndex].originalDurationMs - timeline.rightPosition
            }
        } else {
            val timeline = binding.cutTrimTimeline
            if (timeline.leftPosition >= 1000L) {
                startTime = timeline.leftPosition
            }
            duration = timeline.rightPosition - startTime
            AppLogger.debug(
                "TAG, trimVideo: ${MediaPickerLauncher.toPreciseReadableTimeTrim(timeline.rightPosition)} " +
                        MediaPickerLauncher.toPreciseReadableTimeTrim(safelySelectVideo().originalDurationMs)
            )
        }
        val start = MediaPickerLauncher.toPreciseReadableTimeTrim(startTime)
        val length = MediaPickerLauncher.toPreciseReadableTimeTrim(duration)
        // With the watermark, the video is re-encoded with the overlay and audio is copied;
        // without it, both streams are copied, with -ss before -i.
        val command = if (watermark && !useExternalCache && !isTrimRequest) {
            val filter = AdConfig.getWatermarkFilter("1", "0", !safelySelectVideo().isPortrait, true)
            "-y -ss  $start -t $length -i \"${safelySelectVideo().originalFilePath}\" -i \"${AdConfig.getWaterMarkImagePath()}\" -filter_complex \"$filter\" -c:a copy \"$outputPath\""
        } else {
            "-y -ss $start -i \"${safelySelectVideo().originalFilePath}\" -t $length -c:v copy -c:a copy \"$outputPath\""
        }
        AppLogger.debug("TAG trimVideo: $command")
        val thread = Thread {
            FfmpegHelper.run(
                command, { updateFfmpegTime(it, duration) },
                { updateExportProgress((it.time / duration * 100).toInt()) }
            ) { success: Boolean ->
                onStopFfmpegCommand(outputPath, fileName, success, isProcessCanceled)
            }
        }
        // On the UI thread, the thread is handed to the merging dialog in cut/trim, or started
        // right away otherwise.
        runOnUiThread { showProcessingAndStart(thread, outputPath) }
    }

    private fun showProcessingAndStart(thread: Thread, outputPath: String) {
        if (isCutOrTrim) {
            showMergingDialog(thread, safelySelectVideo().originalFilePath, outputPath)
        } else
            thread.start()
    }

    /**
     * Toggles fullscreen. Entering hides the split tools and makes the banner invisible, which
     * keeps its space in the layout. Leaving restores the split tools and, for non-premium users,
     * the banner.
     */
    private fun onFullScreenClicked() {
        if (!FileHelper.isFullscreen()) {
            if (isSplitMode) binding.llSplitTools.visibility = View.GONE
            binding.adContainer.root.visibility = View.INVISIBLE
            FileHelper.enterFullscreen(
                this, binding.clVideo.flExoView, binding.clBottom,
                binding.editorSep, window, binding.root, binding.clVideo.btnFullScreen,
                binding.clVideo
            )
        } else {
            if (isSplitMode) binding.llSplitTools.visibility = View.VISIBLE
            if (!sharedPrefUtils.getBoolean("SFisPremiumPurchased")) binding.adContainer.root.visibility = View.VISIBLE
            FileHelper.exitFullscreen(
                this, binding.clVideo.flExoView, binding.clBottom,
                binding.editorSep, window, binding.root, binding.clVideo.btnFullScreen, 0.62f, binding.clVideo
            )
        }
    }

    /**
     * Refuses to split at position 0, or when the timeline playhead and the item's duration fall
     * in the same whole second: time 9400 with a 9800 ms item gives 9 == 9. Otherwise the split
     * runs through runWithInterstitial, and hasSplit is recorded.
     */
    private fun onSplitClicked() {
        updatePlayControl(pause = true)
        val exoPlayer = exoPlayer
        val d1 = exoPlayer?.duration?.div(1000)
        val d2 = safelySelectVideo().originalDurationMs / 1000
        val d3 = exoPlayer?.currentPosition
        AppLogger.debug("TAG tvBtnSplit: $d1 $d2 $d3")
        if (exoPlayer?.run { currentPosition == 0L } == true ||
            exoPlayer?.run { timeLineValue.time / 1000 == duration / 1000 } == true
        ) {
            Toast.makeText(this, "Too short to split", Toast.LENGTH_SHORT).show()
        } else {
            FileHelper.runWithInterstitial(this) {
                hasSplit = true
                doSmoothSplit()
            }
        }
    }

    /**
     * Only clips with an audio track open the volume panel, through runWithInterstitial.
     */
    private fun onVolumeClicked() {
        updatePlayControl(pause = true)
        if (safelySelectVideo().hasAudio) {
            FileHelper.runWithInterstitial(this) {
                launchFragment(volumeFragment, false)
            }
        } else {
            Toast.makeText(this, "The Video does not have audio", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps at least one clip; otherwise the clip under the playhead is selected and removed.
     */
    private fun onDeleteClicked() {
        updatePlayControl(pause = true)
        if (videos.size == 1) {
            Toast.makeText(this, "Cannot delete last video", Toast.LENGTH_SHORT).show()
        } else {
            selectedVideo = safelySelectVideo()
            removeSelectedVideo()
        }
    }

    /**
     * The tag row is made visible before the first tag is added.
     */
    private fun onAddTextClicked() {
        updatePlayControl(pause = true)
        binding.tagView.visibility = View.VISIBLE
        addTextTag("Android")
    }

    private fun onAddImageClicked() {
        updatePlayControl(pause = true)
        binding.tagView.visibility = View.VISIBLE
        addImageTag("")
    }

    /**
     * A new tag spans 1000 ms from the playhead. The fourth argument is 1 here and 2 in
     * addImageTag.
     */
    fun addTextTag(text: String) {
        with(binding.tagView) {
            addTag(
                TagItem(
                    getRandomColorForText(),
                    timeLineValue.time,
                    1000L + timeLineValue.time,
                    1, text
                )
            )
        }
    }

    @MainThread
    fun addImageTag(path: String) {
        with(binding.tagView) {
            addTag(
                TagItem(
                    getRandomColorForImg(),
                    timeLineValue.time,
                    1000L + timeLineValue.time,
                    2, path
                )
            )
        }
    }

    /**
     * The crop panel's full-height container closes as soon as a crop starts.
     */
    override fun onCropStart(top: Int, right: Int, bottom: Int, left: Int) {
        AppLogger.debug("TAG handleCropStart: $top $right $left $bottom")
        editorViewModel.isFullFragmentVisible.postValue(false)
    }

    /**
     * The player takes each value at once, so the user hears it while dragging; applyVideoSettings
     * and the export read the stored clip volume.
     */
    override fun onVolumeChanged(volume: Float, isPreview: Boolean) {
        exoPlayer?.volume = volume
        // Previews only set the player volume and leave the clip unchanged.
        if (isPreview) return
        safelySelectVideo().volume = volume
    }

    /**
     * A speed of 0 is played as 0.1. The frame scale uses the raw value with the same mapping as
     * applyVideoSettings: 0.5 gives 0.5, 1.5 gives 0.5, 2 gives 0.1 and 0 gives 0.
     * refreshTimeline(false) then refits the zoom.
     */
    override fun onSpeedChanged(speed: Float, isPreview: Boolean) {
        val appliedSpeed = if (speed == 0f) 0.1f else speed
        exoPlayer?.setPlaybackSpeed(appliedSpeed)
        // Previews only apply the value to the player; they neither store it in the clip nor
        // rescale the timeline.
        if (isPreview) return
        safelySelectVideo().speed = appliedSpeed
        val timeLine = timeLineValue
        timeLine.updateFrameScale(if (speed < 1f) speed else if (speed == 2f) 0.1f else 2f - speed)
        AppLogger.debug("TAG : ${timeLine.minFrameTime} ${timeLine.scale}")
        refreshTimeline(false)
    }

    /**
     * Puts the preview in a centred wrap-content frame and sets the background frame's ratio. A
     * ratio of 0 follows the clip: height / width for portrait clips, width / height otherwise, so
     * 1080x1920 and 1920x1080 both give about 1.78.
     */
    override fun onCanvasAspectRatioChanged(aspectRatio: Float) {
        AppLogger.debug("TAG onCanvasAspectRatioChanged: $aspectRatio")
        with(binding.clVideo) {
            playerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            val view = playerView
            val bgView = flExoView
            if (aspectRatio == 0f) {
                val selectedVideo: VideoClip = safelySelectVideo()
                if (selectedVideo.isPortrait) {
                    bgView.setAspectRatio(selectedVideo.height.toFloat() / selectedVideo.width)
                } else {
                    bgView.setAspectRatio(selectedVideo.width.toFloat() / selectedVideo.height)
                }
                view.background = ResourcesCompat.getDrawable(resources, R.color.black, null)
            } else {
                bgView.setAspectRatio(aspectRatio)
                view.background = ResourcesCompat.getDrawable(resources, R.color.black, null)
            }
            bgView.background = ResourcesCompat.getDrawable(resources, R.color.bg, null)
        }
    }

    /**
     * Completion entry for the FFmpeg saves. It may run on a background thread, so the UI work is
     * posted. dismiss is false for every split clip except the last. With isTrimRequest, the
     * output path goes back to the caller as "trimmedFile" and the activity finishes at once.
     */
    fun onStopFfmpegCommand(
        outputPath: String, fileName: String,
        success: Boolean, canceled: Boolean, dismiss: Boolean = true
    ) {
        runOnUiThread {
            onProcessingComplete(outputPath, fileName, dismiss, success, canceled)
        }
        if (isTrimRequest) {
            AppLogger.debug("TAG onStopFFMPEGCommand: $outputPath")
            val data = Intent()
            data.putExtra("trimmedFile", outputPath)
            setResult(RESULT_OK, data)
            finish()
        }
    }

    /**
     * When dismiss is set, the spinner and merging dialog close. A failure deletes the partial
     * output, resets the cancel flag and reports cancellation or failure. A success in an editor
     * session (useExternalCache) reloads the output into the clip being edited and stops.
     * Otherwise, unless returning to a caller, Android R and later save it through
     * FileHelper.saveToGallery under the mode's folder before showing the completion dialog; older
     * versions show it with the output path.
     */
    private fun onProcessingComplete(
        outputPath: String, fileName: String,
        dismiss: Boolean, success: Boolean, canceled: Boolean
    ) {
        if (dismiss) {
            loadingDialog.dismissDialog()
            processingDialog?.let {
                processingJob?.cancel()
                it.dismiss()
            }
            processingDialog = null
        }
        if (!success) {
            File(outputPath).delete()
            isProcessCanceled = false
            Toast.makeText(
                this,
                if (canceled) "Processing Cancelled!" else "Processing Failed!",
                Toast.LENGTH_SHORT
            ).show()
        } else if (useExternalCache) {
            loadPickedFile(Uri.fromFile(File(outputPath)), true)
            return
        }
        if (!isTrimRequest && success) {
            if (VersionUtils.isSdkVersionAtLeastR()) {
                FileHelper.saveToGallery(
                    fileName, outputPath,
                    applicationContext.contentResolver,
                    folderName = when {
                        isMergeMode -> "Merge"
                        isTrimMode -> "Trim"
                        isCutMode -> "Cut"
                        isEditorMode -> "Editor"
                        isSplitMode -> "Split"
                        else -> ""
                    },
                    onSaved = { savedPath -> if (dismiss) initProcessCompleteDialog(savedPath) }
                )
            } else if (dismiss) {
                initProcessCompleteDialog(outputPath)
            }
        }
    }

    /**
     * Full-screen, non-cancelable result dialog with a native ad. Split mode hides play and share.
     * Done finishes the activity, and home dismisses and sends a back press. The dialog is not
     * shown while the activity is finishing.
     */
    private fun initProcessCompleteDialog(outputPath: String) {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val completeBinding = DialogProcessCompleteBinding.inflate(layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(completeBinding.root)
        val nativeAdLoader = NativeAdLoader(this)
        if (isSplitMode) {
            completeBinding.btnPlay.visibility = View.GONE
            completeBinding.btnShare.visibility = View.GONE
        }
        val adContainer = completeBinding.adContainer
        val nativeAdLayout = adContainer.nativeAdLayout
        nativeAdLoader.loadNativeAd(
            nativeAdLayout.nativeAdView, nativeAdLayout.root, AdConfig.getAdmobNativeAdRC(),
            adContainer.tvLoadAdd, adContainer.root
        )
        completeBinding.btnClose.setOnClickListener { dialog.dismiss() }
        completeBinding.btnPlay.setOnClickListener { openFile(outputPath) }
        completeBinding.btnDone.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        completeBinding.btnShare.setOnClickListener { shareFile(outputPath) }
        completeBinding.btnHome.setOnClickListener {
            dialog.dismiss()
            onBackPressedDispatcher.onBackPressed()
        }
        FileHelper.isFunctionalityPerformed = true
        if (isFinishing) {
            return
        }
        dialog.show()
    }

    /**
     * Uses the app's FileProvider authority (package name plus ".provider") and grants the
     * receiving app read access.
     */
    private fun openFile(outputPath: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(outputPath))
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setDataAndType(uri, "video/*")
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(viewIntent)
    }

    private fun shareFile(outputPath: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(outputPath))
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "video/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(shareIntent)
    }

    /**
     * Premium hides the banner and moves its guideline to 100%; a loaded ad replaces the
     * placeholder text view at the same child index.
     */
    private fun initBannerAd() {
        BannerAdLoader.loadBanner(this, binding.adContainer.tvLoadAdd,
            { adView: AdViewWrapper, isPremium: Boolean, isLoaded: Boolean ->
                this@EditorActivity.adView = adView
                if (isPremium) {
                    binding.adContainer.root.visibility = View.GONE
                    binding.bannerGuideline.setGuidelinePercent(1f)
                } else if (isLoaded) {
                    val parent = binding.adContainer.root
                    val childView = binding.adContainer.tvLoadAdd
                    val index = parent.indexOfChild(childView)
                    binding.adContainer.root.removeView(childView)
                    binding.adContainer.root.addView(adView, index)
                }
            })
    }

    /**
     * Merge dialog at 90% of the window width. Save starts mergeVideos with the typed name and the
     * chosen quality, and the name becomes the output file's prefix.
     */
    private fun displaySaveDialog() {
        var mergeName: String? = null
        val dialog = Dialog(this, R.style.Theme_Dialog)
        val dialogMainBinding = DialogMainBinding.inflate(layoutInflater)
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        dialogMainBinding.root.minimumWidth = (rect.width() * 0.9f).toInt()
        dialog.setContentView(dialogMainBinding.root)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg_rounded_corners)
        dialogMainBinding.btnSave.setOnClickListener {
            mergeName = dialogMainBinding.etFileName.text.toString()
            dialog.dismiss()
            isProcessCanceled = false
            mergeVideos(selectedQuality, mergeName ?: "", false)
        }
        dialogMainBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        initMergeSpinner(dialogMainBinding.resSpinner)
        dialog.show()
    }

    /**
     * The spinner lists AdConfig.getQualityList(), and each selection stores its entry as a String
     * in selectedQuality.
     */
    private fun initMergeSpinner(spinner: Spinner) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedQuality = AdConfig.getQualityList()[position] as String
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val adapter = ArrayAdapter(this, R.layout.simple_spinner_item_dark, AdConfig.getQualityList())
        adapter.setDropDownViewResource(R.layout.simple_dropdown_item_dark)
        spinner.adapter = adapter
        spinner.setSelection(0)
    }

    /**
     * Full-screen, non-cancelable progress dialog that owns the export thread. It loads a preview
     * thumbnail, schedules a native ad after 5 s, sets the status text by mode, and starts the
     * thread only after the dialog is shown. Cancel marks the run cancelled, stops every FFmpegKit
     * session, interrupts the thread and deletes the partial output.
     */
    fun showMergingDialog(thread: Thread?, previewPath: String, outputPath: String) {
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val mergingBinding = LayoutMergingBinding.inflate(layoutInflater)
        layoutMergingBinding = mergingBinding
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(mergingBinding.root)
        FileHelper.loadThumbnail(previewPath, mergingBinding.ivMergeVideoPreview)
        processingJob = lifecycleScope.launch {
            delay(5000L)
            val nativeAdLoader = NativeAdLoader(this@EditorActivity)
            val nativeAdLayout = mergingBinding.adContainer.nativeAdLayout
            AppLogger.info("TAG ProcessingDialog: Loading Ad")
            nativeAdLoader.loadNativeAd(
                nativeAdLayout.nativeAdView, nativeAdLayout.root, AdConfig.getAdmobNativeAdRC(),
                mergingBinding.adContainer.tvLoadAdd, mergingBinding.adContainer.root
            )
        }
        mergingBinding.btnCancel.setOnClickListener {
            isProcessCanceled = true
            FFmpegKit.cancel()
            thread?.interrupt()
            if (outputPath.isNotEmpty()) File(outputPath).delete()
            processingJob?.cancel()
            dialog.dismiss()
            processingDialog = null
        }
        if (isTrimMode) {
            mergingBinding.tvStatus.text = getString(R.string.trimming)
        } else if (isCutMode) {
            mergingBinding.tvStatus.text = getString(R.string.cutting)
        } else if (isEditorMode) {
            mergingBinding.tvStatus.text = getString(R.string.rendering)
        } else if (isSplitMode) {
            mergingBinding.tvStatus.text = getString(R.string.splitting)
        }
        processingDialog = dialog
        dialog.show()
        thread?.start()
    }

    /**
     * Pauses, then opens the picker bottom sheet.
     */
    fun launchChooser() {
        updatePlayControl(pause = true)
        PickerBottomSheet.newInstance().show(
            supportFragmentManager,
            PickerBottomSheet::class.java.canonicalName
        )
    }

    /**
     * Handles gallery results. With trim requested, merge mode sends each file marked for trimming
     * to the trim screen and loads the rest directly; other modes send only the first file.
     * Without trim, the files are loaded in reverse, because each is inserted at the current
     * index: picking [A, B, C] into an empty list loads C, then B before it, then A, giving [A, B,
     * C]. A null list shows an error.
     */
    private fun startGetVideoIntent() {
        MediaPickerLauncher.openPicker(this, true) { files: List<UwMediaPickerMediaModel>?, isTrim: Boolean ->
            if (files != null) {
                val pathList = files.map { it.mediaPath }
                if (isTrim) {
                    if (isMergeMode) {
                        files.forEach {
                            AppLogger.debug("TAG launchPicker: ${it.isTrim}")
                            if (it.isTrim) {
                                launcher.launch(MediaPickerLauncher.getTrimIntent(this, it.mediaPath))
                            } else loadPickedFile(Uri.parse(it.mediaPath))
                        }
                    } else {
                        launcher.launch(MediaPickerLauncher.getTrimIntent(this, pathList[0]))
                    }
                } else
                    for (pickedPath in pathList.reversed()) loadPickedFile(Uri.parse(pickedPath))
            } else Toast.makeText(this, "Unexpected Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts only if some app can record video. The output file from FileHelper.createVideoFile is
     * passed as a FileProvider uri in EXTRA_OUTPUT, and cameraFile remembers it for the result. If
     * the file cannot be created, nothing is launched.
     */
    private fun openCameraIntent() {
        val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            val photoFile: File? = try {
                FileHelper.createVideoFile(this)
            } catch (ex: IOException) {
                AppLogger.debug("TAG dispatchTakePictureIntent: ${ex.message}")
                null
            }
            photoFile?.also {
                val photoURI: Uri = FileProvider.getUriForFile(
                    this, "${packageName}.provider", it
                )
                AppLogger.debug("TAG dispatchTakePictureIntent: $photoURI ${photoURI.path}")
                cameraFile = it
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                setResult(RESULT_OK, cameraIntent)
                launcher.launch(cameraIntent)
            }
        }
    }

    /**
     * Adds one file to the timeline and refreshes the timeline once, on either path.
     * isReplaceOrSplit replaces the clip at cutOrTrimVideoIndex and inherits its settings.
     */
    fun loadPickedFile(pickedFile: Uri, isReplaceOrSplit: Boolean = false) {
        AppLogger.debug("TAG loadPickedFile: $isReplaceOrSplit")
        val path = pickedFile.path
        if (path != null) {
            if (path.contains("'")) {
                // Paths containing an apostrophe are copied into the cache with a safe name first.
                val file = File(path)
                if (file.exists() && file.isFile) {
                    // In the copy's name every apostrophe becomes an underscore. The bytes are
                    // written in 1 KiB chunks, and on an I/O error the original path is used
                    // instead.
                    val newPath = cacheDir.absolutePath + File.separator + file.name.replace("'", "_")
                    try {
                        FileInputStream(file).use { inputStream ->
                            FileOutputStream(newPath).use { outputStream ->
                                val buffer = ByteArray(1024)
                                var length: Int
                                while ((inputStream.read(buffer).also { length = it }) > 0) {
                                    outputStream.write(buffer, 0, length)
                                }
                            }
                        }
                        loadVideoFile(newPath, pickedFile, isReplaceOrSplit)
                        updateVideos()
                        return
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // Without a copy the clip keeps its own path.
                loadVideoFile(path, pickedFile, isReplaceOrSplit)
            } else loadVideoFile(path, pickedFile, isReplaceOrSplit)
        }
        updateVideos()
    }

    /**
     * Probes the file and builds a VideoClip; unknown media types and a zero duration are rejected
     * with a message. The first clip creates the player. In split mode a new clip goes in at the
     * current index with the current clip's volume, rotation and speed. Otherwise it either
     * replaces the clip at cutOrTrimVideoIndex, inheriting its settings, or is inserted at
     * currentVideoIndex with defaults. A successful load clears useExternalCache, so later saves
     * write normal outputs.
     */
    fun loadVideoFile(newPath: String, pickedFile: Uri, isReplaceOrSplit: Boolean) {
        val mediaType = mediaProbe.getMediaType(pickedFile)
        if (mediaType == MediaProbe.MediaType.UNKNOWN) {
            Toast.makeText(this, "Unknown File Type", Toast.LENGTH_SHORT).show()
            return
        }

        val (duration, hasAudio) = MediaPickerLauncher.getDurationAndAudio(this, pickedFile)
        if (duration != 0L) {
            val (videoWidth, videoHeight, rotation) = mediaProbe.getVideoSize(pickedFile, mediaType)
            AppLogger.debug("TAG loadPickedFile: isPortrait: $duration ${videoHeight > videoWidth} $rotation")
            // isPortrait compares the probed size, so 1080x1920 is portrait and 1920x1080 is not.
            val uid = UUID.randomUUID().toString()
            if (videos.isEmpty()) {
                videos.add(
                    VideoClip(
                        uid, newPath, newPath, duration,
                        0L, duration, videoWidth, videoHeight,
                        hasAudio = hasAudio, isPortrait = videoHeight > videoWidth
                    )
                )
                initExoPlayer()
            } else if (isSplitMode) {
                val volume = safelySelectVideo().volume
                val rotate = safelySelectVideo().rotation
                val speed = safelySelectVideo().speed
                videos.add(
                    currentVideoIndex,
                    VideoClip(
                        uid, newPath, newPath, duration, 0L, duration, videoWidth, videoHeight,
                        speed = speed, volume = volume, rotation = rotate, hasAudio = hasAudio,
                        isPortrait = videoHeight > videoWidth
                    )
                )
                exoPlayer?.addMediaItem(currentVideoIndex, MediaItem.fromUri(newPath))
            } else {
                val volume = if (isReplaceOrSplit) safelySelectVideo().volume else 1f
                val rotate = if (isReplaceOrSplit) safelySelectVideo().rotation else 0f
                val speed = if (isReplaceOrSplit) safelySelectVideo().speed else 1f
                val clip = VideoClip(
                    uid, newPath, newPath, duration, 0L, duration,
                    videoWidth, videoHeight, speed = speed, volume = volume, rotation = rotate,
                    hasAudio = hasAudio, isPortrait = videoHeight > videoWidth
                )
                AppLogger.debug("TAG I am here at manipulation: $currentVideoIndex $cutOrTrimVideoIndex")
                exoPlayer?.apply {
                    // Replace: the new item goes in front of the old one, which then sits at index
                    // + 1 and is removed, in both the playlist and videos.
                    if (isReplaceOrSplit) {
                        addMediaItem(cutOrTrimVideoIndex, MediaItem.fromUri(newPath))
                        removeMediaItem(cutOrTrimVideoIndex + 1)
                        videos.add(cutOrTrimVideoIndex, clip)
                        videos.removeAt(cutOrTrimVideoIndex + 1)
                    } else {
                        val videosIndex = when (currentVideoIndex) {
                            0 -> 0
                            videos.size - 1 -> videos.size - 1
                            else -> currentVideoIndex
                        }
                        videos.add(videosIndex, clip)
                        addMediaItem(videosIndex, MediaItem.fromUri(newPath))
                    }
                    prepare()
                }
            }
            useExternalCache = false
        } else {
            Toast.makeText(
                this,
                "Something is wrong with the video file.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Wraps an FFmpeg command in a thread. With an output path, the merging dialog opens on the UI
     * thread and starts the thread, and on completion the two temp parts are deleted and the
     * result reported. Without an output path the caller must start the returned thread, and
     * nothing is reported. Progress is only reported for a positive duration, so a zero duration
     * never divides.
     */
    fun createCommandThread(
        command: String,
        tempPath1: String = "",
        tempPath2: String = "",
        outputPath: String = "",
        fileName: String = "",
        duration: Long = 0L
    ): Thread {
        val thread = Thread {
            FfmpegHelper.run(
                command, { updateFfmpegTime(it, duration) },
                { if (duration > 0L) updateExportProgress((it.time / duration * 100).toInt()) }
            ) { success: Boolean ->
                if (outputPath.isNotEmpty()) {
                    File(tempPath1).delete()
                    File(tempPath2).delete()
                    onStopFfmpegCommand(outputPath, fileName, success, isProcessCanceled)
                }
            }
        }
        if (outputPath.isNotEmpty()) {
            runOnUiThread { showMergingDialog(thread, safelySelectVideo().originalFilePath, outputPath) }
        }
        return thread
    }

    /**
     * Joins clips into one file in the Merge or Editor directory. A clip without audio first gets
     * a silent track; FFmpegKit.execute is synchronous, so that file exists before the command is
     * built. Clips rotated by 90 or 270 degrees have their portrait flag flipped on the clip
     * itself, and one portrait clip makes the whole output portrait. A merge opens the dialog,
     * while an editor export reuses the open one and starts at once.
     */
    fun mergeVideos(resolution: String, fileName: String, isEditorExport: Boolean) {
        if (isProcessCanceled) return
        val clips = if (isEditorExport) newVideos else videos
        val dir = FileHelper.getOutputDirectory(if (isEditorExport) "Editor" else "Merge", this, false)
        var portraitCount = 0
        val outputName = if (isMergeMode) {
            "$fileName-${UUID.randomUUID()}.mp4"
        } else {
            "BrineBex_${UUID.randomUUID()}.mp4"
        }
        val output = "${dir.absolutePath}/$outputName"
        val paths = ArrayList<String>()
        var multipleInputCommand = ""
        for (clip in clips) {
            val input = if (!clip.hasAudio) {
                // Clips without an audio track get a silent one so that the concat filter works.
                val originalFilePath = clip.originalFilePath
                val tmp = "${getExternalFilesDir("")}/BrineBex_${UUID.randomUUID()}.mp4"
                FFmpegKit.execute(
                    "-y -f lavfi -i anullsrc -i \"$originalFilePath\" -c:v copy -shortest \"$tmp\""
                )
                " -i \"$tmp\" "
            } else {
                " -i \"${clip.originalFilePath}\""
            }
            multipleInputCommand += input
            AppLogger.debug(
                "TAG, mergeVideos: ${clip.isPortrait} width: ${clip.width} Height: ${clip.height} $selectedQuality $resolution"
            )
            if (!clip.isPortrait && (clip.rotation == 90f || clip.rotation == 270f)) {
                clip.isPortrait = true
            } else if (clip.isPortrait && (clip.rotation == 90f || clip.rotation == 270f)) {
                clip.isPortrait = false
            }
            if (clip.isPortrait) {
                portraitCount++
            }
            paths.add(clip.originalFilePath)
        }
        // Only the first component of areVideosPropertiesSame's result is used.
        val (sameProperties) = MediaPickerLauncher.areVideosPropertiesSame(paths)
        val hasPortrait = portraitCount != 0
        val numericResolution = FileHelper.toNumericString(resolution)
        // Maps the quality string's digits to an output size: 1080 gives 1920:1080 and 720 gives
        // 1280:720, with anything unlisted falling back to 1280:720. With any portrait clip the
        // two numbers are swapped, giving 1080:1920.
        var scale = when (numericResolution) {
            "480" -> "640:$numericResolution"
            "720" -> "1280:$numericResolution"
            "1080" -> "1920:$numericResolution"
            "1440" -> "2560:$numericResolution"
            else -> "1280:720"
        }
        val scaleParts = scale.split(":")
        AppLogger.info("TAG getOutPutResolution: ${scaleParts[1]}:${scaleParts[0]} $hasPortrait")
        if (hasPortrait) {
            scale = "${scaleParts[1]}:${scaleParts[0]}"
        }
        if (isEditorExport) {
            runOnUiThread {
                layoutMergingBinding?.tvStatus?.text = getString(R.string.finalizing)
            }
        }
        AppLogger.debug("TAG mergeVideos: $paths $sameProperties $scale")
        if (watermark) {
            multipleInputCommand += " -i \"${AdConfig.getWaterMarkImagePath()}\" "
        }
        if (watermark || clips.size != 1) {
            multipleInputCommand += " -filter_complex "
        }
        // One clip: the watermark filter re-encodes the video; without a watermark both streams
        // are copied.
        if (clips.size == 1) {
            val tail = if (watermark) {
                "\"" + AdConfig.getWatermarkFilter(clips.size.toString(), "0", !safelySelectVideo().isPortrait, true) +
                        "\" -c:a copy \"" + output + "\""
            } else {
                " -c:a copy -c:v copy \"$output\""
            }
            multipleInputCommand += tail
        } else {
            // Several clips: each video is scaled to fit inside the output size keeping its aspect
            // ratio, centred by padding, and given square pixels; then all video/audio pairs are
            // concatenated. For two clips at 1920:1080 the filter starts
            // [0:v]scale=1920:1080:force_original_aspect_ratio=decrease,pad=1920:1080:-1:-1,setsar=1[v0];
            // and ends [v0][0:a] [v1][1:a]concat=n=2:v=1:a=1.
            var filter = ""
            for (i in 0 until clips.size) {
                filter += " [$i:v]scale=$scale:force_original_aspect_ratio=decrease,pad=$scale:-1:-1,setsar=1[v$i]; "
            }
            for (i in 0 until clips.size) {
                filter += " [v$i][$i:a]"
            }
            val concat = if (!watermark) {
                "concat=n=${clips.size}:v=1:a=1[outv][a]"
            } else {
                "concat=n=${clips.size}:v=1:a=1[v][a];" +
                        AdConfig.getWatermarkFilter(clips.size.toString(), "v", portraitCount == 0, false) + "[outv]"
            }
            multipleInputCommand = "$multipleInputCommand \"$filter$concat\" "
            multipleInputCommand += " -map \"[outv]\" -map \"[a]\" -c:v libx264 -pix_fmt yuv420p -vsync 2 \"$output\""
        }
        val finalCommand = if (sameProperties) {
            FileHelper.createConcatCommand("${getExternalFilesDir("")}/input.txt", output, paths)
        } else {
            ""
        }
        AppLogger.debug("TAG mergeVideos: finalCommand:$finalCommand")
        AppLogger.debug("TAG mergeVideos: multipleInputCommand:$multipleInputCommand")

        val mergeCommand = multipleInputCommand
        val mergeThread = Thread {
            FfmpegHelper.run(
                mergeCommand, { updateFfmpegTime(it, timeLineValue.duration) },
                { updateExportProgress((it.time / timeLineValue.duration * 100).toInt()) }
            ) { success: Boolean ->
                onStopFfmpegCommand(output, outputName, success, isProcessCanceled)
            }
        }
        if (!isEditorExport) {
            runOnUiThread { showMergingDialog(mergeThread, safelySelectVideo().originalFilePath, output) }
        } else
            mergeThread.start()
    }

    /**
     * Pulls the elapsed time from an FFmpeg log line and drops the fraction: "frame=100
     * time=00:01:23.45 bitrate=..." gives "00:01:23", shown against the total in mm:ss. Lines
     * without "time" are ignored, and parse errors are only logged.
     */
    private fun updateFfmpegTime(message: String, duration: Long) {
        try {
            if (message.contains("time")) {
                val time = message.split("time=").last().trim().split(".").first()
                runOnUiThread {
                    layoutMergingBinding?.tvTime?.text =
                        "$time / ${MediaPickerLauncher.toPreciseReadableTimeMMSS(duration)}"
                }
            }
        } catch (e: Exception) {
            AppLogger.debug("TAG updateFFMPEGTime: ${e.message}")
        }
    }

    /**
     * Single entry point for play state. In cut mode, while the handles still cover the whole item
     * (left in the first second, right in the item's last second), the first call shows a hint and
     * returns. refreshIcon syncs the icon, and reset rewinds (editor: first item; otherwise the
     * current item's start) and stops. Then pause, or toggle while playing, pauses; play, or
     * toggle while paused, plays, so pause wins over play.
     */
    private fun updatePlayControl(
        reset: Boolean = false,
        pause: Boolean = false,
        toggle: Boolean = false,
        play: Boolean = false,
        refreshIcon: Boolean = false
    ) {
        val exoPlayer = exoPlayer ?: return
        if (isCutMode) {
            if (binding.cutTrimTimeline.leftPosition / 1000 == 0L &&
                binding.cutTrimTimeline.rightPosition / 1000 == exoPlayer.duration / 1000 && !isToastShown
            ) {
                Toast.makeText(this, "Please Select Area to Cut & Play", Toast.LENGTH_SHORT).show()
                isToastShown = true
                return
            }
        }
        with(binding.clVideo) {
            if (refreshIcon) {
                btnPlay.setImageResource(if (!exoPlayer.isPlaying) R.drawable.ic_play else R.drawable.ic_pause)
            }
            if (reset) {
                if (!exoPlayer.isPlaying) {
                    if (isEditorMode && !isCutOrTrim) {
                        exoPlayer.seekTo(0, 0L)
                        currentVideoIndex = 0
                    } else {
                        exoPlayer.seekTo(0L)
                    }
                }
                binding.zoomFrameLayout.scrollToTime(0L)
                btnPlay.setImageResource(R.drawable.ic_play)
                binding.cutTrimTimeline.setCurrentProgressValue(0f)
                exoPlayer.playWhenReady = false
            }
            if ((exoPlayer.isPlaying && toggle) || pause) {
                AppLogger.debug("TAG updatePlayControl: pause")
                btnPlay.setImageResource(R.drawable.ic_play)
                exoPlayer.pause()
            } else if ((!exoPlayer.isPlaying && toggle) || play) {
                AppLogger.debug("TAG updatePlayControl: play")
                btnPlay.setImageResource(R.drawable.ic_pause)
                exoPlayer.play()
            }
        }
    }
}
