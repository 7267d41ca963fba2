package com.tornelin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

import org.robolectric.Robolectric;

/** Stand-in for the system's TV provider: keeps Watch Next programs (TvContract's columns) in an
 *  in-memory SQLite table, inserted and queried through TvContract.WatchNextPrograms.CONTENT_URI. */
public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, unlike the real provider's full Watch Next set, so a value for
        // any other column makes the insert fail.
        db.execSQL("CREATE TABLE watch_next_program (" + WatchNextPrograms._ID + " INTEGER PRIMARY KEY, "
                + String.join(", ", WatchNextPrograms.COLUMN_PACKAGE_NAME, WatchNextPrograms.COLUMN_TITLE,
                        WatchNextPrograms.COLUMN_EPISODE_TITLE, WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
                        WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, WatchNextPrograms.COLUMN_POSTER_ART_URI,
                        WatchNextPrograms.COLUMN_THUMBNAIL_URI, WatchNextPrograms.COLUMN_INTENT_URI)
                + ", " + WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS + " INTEGER, "
                + WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS + " INTEGER, "
                + WatchNextPrograms.COLUMN_DURATION_MILLIS + " INTEGER, "
                + WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE + " INTEGER)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored, so a single-program URI still returns every row.
        return db.query("watch_next_program", projection, selection, args, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("watch_next_program", null, values));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
