/*
 * Queries MediaStore for the rows of the chosen gallery mode, oldest first, and hands the cursor
 * to readBuckets with the queried URI and that mode's bucket selection method.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.provider.MediaStore

internal fun UwMediaPickerDialogFragment.loadMediaBuckets() = when (settings.galleryMode) {
    GalleryMode.ImageGallery -> {
        val provider = galleryMediaProvider
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The query can return null; the cursor goes to readBuckets unchecked and is not closed in
        // this function.
        val cursor = provider.context.contentResolver.query(
            uri, arrayOf("bucket_id", "bucket_display_name", "_data"), null, null, "date_added"
        )
        provider.readBuckets(cursor, uri, provider::getSelectionImageByBucketId)
    }
    GalleryMode.VideoGallery -> {
        val provider = galleryMediaProvider
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cursor = provider.context.contentResolver.query(
            uri, arrayOf("bucket_id", "bucket_display_name", "_data"), null, null, "date_added"
        )
        provider.readBuckets(cursor, uri, provider::getSelectionVideoByBucketId)
    }
    GalleryMode.ImageAndVideoGallery -> {
        val provider = galleryMediaProvider
        val uri = MediaStore.Files.getContentUri("external")
        // media_type 1 and 3 are MediaStore's image and video types; other rows of the files table
        // are excluded.
        val cursor = provider.context.contentResolver.query(
            uri, arrayOf("bucket_id", "bucket_display_name", "_data"), "(media_type=1 OR media_type=3)", null, "date_added"
        )
        provider.readBuckets(cursor, uri, provider::getSelectionImageAndVideoByBucketId)
    }
}
