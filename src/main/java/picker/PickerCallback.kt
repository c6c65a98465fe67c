package picker

/**
 * A host of the picker sheet (PickerBottomSheet): the sheet calls the choice the user taps.
 */
interface PickerCallback {
    fun onGallerySelected()
    fun onCameraSelected()
}
