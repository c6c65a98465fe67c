/*
 * Drives the cut/trim screen by binding a CutTrimTimelineView to the host EditorActivity's
 * ExoPlayer and keeping the two in sync. initViews takes the player from the host, registers this
 * fragment as the timeline callback, starts a main-looper polling loop and fills the duration
 * labels. Handle drags arrive through the callback methods, which seek and pause the player, write
 * the cut bounds into the host's first video and refresh the start, end and total labels. While
 * the player plays, the polling loop mirrors its position onto the timeline and keeps playback
 * inside the range (trim) or outside it (cut).
 */
package com.brinebex.videomaker.editor

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brinebex.videomaker.R
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import utils.toPreciseReadableCompleteTime
import utils.toPreciseReadableTimeMMSS
import logging.AppLogger
import databinding.FragmentCutTrimBinding
import editing.EditorViewModel

class CutTrimFragment : Fragment(), CutTrimTimelineView.Callback {

    /**
     * Inflated from the fragment's layoutInflater on first access and then reused, so
     * onCreateView, initViews and onDestroyView all share one binding.
     */
    val binding by lazy {
        FragmentCutTrimBinding.inflate(layoutInflater)
    }

    val editorViewModel by activityViewModels<EditorViewModel>()

    /**
     * Stays null until initViews runs, and also when the host is not an EditorActivity. Most uses
     * go through ?. for that reason.
     */
    var exoPlayer: ExoPlayer? = null

    var hostActivity: EditorActivity? = null

    /**
     * Assigned in initCutTrimProgress, which initViews calls before registering the observer and
     * click listeners that use it. onDestroyView also needs it assigned.
     */
    private lateinit var mHandler: Handler


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()
    }

    override fun onSeekStart(progress: Float, duration: Long) {
        AppLogger.log("TAG onSeekStart: $progress $duration")
    }

    override fun onSeekStop(position: Long) {
        AppLogger.log("TAG onStopSeek: ")
        exoPlayer?.apply {
            // A release outside the selected range pauses instead of seeking. For example, with
            // bounds 2000–8000 ms, a release at 9000 pauses where the player is, while a release
            // at 5000 seeks to 5000.
            if (position >= binding.cutTrimTimeline.rightPosition || position <= binding.cutTrimTimeline.leftPosition) {
                pause()
            } else {
                seekTo(position)
            }
        }
    }

    override fun onSeek(position: Long) {
        AppLogger.log("TAG onSeek: ${position.toPreciseReadableCompleteTime()}")
        exoPlayer?.seekTo(position)
        // Seeks on every move, then asks the host to refresh its duration text.
        hostActivity?.updateDurationText()
    }

    override fun onStartSeekProgress(progress: Float, position: Long) {
        updateTimeLabel(binding.cutTrimStart, progress, position, true)
    }

    override fun onEndSeekProgress(progress: Float, position: Long) {
        updateTimeLabel(binding.cutTrimEnd, progress, position, false)
    }

    /**
     * Shared by both handle callbacks. It seeks and pauses at the handle position, then stores it
     * as the first video's cutStartAtMs or cutEndAtMs depending on isStart. It also rewrites the
     * matching label and sets total to rightPosition − leftPosition: handles at 1500 and 6500 ms
     * give 5000 ms. If exoPlayer is null nothing changes, and any exception is only logged.
     */
    fun updateTimeLabel(
        label: TextView,
        progress: Float,
        position: Long,
        isStart: Boolean
    ) {
        try {
            exoPlayer?.apply {
                AppLogger.log("TAG, onLeftProgress: $progress ${position.toPreciseReadableCompleteTime()} ${duration.toPreciseReadableCompleteTime()}")
                seekTo(position)
                pause()
                hostActivity?.apply {
                    if (isStart) {
                        videos[0].cutStartAtMs = position
                        label.setFormattedText(
                            R.string.ct_start_time,
                            position.toPreciseReadableTimeMMSS()
                        )
                    } else {
                        videos[0].cutEndAtMs = position
                        label.setFormattedText(
                            R.string.ct_end_time,
                            position.toPreciseReadableTimeMMSS()
                        )
                    }
                }
                binding.cutTrimTimeline.apply {
                    // Reads both bounds from the timeline rather than using position, so the total
                    // also reflects the handle that did not move.
                    hostActivity?.total = rightPosition - leftPosition
                    binding.cutTrimTotal.setFormattedText(R.string.ct_total_time, (rightPosition - leftPosition).toPreciseReadableTimeMMSS())
                }
            }
        } catch (e: Exception) {
            AppLogger.log("TAG onLeftProgress: ", e)
        }
    }

    /**
     * Scoped to this fragment so it can reach the fragment's resources. The string resource is
     * formatted with value as its single argument.
     */
    fun TextView.setFormattedText(@StringRes id: Int, value: String) {
        text = this@CutTrimFragment.resources.getString(id, value)
    }

    val total: Long
        get() {
            return 0
        }


    private fun initCutTrimProgress() {
        // Polls the player while it is playing to keep the timeline and duration text in sync
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                exoPlayer?.let {
                    try {
                        val cutTrimTimeline = binding.cutTrimTimeline

                        // Fraction of the clip already played, e.g. 3000 of 12000 ms gives 0.25.
                        // It is pushed to the timeline at the end of each pass.
                        val progressValue = (it.currentPosition.toFloat() / it.duration)
                        // In TRIM mode, a position at or outside either bound sends playback back
                        // to the left bound and pauses. A position already equal to the left bound
                        // is left alone. For example, with bounds 2000–8000 ms, reaching 8010
                        // seeks to 2000 and pauses.
                        if (cutTrimTimeline.mode == CutTrimTimelineView.Mode.TRIM && cutTrimTimeline.leftPosition != it.currentPosition
                            && (it.currentPosition <= cutTrimTimeline.leftPosition || it.currentPosition >= cutTrimTimeline.rightPosition)
                        ) {
                            it.seekTo(cutTrimTimeline.leftPosition)
                            it.pause()
                        } else if (binding.cutTrimTimeline.mode == CutTrimTimelineView.Mode.CUT
                            && it.currentPosition > cutTrimTimeline.leftPosition
                            && it.currentPosition < cutTrimTimeline.rightPosition
                        ) {
                            // In CUT mode, a position strictly inside the bounds jumps to the
                            // right bound, skipping the removed section. With 2000–8000 ms,
                            // reaching 2016 jumps to 8000.
                            it.seekTo(cutTrimTimeline.rightPosition)
                        }
                        hostActivity?.updateDurationText()

                        cutTrimTimeline.currentProgressValue = progressValue
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Reschedules itself about every 16 ms only while playing. Once paused, the
                    // loop ends until the playerStateChanged observer posts a new message.
                    if (it.isPlaying) {
                        mHandler.sendEmptyMessageDelayed(0, 16)
                    }
                }
            }
        }
        // One immediate pass, so the timeline reflects the player's position before playback
        // starts.
        mHandler.sendEmptyMessage(0)
    }

    private fun initViews() {
        hostActivity = requireActivity() as? EditorActivity
        exoPlayer = hostActivity?.exoPlayer
        binding.cutTrimTimeline.callback = this
        initCutTrimProgress()
        setupDurations()
        // Restarts polling when the player reports playing and drops pending messages otherwise,
        // so no polling runs while paused.
        editorViewModel.playerStateChanged.observe(viewLifecycleOwner) {
            exoPlayer?.let { exoPlayer ->
                if (exoPlayer.isPlaying) {
                    mHandler.sendEmptyMessageDelayed(0, 10)
                } else {
                    mHandler.removeCallbacksAndMessages(null)
                }
            }
        }
        binding.playPauseButton.setOnClickListener {
            exoPlayer?.apply {
                if (isPlaying) {
                    pause()
                } else {
                    // The player is rewound and prepared only when it is not ready, for example
                    // after it ended. A position at or past the right bound, or within 50 ms of
                    // the left bound, restarts from the left bound. With bounds 2000–8000 ms, a
                    // position of 2040 qualifies.
                    if (playbackState != Player.STATE_READY) {
                        AppLogger.log("TAG playPause onceClick: $duration $currentPosition ${binding.cutTrimTimeline.rightPosition} ${binding.cutTrimTimeline.leftPosition}")
                        if (currentPosition >= binding.cutTrimTimeline.rightPosition || currentPosition <= binding.cutTrimTimeline.leftPosition + 50) {
                            exoPlayer?.seekTo(binding.cutTrimTimeline.leftPosition)
                            // Set directly so the marker moves without waiting for a polling pass.
                            binding.cutTrimTimeline.currentProgressValue =
                                binding.cutTrimTimeline.relativePos(binding.cutTrimTimeline.leftPosition)
                        }
                        prepare()
                    }
                    play()
                }
            }
        }

        binding.previousButton.setOnClickListener {
            exoPlayer?.apply {
                // Jumps to the selection start without changing the play/pause state.
                seekTo(binding.cutTrimTimeline.leftPosition)
                binding.cutTrimTimeline.currentProgressValue =
                    binding.cutTrimTimeline.relativePos(binding.cutTrimTimeline.leftPosition)
            }
        }
    }

    private fun setupDurations() {
        binding.cutTrimTimeline.apply {
            // The non-null assertions assume initViews found an EditorActivity host whose videos
            // list has a first entry. The start label shows 0, and the end and total labels show
            // that video's full duration until a handle moves.
            videoUri = Uri.parse(hostActivity!!.videos[0].originalFilePath)
            binding.cutTrimEnd.setFormattedText(R.string.ct_end_time, hostActivity!!.videos[0].durationMs.toPreciseReadableTimeMMSS())
            binding.cutTrimStart.setFormattedText(R.string.ct_start_time,  0L.toPreciseReadableTimeMMSS())
            binding.cutTrimTotal.setFormattedText(R.string.ct_total_time,  hostActivity!!.videos[0].durationMs.toPreciseReadableTimeMMSS())
            setTotalDuration(hostActivity!!.videos[0].durationMs)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timeline's coTask and the progress polling together with the view.
        binding.cutTrimTimeline.coTask?.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }

    fun isCut(): Boolean {
        return false
    }

    fun isSplit(): Boolean {
        return false
    }

    fun isTrim(): Boolean {
        return false
    }
}
