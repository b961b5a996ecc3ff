package ro.cymerel.fexdroid;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares the report zip with other apps.
 * <p>
 * Everything is refused except a plain file name that is a log zip in the reports directory.
 * Served: the zip itself, read-only, and its name and size, which is all the sharing needs.
 */
public final class ReportProvider extends ContentProvider {

    /** The authority a file of ours is shared under: the "content://<this>/<name>" part. */
    static String authority(Context c) {
        // Must equal the authority the provider is declared under, or the URIs from uriOf resolve
        // to nothing.
        return c.getPackageName() + ".reports";
    }

    /** A content:// URI for a report zip.  The path is the file's name, nothing else. */
    static Uri uriOf(Context c, File zip) {
        // appendPath encodes the name, giving the single path segment fileOf accepts.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(c))
                .appendPath(zip.getName())
                .build();
    }

    private File fileOf(Uri uri) {
        Context c = getContext();
        // getContext() is null before the provider is attached. Anything but exactly one segment
        // is refused.
        if (c == null || uri.getPathSegments().size() != 1) return null;
        String name = uri.getLastPathSegment();
        // getLastPathSegment is decoded, so an encoded %2F arrives here as '/'; that is why '/'
        // and ".." are checked.
        if (name == null || !name.startsWith("Bloodborne-logs-") || !name.endsWith(".zip")
                || name.indexOf('/') >= 0 || name.contains("..")) return null;
        try {
            File dir = LogReport.reportsDir(getContext()).getCanonicalFile();
            File f = new File(dir, name).getCanonicalFile();
            // Comparing canonical paths refuses links that resolve outside the reports directory;
            // isFile refuses directories and missing files.
            if (dir.equals(f.getParentFile()) && f.isFile()) return f;
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; every call resolves its file on demand.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A refused URI has no type.
        return fileOf(uri) != null ? "application/zip" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        // Only the exact mode "r" is served. Any write mode fails the same way as an unknown file.
        if (f == null || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = fileOf(uri);
        if (f == null) return null;
        // Without a projection, name and size are what a receiver needs to label and size the
        // stream.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than name and size are returned as null.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only: nothing can be added, removed or changed through the provider.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
