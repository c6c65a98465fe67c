package editing

/** isPreview = true only previews the volume on the player; false stores it on the clip. */
interface VolumeChangeListener {
    fun onVolumeChanged(volume: Float, isPreview: Boolean)
}
