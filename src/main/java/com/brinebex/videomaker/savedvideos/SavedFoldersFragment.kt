/*
 * Shows one page of saved video files in a three-column grid, and takes its own page out of the
 * activity's pager once its list is empty. onCreateView builds the binding and loading dialog,
 * then starts a background FileLoader for the page name. initAdapter rebuilds the adapter from
 * fileList, switches between the grid and the empty view, and closes the dialog. size records the
 * list length at the last rebuild, so onResume rebuilds only when fileList has changed length
 * since then. deleteItemAt removes a file from the list at once and starts a FileDeleter thread,
 * with isDeleteRequest holding off the onResume rebuild until the next initAdapter.
 */
package com.brinebex.videomaker.savedvideos

import gallery.FileDeleter
import gallery.PageItemDeleter
import gallery.VideoAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.brinebex.videomaker.R
import utils.LoadingDialog
import decoration.GridSpacingItemDecoration
import logging.AppLogger
import java.io.File
import databinding.SavedFoldersBinding

class SavedFoldersFragment(name: String = "") : Fragment(), PageItemDeleter {

    init {
        // The name travels in the arguments, so a fragment the system re-creates keeps it.
        arguments = Bundle().apply { putString(NAME, name) }
    }

    /**
     * An empty name stands for the "All" page, as the logs and the namesList removal treat it.
     */
    val name: String get() = requireArguments().getString(NAME, "")

    /**
     * Holds the list length at the last initAdapter; onResume compares against it.
     */
    var size = 0
    var fileList: MutableList<File> = ArrayList()
    private lateinit var binding: SavedFoldersBinding
    private lateinit var videoAdapter: VideoAdapter
    lateinit var dialog: LoadingDialog
    var galleryTextSize = 0f
    var galleryGridSize = 0
    val gridColumnCount = 3
    var allFragmentEmpty = 0
    /**
     * Set by deleteItemAt and cleared by initAdapter.
     */
    var isDeleteRequest = false

    companion object {
        const val DEFAULT_INDEX = 0
        private const val NAME = "name"

        /**
         * Passes false, so no further spacing decoration is added.
         */
        fun reloadFragment(fragment: SavedFoldersFragment) {
            fragment.initAdapter(false)
        }

        fun reloadActivity(activity: SavedVideosActivity) {
            activity.updateAdSettingLayout(true)
        }
    }

    override fun onResume() {
        super.onResume()
        AppLogger.info("TAG onResume: $size ${fileList.size} ${if (name.isEmpty()) "All" else name}")
        if ((size != fileList.size) && !isDeleteRequest) {
            initAdapter(false)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun initAdapter(addSpacing: Boolean) {
        AppLogger.info("TAG initAdapter: ${if (name.isEmpty()) "All" else name}")
        size = fileList.size
        isDeleteRequest = false
        videoAdapter = VideoAdapter(galleryGridSize, fileList)
        videoAdapter.setActivity(requireActivity())

        binding.recyclerView.apply {
            layoutManager = GridLayoutManager(requireContext(), gridColumnCount)
            // Each call with true adds one more decoration, so the spacing would stack.
            if (addSpacing) {
                val spacing = resources.getDimensionPixelSize(R.dimen.uwmediapicker_gallery_spacing)
                addItemDecoration(GridSpacingItemDecoration(spacing, gridColumnCount))
            }
            adapter = videoAdapter
            videoAdapter.notifyDataSetChanged()
        }

        if (fileList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyView.visibility = View.VISIBLE

            (requireActivity() as? SavedVideosActivity)?.let { activity ->
                AppLogger
                    .debug("TAG Delete Empty Fragment: ${activity.namesList} $name $this")
                // The same empty-name-to-"All" mapping used for the page title is applied here to
                // find the entry to remove.
                activity.namesList.remove(if (name.isEmpty()) "All" else name)
                activity.viewPagerAdapter.fragmentList.remove(this)
                AppLogger.debug("TAG ${activity.namesList.size}: ${activity.viewPagerAdapter.fragmentList.size}")
                // A failure from the pager update is logged and swallowed, so the dialog below is
                // still dismissed.
                try {
                    activity.viewPagerAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    AppLogger.error("TAG ${e.message}: ")
                }
            }
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            binding.emptyView.visibility = View.GONE
        }
        // Closes the dialog that updateFiles opened.
        dialog.dismissDialog()
    }

    private fun updateFiles(folderName: String) {
        AppLogger.info("TAG updateFiles: ${if (folderName.isEmpty()) "All" else folderName}")
        dialog.startLoadingDialog()
        // Loading runs off the main thread, and the dialog stays up until initAdapter dismisses
        // it.
        Thread(FileLoader(folderName, 1, this)).start()
    }

    override fun deleteItemAt(index: Int, name: String) {
        AppLogger.info("TAG,deleteItemAt: $index ${if (name.isEmpty()) "All" else name}")
        // The row leaves the list before any deletion starts. The delete thread starts only when
        // the host is a SavedVideosActivity.
        val file = fileList.removeAt(index)
        (activity as? SavedVideosActivity)?.let { activity ->
            isDeleteRequest = true
            Thread(FileDeleter(name, activity, file, this)).start()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The binding and dialog must exist before updateFiles, which opens the dialog.
        binding = SavedFoldersBinding.inflate(layoutInflater)
        dialog = LoadingDialog(requireActivity())
        updateFiles(name)

        val screenWidth = resources.displayMetrics.widthPixels
        // For example, a screen 1080 px wide gives 360 px cells.
        galleryGridSize = screenWidth / gridColumnCount
        // With three columns this takes the else branch: 14 - 3 = 11.
        galleryTextSize = when (gridColumnCount) {
            1 -> 19f
            2 -> 14f
            else -> (14 - gridColumnCount).toFloat()
        }
        return binding.root
    }
}
