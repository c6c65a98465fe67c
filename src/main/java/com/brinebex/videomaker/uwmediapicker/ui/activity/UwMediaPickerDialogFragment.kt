package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinebex.videomaker.uwmediapicker.model.UwMediaPickerMediaModel
import databinding.UwMediaPickerBinding
import databinding.UwMediaPickerItemBinding
import dialogs.ConversionProgressDialog
import gallery.ImageMediaItem
import gallery.VideoMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.MediaFileUtils
import utils.MediaPickerLauncher

enum class GalleryMode { ImageGallery, VideoGallery, ImageAndVideoGallery }

class UwMediaPickerSettings(val galleryMode: GalleryMode, val isMultiSelect: Boolean)

/**
 * The in-app media picker: albums, then a grid of the album's media. Single select hands the tapped
 * file back at once; multi select collects files (a selected clip's "Trim" label marks it to be
 * trimmed first) until Done. Long press previews a file. Clips whose video is not H.264 are
 * transcoded first, with a progress dialog.
 */
class UwMediaPickerDialogFragment : DialogFragment() {
    lateinit var settings: UwMediaPickerSettings
    lateinit var galleryMediaProvider: GalleryMediaProvider
    var mediaBucketsList: List<MediaBucket> = emptyList()
    val selectedMediaList: ArrayList<UwMediaPickerMediaModel> = SelectionListFactory()
    var pendingTranscode: UwMediaPickerMediaModel? = null
    private var onResult: ((List<UwMediaPickerMediaModel>?, Boolean) -> Unit)? = null
    private lateinit var binding: UwMediaPickerBinding
    private var items: List<Any> = emptyList()
    private var openBucket = -1
    private val checked = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        settings = UwMediaPickerSettings(GalleryMode.VideoGallery, requireArguments().getBoolean("multi"))
        galleryMediaProvider = GalleryMediaProvider(requireContext().applicationContext)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = object : Dialog(requireContext(), theme) {
        @Deprecated("Deprecated in Java")
        override fun onBackPressed() = goBack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = UwMediaPickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvMedia.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.rvMedia.adapter = MediaAdapter()
        binding.btnBack.setOnClickListener { goBack() }
        binding.btnDone.visibility = if (settings.isMultiSelect) View.VISIBLE else View.GONE
        binding.btnDone.setOnClickListener {
            if (selectedMediaList.isEmpty()) binding.btnDone.startAnimation(BlinkAnimationFactory()) else finishSelection()
        }
        showAlbums()
    }

    private fun goBack() = if (openBucket >= 0) showAlbums() else dismiss()

    private fun showAlbums() {
        openBucket = -1
        binding.tvTitle.text = getString(com.brinebex.videomaker.R.string.picker_albums)
        load { loadMediaBuckets().also { mediaBucketsList = it } }
    }

    private fun openAlbum(index: Int) {
        openBucket = index
        binding.tvTitle.text = mediaBucketsList[index].name
        load { loadBucketMedia(index) }
    }

    private fun load(query: () -> List<Any>) {
        binding.progressBar.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { query() }
            items = list
            binding.progressBar.visibility = View.GONE
            binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            (binding.rvMedia.layoutManager as GridLayoutManager).spanCount = if (openBucket < 0) 2 else 3
            binding.rvMedia.adapter?.notifyDataSetChanged()
        }
    }

    private fun pathOf(item: Any) = when (item) {
        is ImageMediaItem -> item.path
        is VideoMediaItem -> item.path
        else -> (item as MediaBucket).coverPath
    }

    private fun onItemClick(position: Int) {
        val item = items[position]
        if (item is MediaBucket) return openAlbum(position)
        val path = pathOf(item)
        val model = UwMediaPickerMediaModel(path, item is VideoMediaItem)
        if (!settings.isMultiSelect) {
            selectedMediaList.clear()
            selectedMediaList.add(model)
            return finishSelection()
        }
        val selected = selectedMediaList.removeAll { it.mediaPath == path }.not()
        if (selected) selectedMediaList.add(model)
        if (item is VideoMediaItem) item.isSelected = selected else (item as ImageMediaItem).isSelected = selected
        binding.btnDone.text = getString(com.brinebex.videomaker.R.string.picker_done, selectedMediaList.size)
        binding.rvMedia.adapter?.notifyItemChanged(position)
    }

    private fun toggleTrim(position: Int) {
        selectedMediaList.find { it.mediaPath == pathOf(items[position]) }?.let { it.isTrim = !it.isTrim }
        binding.rvMedia.adapter?.notifyItemChanged(position)
    }

    /** Transcodes the next clip that needs it, then hands the selection back and closes. */
    fun finishSelection() {
        val activity = requireActivity()
        Thread {
            val next = selectedMediaList.firstOrNull { it.isVideo && checked.add(it.mediaPath) && needsTranscode(it.mediaPath) }
            activity.runOnUiThread { if (isAdded) handOn(next) }
        }.start()
    }

    private fun handOn(next: UwMediaPickerMediaModel?) {
        if (next != null) {
            pendingTranscode = next
            val dialog = ConversionProgressDialog(requireActivity())
            dialog.setOnCancelListener {
                cancelFFmpeg()
                checked.remove(next.mediaPath)
                pendingTranscode = null
            }
            dialog.show()
            startTranscode(next.mediaPath, ShowPathCallback(this, true, dialog), dialog)
            return
        }
        val result = ResultListFactory().apply { addAll(selectedMediaList) }
        val callback = onResult
        dismiss()
        callback?.invoke(result, result.any { it.isTrim })
    }

    private fun needsTranscode(path: String): Boolean {
        val streams = MediaFileUtils.probe(path)?.streams ?: return false
        return streams.any { it.type == "video" && it.codec != "h264" }
    }

    private fun thumbnail(item: Any, size: Int): Bitmap? = try {
        if (item is VideoMediaItem) MediaMetadataRetriever().run {
            setDataSource(item.path)
            getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size).also { release() }
        } else BitmapFactory.decodeFile(pathOf(item), BitmapFactory.Options().apply { inSampleSize = 4 })
    } catch (e: Exception) {
        null
    }

    private inner class Holder(val b: UwMediaPickerItemBinding) : RecyclerView.ViewHolder(b.root)

    private inner class MediaAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(UwMediaPickerItemBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val b = holder.b
            val path = pathOf(item)
            val model = selectedMediaList.find { it.mediaPath == path }
            b.tvName.text = when (item) {
                is MediaBucket -> "${item.name} (${item.count})"
                is VideoMediaItem -> MediaPickerLauncher.toPreciseReadableTimeMMSS(item.durationMs)
                else -> ""
            }
            b.vSelected.visibility = if (item !is MediaBucket && model != null) View.VISIBLE else View.GONE
            b.tvTrim.visibility = if (item is VideoMediaItem && model != null) View.VISIBLE else View.GONE
            b.tvTrim.alpha = if (model?.isTrim == true) 1f else 0.5f
            b.tvTrim.setOnClickListener { toggleTrim(holder.bindingAdapterPosition) }
            b.root.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
            b.root.setOnLongClickListener {
                ImagePreviewDialogFactory().showFor(childFragmentManager, path)
                true
            }
            b.ivThumb.setImageBitmap(null)
            b.ivThumb.tag = path
            viewLifecycleOwner.lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) { thumbnail(item, 256) }
                if (b.ivThumb.tag == path) b.ivThumb.setImageBitmap(bitmap)
            }
        }
    }

    companion object {
        fun newInstance(isMultiSelect: Boolean, onResult: (List<UwMediaPickerMediaModel>?, Boolean) -> Unit) =
            UwMediaPickerDialogFragment().apply {
                arguments = bundleOf("multi" to isMultiSelect)
                this.onResult = onResult
            }
    }
}
