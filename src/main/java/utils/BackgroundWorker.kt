package utils

object BackgroundWorker {
    /** Told when background work ends. */
    fun interface Listener {
        fun onFinished()
    }
}
