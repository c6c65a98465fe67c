package reelactions

/** Listener type of VideoReelsActivity.pageChangeListener. */
interface PageListener
