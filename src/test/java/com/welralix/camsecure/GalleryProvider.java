/*
 * Content provider registered under gallery.test that answers the activity's ACTION_PICK lookups
 * in tests. Every query returns one row with an orientation of "0", whatever the URI or
 * projection, and getType reports PNG. The picture bytes come from the shadow content resolver in
 * FacesTest, and the write methods change nothing.
 */
package com.welralix.camsecure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The host's gallery that answers ACTION_PICK: MediaStore's orientation column of the picture. */
public class GalleryProvider extends ContentProvider {
    static final Uri PICTURE = Uri.parse("content://gallery.test/picture");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.ORIENTATION});
        // An orientation of 0 degrees means the picked picture needs no rotation.
        cursor.addRow(new Object[] {"0"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
