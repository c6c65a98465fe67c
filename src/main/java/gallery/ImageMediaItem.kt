package gallery

/** An image row of the in-app media picker. */
data class ImageMediaItem(val path: String, var isSelected: Boolean)
