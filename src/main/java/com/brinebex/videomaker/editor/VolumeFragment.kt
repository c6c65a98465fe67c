/*
 * Turns the SeekBar's progress into a volume fraction by dividing by 100, and follows the
 * ViewModel's selectedVideoVolume. Each user move goes to the host as a preview, and Done sends
 * the final value before closing the panel. The host activity must implement VolumeChangeListener.
 */
package com.brinebex.videomaker.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import databinding.FragmentVolumeBinding
import editing.EditorViewModel
import editing.VolumeChangeListener
import kotlin.math.roundToInt

/** Volume panel: 0..100 %; moving previews, Done stores it on the clip. */
class VolumeFragment : Fragment() {
    private lateinit var binding: FragmentVolumeBinding
    private val editorViewModel by activityViewModels<EditorViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVolumeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val listener = requireActivity() as VolumeChangeListener
        // An observed volume of 0.8 sets progress 80. With fromUser false, that sends no preview.
        editorViewModel.selectedVideoVolume.observe(viewLifecycleOwner) { binding.sbVolume.progress = (it * 100).roundToInt() }
        binding.sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.tvVolume.text = "$progress %"
                // Progress 80 is sent as 0.8, and the true flag marks a preview.
                if (fromUser) listener.onVolumeChanged(progress / 100f, true)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Sets the label before any observed value arrives.
        binding.tvVolume.text = "${binding.sbVolume.progress} %"
        binding.btnDone.setOnClickListener {
            // Done sends the current value with false, which marks it as the one to keep.
            listener.onVolumeChanged(binding.sbVolume.progress / 100f, false)
            closeEditorPanel()
        }
    }
}
