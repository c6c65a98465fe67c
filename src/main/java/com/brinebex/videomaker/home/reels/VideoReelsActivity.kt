/*
 * Pages through the sample effect videos held in EffectsStore. onCreate builds the page list,
 * adding ad placeholders and a duplicated front item for non-premium users when both upload keys
 * are set, and setupPager hands the list to ReelsAdapter. A PageChangeCallback reacts to each page
 * change: updatePageAd either hides the action button on ad pages or starts downloadItem on an IO
 * coroutine, which caches the video file and posts UI tasks back. playVideo keeps a single
 * ExoPlayer, preferring the cached file over the remote url, and PlayerListener shows its state on
 * that page's holder. A file picked through pickFileLauncher reaches onFilePicked, which opens
 * AiEffectsActivity for the current item.
 */
package com.brinebex.videomaker.home.reels

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope

import base.BaseActivity

import callbacks.ClickListener
import callbacks.LauncherCallback

import com.brinebex.videomaker.AppSettings
import com.brinebex.videomaker.R
import com.brinebex.videomaker.aieffects.AiEffectsActivity
import com.brinebex.videomaker.aieffects.models.SelectedEffect
import com.brinebex.videomaker.aieffects.models.effects.Item
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

import databinding.ActivityVideoReelsBinding

import download.DownloadObserver
import download.VideoDownloader

import androidx.activity.result.contract.ActivityResultContracts

import validation.PathValidator

import listeners.ExitRequestHandler

import kotlinx.coroutines.Dispatchers


import reelactions.DialogCallback
import reelactions.DownloadListener
import reelactions.HideIntroTask
import reelactions.PageChangeCallback
import reelactions.PageListener
import reelactions.PageReadyTask
import reelactions.PickerResultCallback
import reelactions.ReelClickListener

import shared.EffectsStore

import utils.BackgroundWorker
import utils.DialogHelper
import utils.PlayerUtils
import utils.SharedPrefUtils

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class VideoReelsActivity : BaseActivity(), ExitRequestHandler {

    val binding by lazy { ActivityVideoReelsBinding.inflate(layoutInflater) }
    val prefsHelper by lazy { SharedPrefUtils(this) }
    val downloader by lazy { VideoDownloader(this) }
    /**
     * Maps a target file name to the id returned by downloader.download; a present key means that
     * file was already requested, so downloadItem skips it.
     */
    val downloadIds = mutableMapOf<String, Long>()

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Backs the adapter, so pager positions, currentPosition and playVideo indexes all count the
     * ad and front-copy entries too.
     */
    val items: ArrayList<Item> = ArrayList()
    lateinit var videoReelsAdapter: ReelsAdapter
    var player: ExoPlayer? = null
    var backgroundListener: BackgroundWorker.Listener? = null
    var pageChangeListener: PageListener? = null
    /**
     * Set by setupPager and downloadItem; onFilePicked reads it to choose which item the picked
     * file is applied to.
     */
    var currentPosition = 0
    lateinit var pickFileLauncher: ActivityResultLauncher<String>
    /**
     * Pending delayed reveal of the intro layout, kept so a later READY state or onDestroy can
     * cancel it.
     */
    var introJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        pickFileLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent(),
            PickerResultCallback(this)
        )
        // With no effects there is nothing to page through, so the screen closes right after
        // registering the picker.
        if (EffectsStore.effects.isEmpty()) {
            Toast.makeText(
                this@VideoReelsActivity,
                getString(R.string.msg_no_sample_video),
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        if (prefsHelper.isPremium()) {
            items.addAll(EffectsStore.effects)
            setupPager()
        } else {
            // Without both upload keys no ad slots are added, and the list mirrors EffectsStore
            // exactly.
            if (AppSettings.uploadKey.isEmpty() || AppSettings.uploadSecret.isEmpty()) {
                items.addAll(EffectsStore.effects)
                setupPager()
            } else {
                // Insert an ad placeholder item into the list at regular intervals
                val ad = Item("", "", "", "", 0, 0, 0, false, true)
                items.addAll(EffectsStore.effects)
                val size = items.size
                // This counts the indices divisible by 3, which is ceil(n / 3); for n = 6 reels,
                // indices 0 and 3 match, so offset = 2 and insertLimit = 8.
                val offset: Int = (0 until items.size).count { it % 3 == 0 }
                val insertLimit = size + offset
                var index = 2
                // A single reel gives a limit of 2, so no ad goes in.
                while (index < insertLimit) {
                    // Each insert shifts later items, so a step of 4 leaves three reels between
                    // ads; for n = 6 ads land at 2 and 6, giving e0 e1 ad e2 e3 e4 ad e5.
                    items.add(index, ad)
                    index += 4
                }
                // The last entry, reel or ad, is copied to index 0; the six-reel list becomes e5
                // e0 e1 ad e2 e3 e4 ad e5.
                items.add(0, items.last())
                // items.first() is now that copy, and it goes in just before the final entry, so
                // the six-reel list ends ad e5 e5 with 10 entries.
                items.add(items.size - 1, items.first())
                setupPager()
            }
        }
    }

    fun setupPager() {
        videoReelsAdapter = ReelsAdapter(items, ReelClickListener(this@VideoReelsActivity))
        binding.viewPager.adapter = videoReelsAdapter
        // Only the non-premium list with upload keys got the ads and the front item.
        val isAdsEnabled = !prefsHelper.isPremium() && AppSettings.uploadKey.isNotEmpty() && AppSettings.uploadSecret.isNotEmpty()
        // indexOf returns the first equal match, so a selection equal to the copied last entry
        // resolves to index 0, and a missing one gives -1.
        val targetIndex = items.indexOf(EffectsStore.selectedItem)
        val startIndex = if (isAdsEnabled) {
            // Both 0 and -1 become 1, so the pager never opens on the front copy.
            targetIndex.coerceAtLeast(1)
        } else {
            when {
                targetIndex < 0 -> 0
                else -> targetIndex
            }
        }
        // Registered before setCurrentItem, so the start page is selected, loaded and played.
        binding.viewPager.registerOnPageChangeCallback(PageChangeCallback(this@VideoReelsActivity, isAdsEnabled))
        binding.viewPager.setCurrentItem(startIndex, false)
        // Read back from the pager instead of taken from startIndex, so it holds the index the
        // pager actually settled on.
        currentPosition = binding.viewPager.currentItem
        binding.actionButton.setOnClickListener(ClickListener(1, this))
    }

    fun onFilePicked(uri: Uri) {
        // A uri with no path does nothing; otherwise the name and premium flag of
        // items[currentPosition] go into selectedEffect and the path travels as "pickedFile".
        uri.path?.let {
            val item = items[currentPosition]
            AppSettings.selectedEffect = SelectedEffect(
                0,
                "",
                item.name,
                item.isPremium,
            )
            val intent = Intent(this, AiEffectsActivity::class.java)
            intent.putExtra("pickedFile", it)
            startActivity(intent)
        }
    }

    /**
     * Registered in a property initializer, so it runs during construction, before the activity is
     * started, as the Activity Result API requires.
     */
    val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        LauncherCallback(this)
    )

    /**
     * Runs on an IO coroutine from updatePageAd, so every UI change is posted with runOnUiThread.
     */
    fun downloadItem(position: Int) {
        runOnUiThread(HideIntroTask(this))
        if (items.isEmpty()) return
        currentPosition = position
        val item = items[position]
        if (item.isAd) return

        val fileName = item.title.replace(" ", "") + ".mp4"
        val filePath = AppSettings.resolveMediaPath(fileName)

        // Posted ahead of the existence checks so the page is readied whether the file is cached,
        // already requested or newly requested.
        runOnUiThread(PageReadyTask(this, position))
        /** Don't go ahead if the file is already downloaded */
        if (File(filePath).exists()) return

        /** Don't download if download is in progress */
        if (downloadIds.containsKey(fileName)) return

        var downloadId: Long
        try {
            downloadId = downloader.download(
                item.url,
                fileName,
                true,
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed request yields -1 and records nothing, so a later visit to the page tries
            // again.
            downloadId = -1
        }
        if (downloadId >= 0) {
            downloadIds[fileName] = downloadId
            // The observer watches this id with a DownloadListener bound to the item and its page
            // position.
            DownloadObserver(downloader.manager, downloadId, DownloadListener(this, item, position))
        }
    }

    fun playVideo(position: Int) {
        // Releasing first keeps at most one player, and the old one goes even if the new page has
        // no holder.
        player?.release()
        val item = items[position]
        // The cached file is used only when PathValidator finds it in app data; otherwise the
        // video streams from item.url.
        val filePath =
            AppSettings.resolveMediaPath(item.title.replace(" ", "") + ".mp4")
                .takeIf { PathValidator.sourceFileExistsInAppData(it) }
                ?: item.url
        // The safe cast gives null when no holder is stored for the position; the player is then
        // still built but attached to no view.
        val pendingHolder = videoReelsAdapter.holders[position] as? ReelsAdapter.ViewHolder
        pendingHolder?.binding?.progressView?.visibility = View.VISIBLE
        player = PlayerUtils.createPlayer(true, true, filePath, this)
        player?.addListener(PlayerListener(pendingHolder, this))
        pendingHolder?.binding?.playerView?.setPlayer(player)
    }

    class PlayerListener(
        private val holder: ReelsAdapter.ViewHolder?,
        private val activity: VideoReelsActivity
    ) :
        Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    holder?.binding?.progressView?.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    holder?.binding?.progressView?.visibility = View.GONE
                    activity.player?.playWhenReady = true
                    // Cancelling first makes repeated READY states restart the 10-second timer
                    // instead of stacking reveals.
                    activity.introJob?.cancel()
                    // The flag defaults to true, so the intro keeps appearing until something
                    // stores false under "SFReelsIntro".
                    if (activity.prefsHelper.prefs.getBoolean("SFReelsIntro", true)) {
                        activity.introJob = activity.lifecycleScope.launch {
                            delay(10.seconds)
                            activity.binding.introLayout.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only playWhenReady changes, so the player keeps its media and position and onResume
        // continues from there.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops a pending reveal from touching the layout after destruction.
        introJob?.cancel()
        player?.release()
    }

    override fun onExitRequested() {
        DialogHelper.show(this, false, DialogCallback(this))
    }

    fun updatePageAd(position: Int) {
        // An ad item hides the button only while both keys are set; otherwise it is handled like a
        // reel and downloadItem returns on isAd.
        if (items[position].isAd && AppSettings.uploadKey.isNotEmpty() && AppSettings.uploadSecret.isNotEmpty()) {
            binding.actionButton.visibility = View.GONE
        } else {
            binding.actionButton.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                downloadItem(position)
            }
        }
    }
}
