package com.tornelin.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/** Stand-in for the Tornelin TV app (com.tornelin.tv): installs it on the Robolectric device with
 *  its com.tornelin.tv.MainActivity, and serves its share provider, content://com.tornelin.tv.share/
 *  <name>.json, from the folder stubs/tornelin; a name it lacks is not found. */
public class Tornelin extends ContentProvider {
    public static final String PACKAGE = "com.tornelin.tv";
    public static final File FILES = new File("stubs/tornelin");

    public static void install() throws Exception {
        Device.app(PACKAGE, "Tornelin", "2.4.0");
        Device.icon(PACKAGE, 0xFFAD1457);
        Device.activity(PACKAGE, PACKAGE + ".MainActivity", Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
        Robolectric.setupContentProvider(Tornelin.class, "com.tornelin.tv.share");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File f = new File(FILES, name == null ? "" : name);
        if (name == null || !name.matches("[a-z]+\\.json") || !f.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return "application/json"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
