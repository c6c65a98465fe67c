package editing

/** init = true only previews the speed on the player; false stores it on the clip. */
interface SpeedChangeListener {
    fun onSpeedChanged(f: Float, init: Boolean)
}
