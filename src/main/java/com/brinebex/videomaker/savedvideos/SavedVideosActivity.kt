/*
 * Shows saved media folders as tabs in a ViewPager, with a banner ad, or an empty layout when
 * there are no folders. In onCreate it asks for runtime permissions chosen by SDK level and shows
 * a loading dialog. It then scans folders on two chained background threads: the first scan fills
 * namesList, and then the "Audio" scan hands its result to FolderListRunnable on the UI thread.
 * setupViewPager builds the adapter and dismisses the dialog, and setupTabLayout sets tab titles
 * and picks between the ad and the empty layout. Deletes arrive through onDeleteFile and go
 * through a media-scan request from Android R on, or a confirmation dialog below it.
 */
package com.brinebex.videomaker.savedvideos

import adview.AdViewWrapper
import ads.BannerAdLoader
import android.Manifest
import android.app.AlertDialog
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.brinebex.videomaker.R
import com.farimarwat.permissionmate.PMate
import com.farimarwat.permissionmate.PermissionMate
import com.farimarwat.permissionmate.PermissionMateListener
import com.google.android.material.tabs.TabLayoutMediator
import databinding.ActivitySavedVideosBinding
import gallery.DeleteConfirmListener
import gallery.DialogCancelListener
import gallery.FolderListRunnable
import gallery.OnDeleteFileListener
import gallery.PageItemDeleter
import gallery.ScanCompletedListener
import gallery.TabTitleStrategy
import gallery.VideosPagerAdapter
import listeners.BackPressClickListener
import listeners.ResultCallbackHandler
import logging.AppLogger
import utils.FolderScanner
import utils.LoadingDialog
import utils.VersionUtils
import utils.SharedPrefUtils
import java.io.File
import kotlin.ReplaceWith

class SavedVideosActivity : AppCompatActivity(), OnDeleteFileListener {

    private lateinit var binding: ActivitySavedVideosBinding

    var fileList: List<File>? = null
    lateinit var viewPagerAdapter: VideosPagerAdapter

    lateinit var loadingDialog: LoadingDialog

    lateinit var intentSenderLauncher: ActivityResultLauncher<IntentSenderRequest>

    lateinit var adView: AdViewWrapper
    lateinit var permissionMate: PermissionMate

    /**
     * Folder names, one per page and in page order, because updateCurrentPage reads it by page
     * position. It is filled by the first scan on the UI thread, trimmed in setupViewPager and
     * cleared when the empty layout is shown.
     */
    var namesList: MutableList<String> = ArrayList()

    val sharedPrefUtils by lazy {
        SharedPrefUtils(this)
    }

    /**
     * TabTitleStrategy supplies the tab titles once attached. Passing false means the empty layout
     * is chosen only if namesList is empty.
     */
    fun setupTabLayout() {
        TabLayoutMediator(
            binding.tabLayout, binding.viewPager, TabTitleStrategy(this)
        ).attach()

        updateAdSettingLayout(false)
    }

    companion object {
        @JvmField
        val INITIAL_POSITION = 0
    }

    /**
     * index is the item position inside the current page. The guard returns when the current page
     * position is past the fragment list, for example while the adapter has no fragments.
     */
    fun updateCurrentPage(index: Int) {
        AppLogger.debug("TAG updateCurrentPage : " + binding.viewPager.currentItem + " " + viewPagerAdapter.fragmentList.size)
        if (binding.viewPager.currentItem >= viewPagerAdapter.fragmentList.size) return
        // Every fragment in the adapter must implement PageItemDeleter, or this cast throws.
        // namesList is read at the same position, so it must stay aligned with the pages.
        val f = viewPagerAdapter.fragmentList[binding.viewPager.currentItem] as PageItemDeleter
        f.deleteItemAt(index, namesList[binding.viewPager.currentItem])
    }

    /**
     * The item index saved by onDeleteFile before the asynchronous delete request on Android R and
     * later. It stays -1 until such a delete starts.
     */
    var position = -1

    private fun initPermissions() {
        val builder = PermissionMate.Builder(this)

        // Camera is always requested, and the storage entries depend on the SDK. On API 29 the
        // list is camera, write and read storage. On API 33 it is camera plus video, audio and
        // image media.
        val permissions = mutableListOf(
            PMate(
                Manifest.permission.CAMERA,
                "Camera permission is required to work app correctly"
            ),
        )

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions += PMate(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "Write Storage permission is required to work app correctly"
            )
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions += PMate(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                "Read Storage permission is required to work app correctly"
            )
        } else {
            permissions += PMate(
                Manifest.permission.READ_MEDIA_VIDEO,
                "Videos files permission is required to work app correctly"
            )
            permissions += PMate(
                Manifest.permission.READ_MEDIA_AUDIO,
                "Audio files permission is required to work app correctly"
            )
            permissions += PMate(
                Manifest.permission.READ_MEDIA_IMAGES,
                "Image files permission is required to work app correctly"
            )
        }

        // Results go only to PermissionResultCallback, which just logs them, so nothing on screen
        // waits for a grant.
        permissionMate = builder.setPermissions(permissions)
            .setListener(PermissionResultCallback())
            .build()
        permissionMate.start()
    }

    private fun initViews() {
        initPermissions()
        loadingDialog = LoadingDialog(this)
        // AndroidX requires registerForActivityResult before the activity reaches STARTED, so it
        // has to run here, from onCreate.
        registerDeleteRequestLauncher()
        binding.toolbar.tvTitle.text = getString(R.string.saved_videos)
        binding.toolbar.ivMenu.visibility = View.GONE

        binding.toolbar.ivBack.setOnClickListener(BackPressClickListener(4, this))

        // Shown before the scans start and dismissed in setupViewPager.
        loadingDialog.startLoadingDialog()
        Thread {
            // The second scan starts only from inside this callback, on the UI thread, after the
            // folders have been added to namesList, so the two scans never race on the list.
            FolderScanner.scanFolders("", false) { folders, _ ->
                runOnUiThread { namesList.addAll(folders); processAudioFileDir() }
            }
        }.start()


    }

    fun processAudioFileDir() {
        Thread {

            // The result is posted to the UI thread, because FolderListRunnable receives this
            // activity and runs there.
            FolderScanner.scanFolders("Audio", true) { folders, _ ->
                runOnUiThread(FolderListRunnable(folders, 0, this))
            }

        }.start()
    }

    // Requests permission to delete the file at the given path
    @RequiresApi(Build.VERSION_CODES.R)
    private fun requestDeletePermission(path: String) {

        // Starts empty and is handed to ScanCompletedListener, which MediaScannerConnection calls
        // once the scan of the path finishes.
        val uriList = arrayListOf<String>()
        //Get URI by file path
        MediaScannerConnection.scanFile(
            applicationContext,
            arrayOf(path),
            null,
            ScanCompletedListener(this,
                uriList
            )
        )


    }
    private fun registerDeleteRequestLauncher() {
        intentSenderLauncher =
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult(), ResultCallbackHandler(2, this))
    }


    fun setupViewPager() {

        AppLogger.debug("TAG setupViewPager: $namesList " + namesList.size)

        // Drop the first entry when the second one is the audio folder
        if (namesList.size == 2) {
            // Example: ["X", "Audio"] becomes ["Audio"]. Lists of any other size, or with "Audio"
            // not second, are left unchanged.
            if (namesList[1].lowercase() == "audio") {
                namesList.removeAt(0)
            }
        }

        // The adapter is also kept in viewPagerAdapter so that updateCurrentPage can read its
        // fragmentList.
        binding.viewPager.adapter = VideosPagerAdapter(this@SavedVideosActivity).also {
            viewPagerAdapter = it
        }
        // One name gives 1. For n names it gives n-1, so 3 names give 2, which keeps every page
        // alive from the first tab. An empty list gives -1, which is ViewPager2's default-limit
        // value.
        binding.viewPager.offscreenPageLimit = if (namesList.size==1) namesList.size else namesList.size-1
        loadingDialog.dismissDialog()
    }

    override fun onDeleteFile(file: File, index: Int) {

        // On R and later the index is stored and the delete goes through the media-scan request.
        // Older versions show a non-cancelable dialog whose OK button passes the file and index to
        // DeleteConfirmListener.
        if (VersionUtils.isSdkVersionAtLeastR()){
            position = index
            requestDeletePermission(file.path)
        } else {
            val alertDialog = AlertDialog.Builder(this)

            alertDialog.setCancelable(false)
                .setTitle("Do you want to delete this file?")
                .setMessage("File once deleted cannot be recovered this action cannot be reversed!")
                .setPositiveButton("Ok", DeleteConfirmListener(file, this, index))
                .setNegativeButton("Cancel", DialogCancelListener())
                .create()
                .show()
        }


    }

    class PermissionResultCallback : PermissionMateListener {
      override  fun onComplete(permissionsgranted: List<PMate>) {
            AppLogger.error("TAG Permission Granted: ${permissionsgranted.size}")
            for (permission in permissionsgranted)
                AppLogger.debug("TAG onComplete: ${permission.permission}")
        }

      override  fun onPermission(permission: String, isGranted: Boolean) {
            AppLogger.error("TAG,Permission: $permission Granted: $isGranted")
        }

      override  fun onError(error: String) {
            AppLogger.error("TAG $error")
        }


    }

    fun updateAdSettingLayout(forceEmpty: Boolean) {
        AppLogger.debug("TAG updateAdSettingLayout: " + forceEmpty)
        // The hide branch also clears namesList, so the page and name lists no longer line up
        // after it.
        val shouldHide = namesList.isEmpty() || forceEmpty
        if (shouldHide) {
            binding.tabLayout.visibility = View.GONE
            binding.viewPager.visibility = View.GONE
            binding.adContainer.root.visibility = View.GONE
            binding.emptyLayout.visibility = View.VISIBLE
            namesList.clear()
        } else {
            // In the callback, isEmpty hides the ad container. isLoading swaps the tvLoadAdd
            // placeholder for the returned ad view.
            BannerAdLoader.loadBanner(
                this@SavedVideosActivity, binding.adContainer.tvLoadAdd,{
                    adView, isEmpty, isLoading ->

                    this@SavedVideosActivity.adView = adView
                    if (isEmpty) {
                        binding.adContainer.root.visibility = View.GONE
                        return@loadBanner
                    } else if (isLoading) {
                        binding.adContainer.root.let {
                            // The index is read before the placeholder is removed, so the ad view
                            // takes the same slot in the container.
                            val index = it.indexOfChild(binding.adContainer.tvLoadAdd)
                            it.removeView(binding.adContainer.tvLoadAdd)
                            it.addView(adView, index)
                        }
                    }


                })
        }

    }

    @Deprecated("Deprecated", ReplaceWith("onBackPressedDispatcher.onBackPressed()"))
    override fun onBackPressed() {
        // Forwards to the dispatcher so that any registered back callbacks get the press first.
        super.getOnBackPressedDispatcher().onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySavedVideosBinding.inflate(layoutInflater)

        setContentView(binding.root)

        initViews()
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return

        // This runs on every resume, so the container is hidden again for premium users even after
        // a banner load has shown it.
        if (sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
            binding.adContainer.root.visibility = View.GONE
        }
    }


}
