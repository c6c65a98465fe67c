package crop

/** The editor host hears the crop panel's crop rectangle (pixels in from each edge). */
interface CropListener {
    fun onCropStart(top: Int, right: Int, bottom: Int, left: Int)
}
