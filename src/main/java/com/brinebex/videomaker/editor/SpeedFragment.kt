/*
 * Turns the SeekBar's integer progress into a speed by dividing by 10, and follows the ViewModel's
 * selectedVideoSpeed. Each user move goes to the host as a preview, and Done sends the final value
 * before closing the panel. The host activity must implement SpeedChangeListener.
 */
package com.brinebex.videomaker.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import databinding.FragmentSpeedBinding
import editing.EditorViewModel
import editing.SpeedChangeListener
import kotlin.math.roundToInt

/** Speed panel: 0x..2x in 0.1 steps; moving previews, Done stores it on the clip. */
class SpeedFragment : Fragment() {
    private lateinit var binding: FragmentSpeedBinding
    private val editorViewModel by activityViewModels<EditorViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSpeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val listener = requireActivity() as SpeedChangeListener
        // An observed speed is scaled back, so 1.5 sets progress 15. That change updates the
        // label, but with fromUser false it sends no preview.
        editorViewModel.selectedVideoSpeed.observe(viewLifecycleOwner) { binding.sbSpeed.progress = (it * 10).roundToInt() }
        binding.sbSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.tvSpeed.text = "${speed()}x"
                // The true flag marks a preview; Done sends the same value with false.
                if (fromUser) listener.onSpeedChanged(speed(), true)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Sets the label before any observed value arrives.
        binding.tvSpeed.text = "${speed()}x"
        binding.btnDone.setOnClickListener {
            listener.onSpeedChanged(speed(), false)
            closeEditorPanel()
        }
    }

    /**
     * Progress 15 gives 1.5, shown as "1.5x".
     */
    private fun speed() = binding.sbSpeed.progress / 10f
}
