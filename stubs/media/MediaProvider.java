/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. SDK 35 asks it to scan
 * a file: address the app hands to another app (MediaStore.scanFile, e.g. the camera intent's output); it answers
 * with a content address for that file, one number per file scanned. Set up by the start and the tests, not the
 * app's manifest.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

public class MediaProvider extends ContentProvider {

    private final ArrayList<String> scanned = new ArrayList<String>();

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!method.equals("scan_file")) {
            return null;
        }
        if (!scanned.contains(path)) {
            scanned.add(path);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), scanned.indexOf(path) + 1));
        return out;
    }

    @Override
    public boolean onCreate() { return true; }

    /**
     * Queries give null and inserts, updates and deletes do nothing, unlike the device's media
     * provider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
