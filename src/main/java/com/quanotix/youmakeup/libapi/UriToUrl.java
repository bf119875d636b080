/*
 * Resolves a picture Uri to a file path. A file Uri gives its path directly. Document Uris from
 * the external-storage, downloads and media providers become either a path or a query on a content
 * table, and every other content Uri is queried as it stands. Each failure, including any
 * exception thrown while parsing or querying, yields null.
 */
package com.quanotix.youmakeup.libapi;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picture's Uri into the path of its file (to read its EXIF data).
 */
public class UriToUrl {

    /** The file path behind a file:, content: or document Uri; null when there is none. */
    public static String get(Context ctx, Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) return uri.getPath();
            if (!"content".equals(uri.getScheme())) return null;

            Uri table = uri;
            String selection = null;
            String[] args = null;
            if (DocumentsContract.isDocumentUri(ctx, uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Document ids have the form "type:rest", so "primary:DCIM/a.jpg" gives
                // parts[0]="primary" and parts[1]="DCIM/a.jpg". An id with no colon makes parts[1]
                // throw, and the catch below turns that into null.
                String[] parts = id.split(":");
                switch (uri.getAuthority()) {
                    case "com.android.externalstorage.documents":
                        // Only the primary volume is mapped, to the external storage root plus the
                        // relative part; ids on any other volume give null.
                        return "primary".equalsIgnoreCase(parts[0]) ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
                    case "com.android.providers.downloads.documents":
                        // A "raw:" id already holds the absolute path after its four-character
                        // prefix. Any other id must be numeric, because Long.parseLong throws
                        // otherwise.
                        if (id.startsWith("raw:")) return id.substring(4);
                        table = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                        break;
                    case "com.android.providers.media.documents":
                        // A media id such as "image:42" is looked up as _ID=42 in the external
                        // files table.
                        table = MediaStore.Files.getContentUri("external");
                        selection = MediaStore.MediaColumns._ID + "=?";
                        args = new String[]{parts[1]};
                        break;
                    default:
                        return null;
                }
            }
            // For a content Uri that is not a document, table is the Uri itself and no selection
            // is used, so the DATA column of the first row is the answer. A null cursor or an
            // empty result yields null.
            try (Cursor c = ctx.getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
