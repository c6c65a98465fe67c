/*
 * Passes the chosen frame shape to the host activity, which must implement CanvasChangeListener,
 * as soon as one of five buttons is tapped. Done only hides the panel through closeEditorPanel and
 * sends nothing.
 */
package com.brinebex.videomaker.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import databinding.FragmentCanvasBinding
import editing.CanvasChangeListener

/** Canvas panel: the player frame's aspect ratio (0 = the clip's own). */
class CanvasFragment : Fragment() {
    private lateinit var binding: FragmentCanvasBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCanvasBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast fails with ClassCastException if the host activity does not implement
        // CanvasChangeListener.
        val listener = requireActivity() as CanvasChangeListener
        with(binding) {
            // Ratios are width over height, so portrait (0.8) and story (0.5625) are below 1 and
            // wide (about 1.78) is above it.
            mapOf(btnOriginal to 0f, btnSquare to 1f, btnPortrait to 4f / 5, btnWide to 16f / 9, btnStory to 9f / 16)
                .forEach { (button, ratio) -> button.setOnClickListener { listener.onCanvasAspectRatioChanged(ratio) } }
            btnDone.setOnClickListener { closeEditorPanel() }
        }
    }
}
