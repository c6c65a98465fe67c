package editing

/** isPreview = true only previews the speed on the player; false stores it on the clip. */
interface SpeedChangeListener {
    fun onSpeedChanged(speed: Float, isPreview: Boolean)
}
