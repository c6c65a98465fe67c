// Stand-in for Android's media scanner as apps reach it through MediaScannerConnection.scanFile. Robolectric's own
// shadow of MediaScannerConnection only records the paths and never answers; this shadow takes its place and adds
// no methods, so scanFile runs Android's own code as on a device: on its background thread it calls the "media"
// provider's scan_file for each path (the MediaProvider stand-in, which inserts the file's row when there is none)
// and calls the listener with the path and that row's uri (null when the provider or the file is missing).
// Install: shadows=com.android.providers.media.MediaScanner in src/test/resources/robolectric.properties.
package com.android.providers.media;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScanner {
}
