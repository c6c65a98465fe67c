/*
 * Runs the home screen. Each feature button or drawer item stores a feature name in selectedName,
 * checks permissions, then shows PickerBottomSheet. The PickerCallback methods gather paths from
 * the media picker or from camera capture. processSelection then files those paths into
 * selectedFilePath or multipleFilesPath, and intentToActivity opens the editor, compress or
 * video-to-audio screen. selectedName must be set before a selection arrives, because it decides
 * both single or list mode and the target screen. Back press opens a full-screen exit dialog with
 * a banner, and onResume clears the app's external files directory and may start an in-app review.
 */
package com.brinebex.videomaker.activities

import adview.AdViewWrapper
import ads.BannerAdLoader
import ads.NativeAdLoader
import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.brinebex.videomaker.App
import com.brinebex.videomaker.R
import com.brinebex.videomaker.editor.EditorActivity
import com.brinebex.videomaker.pickerchooser.PickerBottomSheet
import com.brinebex.videomaker.savedvideos.SavedVideosActivity
import com.brinebex.videomaker.videocompress.VideoCompressActivity
import com.brinebex.videomaker.videotoaudio.VideoToAudioActivity
import com.farimarwat.permissionmate.PMate
import com.farimarwat.permissionmate.PermissionMate
import com.farimarwat.permissionmate.PermissionMateListener
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import config.AdConfig
import databinding.ActivityMainBinding
import databinding.ExitDialogBinding
import kotlinx.coroutines.launch
import logging.AppLogger
import picker.PickerCallback
import utils.FileHelper
import utils.MediaPickerLauncher
import utils.SharedPrefUtils
import utils.StorageUtils
import utils.getPhysicalScreenRectDp
import utils.saveImage
import editing.EditorViewModel
import java.io.File
import java.io.IOException

class MainActivity :
    AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    PickerCallback {
    /**
     * Assigned in onCreate; onResume and onDestroy check isInitialized before touching it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created on first access. The "SFisPremiumPurchased" flag read through it lets
     * processSelection skip waiting for an ad and lets onResume hide the ad container.
     */
    private val sharedPrefUtils by lazy { SharedPrefUtils(this) }
    private lateinit var toggle: ActionBarDrawerToggle
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    /**
     * Logs install progress only. The percentage uses Long arithmetic: 5,000,000 of 20,000,000
     * bytes gives 500,000,000 / 20,000,000 = 25. A total of 0 throws ArithmeticException, which
     * the catch logs. The listener is registered in checkUpdate and unregistered in onDestroy.
     */
    private val listener = InstallStateUpdatedListener { installState ->
        if (installState.installStatus() == InstallStatus.DOWNLOADING) {
            val bytesDownloaded = installState.bytesDownloaded()
            val totalBytesToDownload = installState.totalBytesToDownload()
            try {
                AppLogger.log("TAG Downloading Update " + bytesDownloaded * 100 / totalBytesToDownload + "%")
            } catch (e: Exception) {
                AppLogger.log("TAG Installer: " + e.message)
            }
        } else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            AppLogger.log("TAG An update has been downloaded $installState")
        }
    }
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; openCameraIntent is the only caller of launch.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only a RESULT_OK result is handled. isCameraFile lets the path join the list in
                // merge or editor mode. A camera that wrote into cameraFile answers with no uri.
                processSelection(result.data?.data?.let { FileHelper.getPathFromUri(this, it) } ?: cameraFile?.path, null, isCameraFile = true)
            }
        }
    lateinit var reviewManager: ReviewManager
    lateinit var reviewInfo: ReviewInfo
    lateinit var adView: AdViewWrapper
    lateinit var nativeAd: NativeAdLoader
    lateinit var permissionMate: PermissionMate
    /**
     * selectedName picks the mode. Merge and editor collect multipleFilesPath; every other feature
     * uses the single selectedFilePath. Both are reset by onGallerySelected and openCameraIntent
     * before a new pick.
     */
    var selectedName = "";var selectedFilePath = "";var multipleFilesPath = mutableListOf<String>()
    /** The file the camera is asked to record into (MediaStore.EXTRA_OUTPUT). */
    private var cameraFile: File? = null

    /**
     * A new dialog and binding are built on each back press. setCancelable(false) means only the
     * three buttons close it, and each one first destroys the banner in adViewHolder[0]. That slot
     * stays null until ExitDialogCallback runs, which is why the calls use ?. .
     */
    private fun initExitScreenDialog() {
        // Holds the banner shown in the dialog once it has loaded
        val adViewHolder = arrayOfNulls<AdViewWrapper>(1)
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val exitDialogBinding = ExitDialogBinding.inflate(layoutInflater)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(exitDialogBinding.root)
        exitDialogBinding.btnCancel.setOnClickListener {
            adViewHolder[0]?.destroy()
            dialog.dismiss()
        }
        exitDialogBinding.btnRate.setOnClickListener { view: View? ->
            adViewHolder[0]?.destroy()
            dialog.dismiss()
            val marketIntent = "market://details?id=$packageName"
            val gotoGooglePlay = Intent(Intent.ACTION_VIEW, marketIntent.toUri())
            // NO_HISTORY keeps the store activity out of the history stack once the user leaves
            // it.
            gotoGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            // Without a store app the market link cannot open, so the store page is tried instead.
            try {
                startActivity(gotoGooglePlay)
            } catch (e: ActivityNotFoundException) {
                FileHelper.openAppOnGooglePlay(this)
            }
        }
        // finishAffinity closes this activity and the ones below it in the task with the same
        // affinity, which is how the app exits.
        exitDialogBinding.btnExit.setOnClickListener {
            adViewHolder[0]?.destroy()
            dialog.dismiss()
            finishAffinity()
        }
        exitDialogBinding.tvMessage.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove the listener immediately after the layout pass
                exitDialogBinding.tvMessage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Now measured dimensions are available
                val width = exitDialogBinding.tvMessage.width.toFloat()
                // Converts pixels to dp for logging only: 540 px at densityDpi 480 is 540 / (480 /
                // 160) = 180 dp.
                val widthInDp = width / (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
                AppLogger.debug("TAG TextView width in dp: $width $widthInDp")
            }
        })

        dialog.show()
        // The current window attributes are copied, widened to MATCH_PARENT in both directions and
        // written back, so the dialog covers the whole screen over the overlay colour.
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(dialog.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.attributes = wmlp
        dialog.window?.setBackgroundDrawableResource(com.brinebex.videomaker.R.color.overlayColor85)

        // AT_MOST with the screen width plus an UNSPECIFIED height gives the message's natural
        // size capped at the screen width. On a 1080 px screen, text wanting 900 px measures 900,
        // and text wanting 1500 px is held to 1080. That width becomes the banner width.
        exitDialogBinding.tvMessage.measure(
            View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val dialogWidth = exitDialogBinding.tvMessage.measuredWidth
        val dialogHeight = exitDialogBinding.tvMessage.measuredHeight
        AppLogger.debug("TAG ExitDialog: $dialogWidth $dialogHeight")

        // The loader is given tvLoadAdd, the "loading" view. ExitDialogCallback later hides that
        // view and adds the banner to the container root.
        val adContainer = exitDialogBinding.adContainer.tvLoadAdd
        val adRemoveClickListenerCallback = ExitDialogCallback(adViewHolder, exitDialogBinding)
        BannerAdLoader.loadBanner(
            this,
            adContainer,
            false,
            dialogWidth,
            adRemoveClickListenerCallback
        )
    }

    /**
     * isFunctionalityPerformed is cleared before requesting, so later onResume calls skip the
     * review until other code sets the flag again. The flow is launched only when the request
     * succeeds; a failed request is dropped silently.
     */
    private fun initInAppReview() {
        val manager = ReviewManagerFactory.create(this)
        reviewManager = manager
        FileHelper.isFunctionalityPerformed = false
        val flow = reviewManager.requestReviewFlow()
        flow.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                reviewInfo = request.result
                reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener { flowTask ->
                    AppLogger.debug("TAG " + flowTask.result)
                }
            }
        }
    }

    /**
     * Routing uses type: compress goes to VideoCompressActivity, video_to_mp3 goes to
     * VideoToAudioActivity, and trim, cut, split, merge and editor all go to EditorActivity. The
     * "pickedFile" extra is a String in single modes and an ArrayList<String> in merge or editor
     * mode, so the receiving screen must read the matching type.
     */
    private fun intentToActivity(type: String) {
        App.instance.setCameraOpeningCallback(null)
        AdConfig.showInterstitial = false
        var activity: Class<*> = EditorActivity::class.java
        if (type == getString(com.brinebex.videomaker.R.string.compress))
            activity = VideoCompressActivity::class.java
        else if (type == getString(com.brinebex.videomaker.R.string.video_to_mp3))
            activity = VideoToAudioActivity::class.java
        val intent = Intent(this, activity)
        AppLogger.log("TAG intentToActivity: $selectedName $selectedFilePath $multipleFilesPath")
        intent.putExtra("type", type)
        if (selectedName != getString(com.brinebex.videomaker.R.string.merge) && selectedName != getString(
                com.brinebex.videomaker.R.string.editor
            )
        )
            intent.putExtra("pickedFile", selectedFilePath)
        else {
            // putStringArrayListExtra needs an ArrayList. The copy also detaches the extra from
            // multipleFilesPath, which is cleared on the next pick and in onDestroy.
            val arrayList = ArrayList(multipleFilesPath)
            intent.putStringArrayListExtra("pickedFile", arrayList)
        }
        startActivity(intent)
    }

    /**
     * In single mode a null path keeps the previous selectedFilePath, which the pick methods set
     * to "". In list mode a non-null paths replaces the list by reference. path is appended only
     * for camera or ad-wait calls, so a gallery merge of [a, b] with path a stays [a, b]. A camera
     * shot x in editor mode turns the cleared list into [x]. With waitForAd set, the next screen
     * opens here only if the ad failed or the user is premium.
     */
    fun processSelection(
        path: String?,
        paths: MutableList<String>?,
        isCameraFile: Boolean = false,
        waitForAd: Boolean = false
    ) {
        if (selectedName != getString(com.brinebex.videomaker.R.string.merge) && selectedName != getString(
                com.brinebex.videomaker.R.string.editor
            )
        ) {
            if (path != null) selectedFilePath = path
        } else {
            if (paths != null) multipleFilesPath = paths
            if ((isCameraFile || waitForAd) && path != null) multipleFilesPath.add(path)
        }
        AppLogger.log("TAG processSelection: $selectedName $multipleFilesPath $selectedFilePath ${AdConfig.adFailedToLoad}")
        // When an ad is expected, the next screen is opened only if no ad can be shown
        if (!waitForAd || AdConfig.adFailedToLoad || sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
            intentToActivity(selectedName)
        }
    }

    /**
     * Clears the previous selection, then proceeds only when some app handles
     * ACTION_VIDEO_CAPTURE. If createVideoFile throws IOException, file is null and nothing is
     * launched.
     */
    private fun openCameraIntent() {
        selectedFilePath = ""
        multipleFilesPath.clear()
        val takePictureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (takePictureIntent.resolveActivity(this.packageManager) != null) {
            // Create the File where the video should go
            val file: File? = try {
                FileHelper.createVideoFile(this)
            } catch (ex: IOException) {
                // Error occurred while creating the File
                AppLogger.debug("TAG dispatchTakePictureIntent: " + ex.message)
                null
            }
            if (file != null) {
                // The authority packageName + ".provider" must match the FileProvider declared in
                // the manifest, or getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(
                    this,
                    this.packageName + ".provider",
                    file
                )
                AppLogger.debug("TAG dispatchTakePictureIntent: $photoURI ${photoURI.path}")
                // Stored before launching so the result callback can fall back to this path when
                // the camera returns no uri.
                cameraFile = file
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                setResult(RESULT_OK, takePictureIntent)
                launcher.launch(takePictureIntent)
            }
        }
    }

    /**
     * Needs nativeAd to be assigned already; initViews creates it on the line before calling this.
     */
    private fun initNativeAd() {
        nativeAd.loadNativeAd(
            binding.adContainer.nativeAdLayout.nativeAdView,
            binding.adContainer.nativeAdLayout.root,
            AdConfig.admobNativeAdRC,
            binding.adContainer.tvLoadAdd,
            binding.adContainer.root
        )
    }

    /**
     * Merge and editor open the picker in multi-select mode. A null file list becomes empty, so
     * processSelection receives a null path and an empty list. The first path doubles as the
     * single-mode selection.
     */
    override fun onGallerySelected() {
        selectedFilePath = ""
        multipleFilesPath.clear()
        MediaPickerLauncher.openPicker(
            this,
            selectedName == getString(com.brinebex.videomaker.R.string.merge) || selectedName == getString(
                com.brinebex.videomaker.R.string.editor
            )
        ) { files, _ ->
            val paths = files.orEmpty().map { it.mediaPath }
            processSelection(paths.firstOrNull(), paths.toMutableList())
        }
    }

    override fun onCameraSelected() {
        openCameraIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated before initViews, because every init step reads views from
        // it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Each resume deletes everything under the app's external files root. Any failure is
            // only logged, so the screen still resumes.
            val path = getExternalFilesDir("")
            if (path != null) StorageUtils.deleteFilesAndFolders(path)
        } catch (e: Exception) {
            AppLogger.debug("TAG onResume: " + e.message)
        }
        if (!this::binding.isInitialized) return
        // Restarts the looping background video, which pauses while the activity is in the
        // background.
        binding.videoView.start()
        if (sharedPrefUtils.getBoolean("SFisPremiumPurchased")) {
            // For premium users, a screen shorter than 750 dp drops the ad container from layout
            // with GONE. Taller screens only hide it with INVISIBLE, so the layout keeps its
            // space.
            val isSmallDevice = getPhysicalScreenRectDp(this).height() < 750f
            binding.adContainer.root.visibility = if (isSmallDevice) View.GONE else View.INVISIBLE
        }
        if (FileHelper.isFunctionalityPerformed) initInAppReview()
    }


    private fun checkUpdate() {
        // The progress listener is registered before the query, so download progress of an
        // accepted update is logged. An immediate update starts only when one is available and
        // IMMEDIATE is allowed; request code 100 tags the flow.
        appUpdateManager.registerListener(listener)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        AppLogger.log("TAG Checking for updates")
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    AppLogger.log("TAG Update available")
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 100)
                } else AppLogger.log("TAG No Update available")
            } else AppLogger.log("TAG No Update available")
        }
    }

    private fun goToSavedVideos() {
        // The saved-videos screen opens only through runWithPermission, the same gate
        // launchChooser uses.
        FileHelper.runWithPermission(this) {
            val intent = Intent(this, SavedVideosActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initBackPressCallback() {
        // Enabled from the start and tied to this activity's lifecycle. An open drawer is closed
        // first; otherwise the exit dialog appears, so back never finishes the activity directly.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isOpen)
                    binding.drawerLayout.close()
                else initExitScreenDialog()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun initDrawer() {
        //Drawer Nav View
        val navView = binding.navView
        navView.setNavigationItemSelectedListener(this)
        // A null tint keeps each menu icon's own colours, and the text is forced to white.
        navView.itemIconTintList = null
        navView.itemTextColor = ColorStateList.valueOf(Color.WHITE)
        binding.btnMenu.setOnClickListener { binding.drawerLayout.open() }
        // The toggle listens to drawer events, and syncState aligns its indicator with the
        // drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.drawer_open, R.string.drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
    }

    private fun initPermissions() {
        // The list depends on API level. Camera is always requested. WRITE_EXTERNAL_STORAGE is
        // added below 30, and READ_EXTERNAL_STORAGE below 33. From 33 the three media reads and
        // POST_NOTIFICATIONS are added instead. So API 29 asks for 3 permissions, API 31 for 2 and
        // API 34 for 5.
        val permissions = mutableListOf(
            PMate(
                Manifest.permission.CAMERA,
                "Camera permission is required to work app correctly"
            )
        )
        if (SDK_INT < Build.VERSION_CODES.R) {
            permissions.add(
                PMate(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "Write Storage permission is required to work app correctly"
                )
            )
        }
        if (SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(
                PMate(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Read Storage permission is required to work app correctly"
                )
            )
        } else {
            permissions.add(
                PMate(
                    Manifest.permission.READ_MEDIA_VIDEO,
                    "Videos files permission is required to work app correctly"
                )
            )
            permissions.add(
                PMate(
                    Manifest.permission.READ_MEDIA_AUDIO,
                    "Audio files permission is required to work app correctly"
                )
            )
            permissions.add(
                PMate(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    "Image files permission is required to work app correctly"
                )
            )
            permissions.add(
                PMate(
                    Manifest.permission.POST_NOTIFICATIONS,
                    "Notification permissions is required to work app correctly"
                )
            )
        }
        // permissionMate must be built before any button click, because launchChooser calls
        // start() on it. The listener callbacks only log results.
        permissionMate = PermissionMate.Builder(this)
            .setPermissions(permissions)
            .setListener(object : PermissionMateListener {
                override fun onError(error: String) {
                    AppLogger.info("TAG $error")
                }

                override fun onComplete(permissionsgranted: List<PMate>) {
                    AppLogger.info("TAG Permission Granted: ${permissionsgranted.size}")
                    permissionsgranted.forEach {
                        AppLogger.log("TAG onComplete: ${it.permission}")
                    }
                }

                override fun onPermission(permission: String, granted: Boolean) {
                    AppLogger.info("TAG,Permission: $permission Granted: $granted")
                }
            }).build()
        permissionMate.start()
    }

    private fun initVideo() {
        // lifecycleScope runs this on the main thread and cancels it with the activity. The
        // completion listener restarts playback, so the raw video loops.
        lifecycleScope.launch {
            val videoView = binding.videoView
            try {
                videoView.setVideoURI(Uri.parse("android.resource://$packageName/${com.brinebex.videomaker.R.raw.loading_video}"))
                videoView.setOnCompletionListener { videoView.start() }
                videoView.start()
            } catch (e: Exception) {
                AppLogger.log("TAG initVideo: ${e.message}")
            }
        }
    }

    private fun initViews() {
        // The saved image path is handed to AdConfig as the watermark image before any feature
        // screen can open.
        val imagePath = saveImage(this)
        AdConfig.setWaterMarkImagePath(imagePath)
        val animScaleUp =
            AnimationUtils.loadAnimation(this, com.brinebex.videomaker.R.anim.scale_up)
        val animScaleDown =
            AnimationUtils.loadAnimation(this, com.brinebex.videomaker.R.anim.scale_down)
        // Scale up runs once, and its end starts scale down; nothing here starts scale up again
        // after that.
        animScaleUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                binding.pulseView.startAnimation(animScaleDown)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        binding.pulseView.startAnimation(animScaleUp)
        sharedPrefUtils.putBoolean("SFFirstOnBoarding", true)
        // Order matters: permissionMate and nativeAd are assigned before the buttons that use them
        // are wired.
        checkUpdate()
        initPermissions()
        initBackPressCallback()
        nativeAd = NativeAdLoader(this)
        initNativeAd()
        val viewModel = ViewModelProvider(this)[EditorViewModel::class.java]
        binding.btnTrim.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.trim)) }
        binding.btnMerge.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.merge)) }
        binding.btnSavedVideos.setOnClickListener { goToSavedVideos() }
        binding.btnVideoToMp3.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.video_to_mp3)) }
        binding.btnCut.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.cut)) }
        binding.btnEditor.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.editor)) }
        binding.btnCompress.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.compress)) }
        binding.btnSplit.setOnClickListener { launchChooser(getString(com.brinebex.videomaker.R.string.split)) }
        binding.btnAiEffects.setOnClickListener {
            Toast.makeText(this, "Coming Soon", Toast.LENGTH_SHORT).show()
        }
        binding.btnShare.setOnClickListener { FileHelper.shareApp(this) }
        initDrawer()
        initVideo()
    }

    private fun launchChooser(name: String) {
        // start() runs on every tap. selectedName is set before the permission gate, so the picker
        // callbacks and processSelection see the new feature name.
        permissionMate.start()
        selectedName = name
        FileHelper.runWithPermission(this) { showBottomSheet() }
    }

    private fun showBottomSheet() {
        // The drawer is closed first so the sheet is not shown behind it when opened from a drawer
        // item.
        binding.drawerLayout.close()
        PickerBottomSheet.newInstance()
            .show(supportFragmentManager, PickerBottomSheet::class.java.canonicalName)
    }

    @Suppress("DEPRECATION")
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        return when (item.itemId) {
            R.id.nav_trim -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.trim))
                true
            }

            R.id.nav_cut -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.cut))
                true
            }

            R.id.nav_split -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.split))
                true
            }

            R.id.nav_merge -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.merge))
                true
            }

            R.id.nav_mp3 -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.video_to_mp3))
                true
            }

            R.id.nav_compress -> {
                launchChooser(getString(com.brinebex.videomaker.R.string.compress))
                true
            }

            R.id.nav_ai_effects -> {
                Toast.makeText(this, "Coming Soon", Toast.LENGTH_SHORT).show();
                true
            }

            R.id.nav_saved_videos -> {
                goToSavedVideos()
                true
            }

            R.id.nav_share -> {
                FileHelper.shareApp(this)
                true
            }

            R.id.nav_rate -> {
                FileHelper.openAppOnGooglePlay(this)
                true
            }

            R.id.nav_privacy_policy -> {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, "https://privacy-policy.example/".toUri())
                startActivity(browserIntent)
                true
            }

            R.id.nav_feedback -> {
                FileHelper.sendMail(this)
                true
            }

            R.id.nav_more_apps -> {
                // The market: scheme needs a store app; without one, ActivityNotFoundException
                // switches to the web page.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "market://dev?id=DEVELOPER_ID".toUri()
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/dev?id=DEVELOPER_ID".toUri()
                        )
                    )
                }
                true
            }

            else -> onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering the install listener stops update events from reaching a destroyed
        // activity. suspend releases the video view's playback resources.
        appUpdateManager.unregisterListener(listener)
        multipleFilesPath.clear()
        // adView is checked with isInitialized because it is lateinit and assigned outside this
        // class's shown methods.
        if (this::adView.isInitialized) adView.destroy()
        if (this::binding.isInitialized) binding.videoView.suspend()
    }

    /** Loads the effects catalogue into MainViewModel; onError("") reports success to EffectsFragment. */
    fun fetchEffects() {
        // The result is reported through onError as a String. An empty string means success and
        // the body is stored in effects. A failed response such as 404 "Not Found" becomes "HTTP
        // 404 Not Found", and an exception gives its message or its toString. A null onError drops
        // the result.
        val mainVM = ViewModelProvider(this)[viewmodel.MainViewModel::class.java]
        lifecycleScope.launch {
            val error = try {
                val response = com.brinebex.videomaker.aieffects.api.RetrofitHelper.getInstance()
                    .create(com.brinebex.videomaker.aieffects.api.ApiCalls::class.java).getMainEffects()
                if (response.isSuccessful) { mainVM.effects = response.body(); "" } else "HTTP ${response.code()} ${response.message()}"
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            mainVM.onError?.invoke(error)
        }
    }

    companion object {
        const val INITIAL_FLAG = 0
    }

    override fun onPause() {
        super.onPause()
        // Closing the drawer on pause means it is shut when the user returns.
        if (binding.drawerLayout.isOpen
        ) binding.drawerLayout.close()
    }

    /**
     * Reads selectedName when invoked, not when created, so it opens the screen for whichever
     * feature is current at that moment.
     */
    inner class ChooserCallback : () -> Unit {
        override fun invoke() {
            intentToActivity(selectedName)
        }
    }

}
