package config

/** App-wide ad settings and the editor's shared state: ad unit names, watermark, quality and size choices. */
object AdConfig {
    /** Ad unit names (remote-config keys in the shipped app); the ad stand-in never fills them. */
    @get:JvmName("admobNativeAdRCValue")
    val admobNativeAdRC: String get() = nativeAdUnit
    private const val nativeAdUnit = "admob_native_ad"
    const val bannerAdRC = "admob_banner_ad"
    const val interstitialAdRC = "admob_interstitial_ad"

    fun getAdmobNativeAdRC(): String = nativeAdUnit

    /** Whether an interstitial should be shown before the next tool opens. */
    var showInterstitial = false

    /** Set when the full-screen ad could not be loaded, so nothing waits for it. */
    var adFailedToLoad = false

    var currentVolume = 1f
    var currentSpeed = 1f
    var lastPath = ""
        private set

    fun setLastPath(path: String) {
        lastPath = path
    }

    private var waterMarkImagePath = ""

    fun setWaterMarkImagePath(path: String) {
        waterMarkImagePath = path
    }

    fun getWaterMarkImagePath(): String = waterMarkImagePath

    private val qualities = listOf("240p", "360p", "480p", "720p", "1080p", "1440p")

    @get:JvmName("qualityListValue")
    val qualityList: List<String> get() = qualities

    fun getQualityList(): List<String> = qualities

    val sizeList: List<String> = listOf("1 MB", "2 MB", "5 MB", "10 MB", "25 MB", "50 MB", "100 MB", "250 MB")

    /**
     * The -filter_complex part that lays the watermark image (input [inputIndex]) over the video in its
     * bottom-right corner, scaled to a share of the video's width (a larger share for portrait video).
     * With isInput the video is input [label]'s video stream and the result is left unlabeled (mapped
     * by default); otherwise the video is the pad [label] and the caller appends the output label.
     */
    fun getWatermarkFilter(inputIndex: String, label: String, isLandscape: Boolean, isInput: Boolean): String {
        val video = if (isInput) "[$label:v]" else "[$label]"
        val share = if (isLandscape) "0.2" else "0.35"
        return "[$inputIndex:v]${video}scale2ref=w=iw*$share:h=ow/mdar[wm][wmbase];" +
                "[wmbase][wm]overlay=main_w-overlay_w-16:main_h-overlay_h-16"
    }
}
