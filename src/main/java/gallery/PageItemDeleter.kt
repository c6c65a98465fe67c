package gallery

/** A saved-videos page told to drop the item at [index]; [name] is its tab name ("All" for every folder). */
interface PageItemDeleter {
    fun deleteItemAt(index: Int, name: String)
}
