/*
 * A fragment with four seek bars and two buttons. Crop turns the bars' percent values into pixel
 * insets of the current clip, passes them to the hosting activity through CropListener and closes
 * the panel. Close only closes it.
 */
package com.brinebex.videomaker.videocrop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinebex.videomaker.editor.closeEditorPanel
import com.brinebex.videomaker.editor.editorActivity
import crop.CropListener
import databinding.FragmentVideoCropBinding

/** Crop panel: each edge is cut in by 0..45 % of the clip's size. */
class VideoCropFragment : Fragment() {
    private lateinit var binding: FragmentVideoCropBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVideoCropBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnCrop.setOnClickListener {
            // With no clip selected, the first clip is used, and first() throws if the editor's
            // list is empty.
            val clip = editorActivity.selectedVideo ?: editorActivity.videos.first()
            // Top and bottom scale the clip height, while left and right scale its width,
            // multiplying before the integer division: a 1080 px tall clip at 10 gives 1080*10/100
            // = 108 px. The argument order follows onCropStart(top, right, bottom, left), and the
            // cast throws if the host activity is not a CropListener.
            with(binding) {
                (requireActivity() as CropListener).onCropStart(
                    clip.height * sbTop.progress / 100, clip.width * sbRight.progress / 100,
                    clip.height * sbBottom.progress / 100, clip.width * sbLeft.progress / 100
                )
            }
            closeEditorPanel()
        }
        binding.btnClose.setOnClickListener { closeEditorPanel() }
    }
}
