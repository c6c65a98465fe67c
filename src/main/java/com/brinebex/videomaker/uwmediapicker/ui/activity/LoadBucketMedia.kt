/*
 * Lists the images, videos or both in one bucket, picked by the settings' gallery mode, as
 * ImageMediaItem and VideoMediaItem entries flagged when their path is already selected. Each
 * branch queries MediaStore by the bucket's id, walks the cursor from its last row, skips repeated
 * or invalid paths and closes the cursor before returning. The branches differ in the table
 * queried, the columns read and the items built.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.provider.MediaStore
import gallery.ImageMediaItem
import gallery.VideoMediaItem
import validation.PathValidator

// Items are read from the newest entry backwards; an interrupted thread yields an empty list.
internal fun UwMediaPickerDialogFragment.loadBucketMedia(index: Int): ArrayList<Any> {
    // The selected paths are copied once here, so selections changed during the scan do not affect
    // the flags.
    val selectedPathList = selectedMediaList.map { it.mediaPath }
    return when (settings.galleryMode) {
        GalleryMode.ImageGallery -> {
            val provider = galleryMediaProvider
            // An index outside mediaBucketsList throws before any query is made.
            val bucketId = mediaBucketsList[index].bucketId
            val cursor = provider.context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_data"), "bucket_id=$bucketId", null, "date_added"
            )
            val items = ArrayList<Any>()
            val imagePaths = HashSet<String>()
            // moveToLast returns false for an empty result, so an empty bucket or a null cursor
            // gives an empty list.
            if (cursor != null && cursor.moveToLast()) {
                do {
                    if (Thread.interrupted()) {
                        cursor.close()
                        return ArrayList()
                    }
                    val path = cursor.getString(cursor.getColumnIndex("_data"))
                    // The set drops later rows repeating a kept path; rejected paths are not added
                    // to it, so repeats of them are validated again.
                    if (!imagePaths.contains(path) && PathValidator.isValid(path)) {
                        items.add(ImageMediaItem(path, selectedPathList.contains(path)))
                        imagePaths.add(path)
                    }
                } while (cursor.moveToPrevious())
            }
            // On an interrupt the cursor was already closed inside the loop; this covers the
            // normal end.
            cursor?.close()
            items
        }
        GalleryMode.VideoGallery -> {
            val provider = galleryMediaProvider
            val bucketId = mediaBucketsList[index].bucketId
            val cursor = provider.context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_data", "duration", "_size"), "bucket_id=$bucketId", null, "date_added"
            )
            val items = ArrayList<Any>()
            val videoPaths = HashSet<String>()
            if (cursor != null && cursor.moveToLast()) {
                do {
                    if (Thread.interrupted()) {
                        cursor.close()
                        return ArrayList()
                    }
                    val path = cursor.getString(cursor.getColumnIndex("_data"))
                    if (!videoPaths.contains(path) && PathValidator.isValid(path)) {
                        // Duration and size are read only for kept rows; size is passed on as the
                        // column's string form.
                        val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                        val size = cursor.getString(cursor.getColumnIndex("_size"))
                        items.add(VideoMediaItem(duration, path, size, selectedPathList.contains(path)))
                        videoPaths.add(path)
                    }
                } while (cursor.moveToPrevious())
            }
            cursor?.close()
            items
        }
        GalleryMode.ImageAndVideoGallery -> {
            val provider = galleryMediaProvider
            val bucketId = mediaBucketsList[index].bucketId
            val uri = MediaStore.Files.getContentUri("external")
            // media_type 1 and 3 are MediaStore's image and video types, so no other kinds of
            // files come back.
            val selection = "(media_type=1 OR media_type=3) AND bucket_id=$bucketId"
            val cursor = provider.context.contentResolver.query(
                uri, arrayOf("media_type", "_data", "duration", "_size"), selection, null, "date_added"
            )
            val items = ArrayList<Any>()
            // Images and videos keep separate path sets, so the same path may appear once as each
            // kind.
            val imagePaths = HashSet<String>()
            val videoPaths = HashSet<String>()
            if (cursor != null && cursor.moveToLast()) {
                do {
                    if (Thread.interrupted()) {
                        cursor.close()
                        return ArrayList()
                    }
                    val mediaType = cursor.getInt(cursor.getColumnIndex("media_type"))
                    val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                    // Every row that is not a video, which the selection leaves as images only, is
                    // built as an image.
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        val path = cursor.getString(cursor.getColumnIndex("_data"))
                        if (!videoPaths.contains(path) && PathValidator.isValid(path)) {
                            val size = cursor.getString(cursor.getColumnIndex("_size"))
                            items.add(VideoMediaItem(duration, path, size, selectedPathList.contains(path)))
                            videoPaths.add(path)
                        }
                    } else {
                        val path = cursor.getString(cursor.getColumnIndex("_data"))
                        if (!imagePaths.contains(path) && PathValidator.isValid(path)) {
                            items.add(ImageMediaItem(path, selectedPathList.contains(path)))
                            imagePaths.add(path)
                        }
                    }
                } while (cursor.moveToPrevious())
            }
            cursor?.close()
            items
        }
    }
}
