/*
 * A content provider that serves files from the app's cache directory: the last path segment of
 * each URI names the file. query returns one row holding the file's length under
 * OpenableColumns.SIZE and its name under every other requested column. openFile opens that file
 * in the requested mode. getType always gives text/plain, and insert, delete and update change
 * nothing.
 */
package net.jaltalia.secure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** The documents a person picks or saves to: files in the cache dir, with name and size. */
public final class TestFiles extends ContentProvider {
    static final String AUTHORITY = "net.jaltalia.secure.testfiles";

    static Uri uri(String name) { return Uri.parse("content://" + AUTHORITY + "/" + name); }

    private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // A column such as DISPLAY_NAME gets the name. If the file does not exist, SIZE is 0,
        // because File.length returns 0 for a missing file.
        for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.SIZE.equals(projection[i]) ? file(uri).length() : uri.getLastPathSegment();
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
