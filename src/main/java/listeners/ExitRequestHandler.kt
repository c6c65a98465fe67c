package listeners

/** A screen that confirms before it is left. */
interface ExitRequestHandler {
    fun onExitRequested()
}
