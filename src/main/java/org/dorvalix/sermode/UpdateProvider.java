/*
 * Serves update APKs from the app's private app-updates directory through read-only content URIs.
 * Every operation that touches a file resolves it through file(uri). That method accepts only a
 * single hash-named segment, so no URI can reach outside that directory. Reads go through openFile
 * and query, and insert, delete and update always throw.
 */
package org.dorvalix.sermode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Hands a downloaded update to the package installer as
 * content://org.dorvalix.sermode.updates/<sha256>.apk, read-only. The provider is not exported;
 * the installer reads through the URI grant AppUpdates.installer adds.
 */
public final class UpdateProvider extends ContentProvider {
    /**
     * Both URI resolution here and any code that stores updates must agree on this location under
     * the app's files directory.
     */
    static File directory(Context context) { return new File(context.getFilesDir(), "app-updates"); }

    /**
     * Only one path segment of exactly 64 lowercase hex characters plus ".apk" is accepted, so
     * "..", slashes or upper-case names never resolve; a well-formed name with no file behind it
     * also throws FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !segments.get(0).matches("[a-f0-9]{64}\\.apk")) throw new FileNotFoundException();
        File file = new File(directory(getContext()), segments.get(0));
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // resolved.
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * Reports the two OpenableColumns the installer can ask for; a malformed or absent file yields
     * null instead of an exception.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
