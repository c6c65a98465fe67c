// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. Rows come from the
// real files under Environment.getExternalStorageDirectory() (rescanned on every query; Android/ and hidden folders
// skipped; duration and size probed with Debian's ffprobe), kept in an in-memory SQLite table so that callers'
// selections and sort orders work. Inserts create the file under RELATIVE_PATH/DISPLAY_NAME, openFile opens it,
// update changes the row, delete removes row and file. Pending rows (is_pending=1) are hidden from table queries.
// call answers the media scanner's scan_file (the file's row, inserted when there is none, and its uri; null for
// a missing file) and MediaStore.createDeleteRequest (a PendingIntent for the system's confirmation screen; the
// person's answer comes back to the caller as its activity result, and the stand-in deletes nothing itself).
// Register: Robolectric.buildContentProvider(MediaProvider.class).create(info) with info.authority = "media".
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.StreamInformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaProvider extends ContentProvider {
    private static final int IMAGE = 1, AUDIO = 2, VIDEO = 3;
    private static final String MIME = "mp4 video/mp4 m4v video/mp4 mkv video/x-matroska webm video/webm 3gp video/3gpp "
            + "mov video/quicktime avi video/avi ts video/mp2ts jpg image/jpeg jpeg image/jpeg png image/png gif image/gif "
            + "webp image/webp bmp image/bmp heic image/heic mp3 audio/mpeg m4a audio/mp4 aac audio/aac wav audio/x-wav "
            + "ogg audio/ogg flac audio/flac opus audio/ogg amr audio/amr";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, "
                + "title TEXT, relative_path TEXT, bucket_id INTEGER, bucket_display_name TEXT, media_type INTEGER, "
                + "mime_type TEXT, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER, "
                + "date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0, volume_name TEXT DEFAULT 'external')");
        return true;
    }

    private static File root() { return Environment.getExternalStorageDirectory(); }

    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String[] parts = MIME.split(" ");
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (int i = 0; i < parts.length; i += 2) if (parts[i].equals(ext)) return parts[i + 1];
        return null;
    }

    private static int typeOf(String mime) {
        if (mime == null) return 0;
        return mime.startsWith("image/") ? IMAGE : mime.startsWith("video/") ? VIDEO : mime.startsWith("audio/") ? AUDIO : 0;
    }

    /** The media type a table URI stands for (images/video/audio), or null for the files table. */
    private static Integer tableType(Uri uri) {
        List<String> s = uri.getPathSegments();
        String table = s.size() > 1 ? s.get(1) : "";
        if (table.equals("images")) return IMAGE;
        if (table.equals("video")) return VIDEO;
        return table.equals("audio") ? Integer.valueOf(AUDIO) : null;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : null;
    }

    /** Adds the table's media type and the row id of the URI to the caller's selection. */
    private static String where(Uri uri, String selection, List<String> args, boolean hidePending) {
        StringBuilder w = new StringBuilder("1");
        Integer type = tableType(uri);
        if (type != null) { w.append(" AND media_type=?"); args.add(0, String.valueOf(type)); }
        Long id = idOf(uri);
        if (id != null) { w.append(" AND _id=?"); args.add(type != null ? 1 : 0, String.valueOf(id)); }
        else if (hidePending) w.append(" AND is_pending=0");
        if (selection != null && !selection.trim().isEmpty()) w.append(" AND (").append(selection).append(")");
        return w.toString();
    }

    private static List<String> argList(String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) for (String a : selectionArgs) args.add(a);
        return args;
    }

    /** Brings the table in line with the files on shared storage. */
    private void scan() {
        Set<String> seen = new HashSet<>();
        walk(root(), seen);
        try (Cursor c = db.query("files", new String[]{"_data"}, "is_pending=0", null, null, null, null)) {
            while (c.moveToNext()) if (!seen.contains(c.getString(0))) db.delete("files", "_data=?", new String[]{c.getString(0)});
        }
    }

    private void walk(File dir, Set<String> seen) {
        File[] list = dir.listFiles();
        if (list == null || new File(dir, ".nomedia").exists()) return;
        for (File f : list) {
            if (f.getName().startsWith(".") || (dir.equals(root()) && f.getName().equals("Android"))) continue;
            if (f.isDirectory()) walk(f, seen);
            else if (typeOf(mimeOf(f.getName())) != 0) { seen.add(f.getAbsolutePath()); index(f, null); }
        }
    }

    /** Inserts or refreshes the row of one file; returns its id. */
    private long index(File f, ContentValues extra) {
        String path = f.getAbsolutePath();
        long modified = f.lastModified() / 1000;
        try (Cursor c = db.query("files", new String[]{"_id", "_size", "date_modified"}, "_data=?", new String[]{path}, null, null, null)) {
            if (c.moveToFirst() && extra == null && c.getLong(1) == f.length() && c.getLong(2) == modified) return c.getLong(0);
        }
        String name = f.getName(), mime = mimeOf(name);
        File parent = f.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        String rel = parent.getAbsolutePath().startsWith(root().getAbsolutePath())
                ? parent.getAbsolutePath().substring(root().getAbsolutePath().length()).replaceFirst("^/", "") + "/" : null;
        v.put("relative_path", rel);
        v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent.getName());
        v.put("media_type", typeOf(mime));
        v.put("mime_type", mime);
        v.put("_size", f.length());
        v.put("date_modified", modified);
        if (f.length() > 0) probe(path, v);
        if (extra != null) v.putAll(extra);
        v.put("_data", path);
        int updated = db.update("files", v, "_data=?", new String[]{path});
        if (updated > 0) {
            try (Cursor c = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
                c.moveToFirst();
                return c.getLong(0);
            }
        }
        v.put("date_added", modified);
        return db.insert("files", null, v);
    }

    private static void probe(String path, ContentValues v) {
        MediaInformation info = FFprobeKit.getMediaInformation(path).getMediaInformation();
        if (info == null) return;
        if (info.getDuration() != null && typeOf(v.getAsString("mime_type")) != IMAGE) {
            v.put("duration", (long) (Double.parseDouble(info.getDuration()) * 1000));
        }
        for (StreamInformation s : info.getStreams()) {
            if ("video".equals(s.getType()) && s.getWidth() != null) {
                v.put("width", s.getWidth());
                v.put("height", s.getHeight());
                break;
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        List<String> args = argList(selectionArgs);
        String w = where(uri, selection, args, true);
        return db.query("files", projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // A table URI such as the video or images one gives null here; Android's media
            // provider answers those with a directory type such as vnd.android.cursor.dir/video.
            return idOf(uri) != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String name = v.getAsString("_display_name");
        File file;
        if (v.getAsString("_data") != null) {
            file = new File(v.getAsString("_data"));
        } else {
            Integer type = tableType(uri);
            String rel = v.getAsString("relative_path");
            if (rel == null) rel = type == null ? "Download/" : type == IMAGE ? "Pictures/" : type == AUDIO ? "Music/" : "Movies/";
            if (name == null) name = String.valueOf(System.currentTimeMillis());
            File dir = new File(root(), rel);
            file = new File(dir, name);
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            for (int i = 1; file.exists(); i++) file = new File(dir, base + " (" + i + ")" + ext);
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        v.remove("_display_name");
        v.remove("relative_path");
        v.remove("_data");
        long id = index(file, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = argList(selectionArgs);
        String w = where(uri, selection, args, false);
        int n = db.update("files", values, w, args.toArray(new String[0]));
        // A finished write: refresh size, duration and dimensions of the rows just updated.
        List<String> paths = new ArrayList<>();
        try (Cursor c = db.query("files", new String[]{"_data"}, w, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        for (String p : paths) if (new File(p).exists()) index(new File(p), new ContentValues(values));
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = argList(selectionArgs);
        String w = where(uri, selection, args, false);
        try (Cursor c = db.query("files", new String[]{"_data"}, w, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", w, args.toArray(new String[0]));
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (method.equals("scan_file")) {
            File f = new File(arg);
            Uri uri = f.isFile() ? ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), index(f, null)) : null;
            out.putParcelable(Intent.EXTRA_STREAM, uri);
        } else if (method.equals("create_delete_request")) {
            // Stands for the system's confirmation screen (the real one is MediaProvider's PermissionActivity).
            Intent confirm = new Intent(method).putExtras(extras);
            out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // Other methods, such as create_write_request, create_trash_request and
            // create_favorite_request that MediaStore also sends through call, fall to
            // ContentProvider.call and give null here; Android's provider answers them with a
            // PendingIntent.
            return super.call(method, arg, extras);
        }
        return out;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = idOf(uri);
        if (id == null) throw new FileNotFoundException("No item id in " + uri);
        try (Cursor c = db.query("files", new String[]{"_data"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item " + uri);
            // The row's file is opened in the asked mode with no permission check; Android's
            // provider checks that the caller owns the item or has been granted access before
            // opening it.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
