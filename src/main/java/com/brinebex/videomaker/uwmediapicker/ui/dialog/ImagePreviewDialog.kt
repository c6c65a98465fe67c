/*
 * Holds its only state, the path, in the arguments bundle: showFor stores it and then shows the
 * dialog, and onCreateView reads it back to build a single ImageView. Because the path lives in
 * arguments, it can be read again when the fragment is recreated.
 */
package com.brinebex.videomaker.uwmediapicker.ui.dialog

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Shows a picked file large: the image itself, or a video's first frame. Tap closes it. */
class ImagePreviewDialog : DialogFragment() {
    fun showFor(manager: FragmentManager, path: String) {
        // This must be set before show(), because onCreateView calls requireArguments(), which
        // throws when no bundle was set.
        arguments = bundleOf("path" to path)
        show(manager, ImagePreviewDialog::class.java.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val path = requireArguments().getString("path")
        // BitmapFactory returns null for files it cannot decode, such as videos. Only then is the
        // frame at time 0 taken, and any exception from the retriever leaves the bitmap null,
        // giving an empty view.
        val bitmap = BitmapFactory.decodeFile(path) ?: try {
            MediaMetadataRetriever().run { setDataSource(path); getFrameAtTime(0).also { release() } }
        } catch (e: Exception) {
            null
        }
        return ImageView(requireContext()).apply {
            adjustViewBounds = true
            setImageBitmap(bitmap)
            setOnClickListener { dismiss() }
        }
    }
}
