package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.content.Context
import android.database.Cursor
import android.net.Uri

/** One album: a MediaStore bucket with its newest file as cover. */
data class MediaBucket(val bucketId: String, val name: String, val coverPath: String, var count: Int = 0)

/** Builds the picker's albums from MediaStore rows and the per-album selections. */
class GalleryMediaProvider(val context: Context) {
    fun getSelectionImageByBucketId(bucketId: String) = "bucket_id=$bucketId"
    fun getSelectionVideoByBucketId(bucketId: String) = "bucket_id=$bucketId"
    fun getSelectionImageAndVideoByBucketId(bucketId: String) = "(media_type=1 OR media_type=3) AND bucket_id=$bucketId"

    /** Rows come oldest first, so walking back gives each album its newest file as cover; counts use the album's selection. */
    fun readBuckets(cursor: Cursor?, uri: Uri, selectionOf: (String) -> String): ArrayList<MediaBucket> {
        val buckets = LinkedHashMap<String, MediaBucket>()
        cursor?.use { c ->
            if (c.moveToLast()) do {
                val id = c.getString(c.getColumnIndexOrThrow("bucket_id")) ?: continue
                if (id !in buckets) buckets[id] = MediaBucket(
                    id, c.getString(c.getColumnIndexOrThrow("bucket_display_name")) ?: "",
                    c.getString(c.getColumnIndexOrThrow("_data")) ?: ""
                )
            } while (c.moveToPrevious())
        }
        for (bucket in buckets.values) {
            bucket.count = context.contentResolver.query(uri, arrayOf("_id"), selectionOf(bucket.bucketId), null, null)
                ?.use { it.count } ?: 0
        }
        return ArrayList(buckets.values)
    }
}
