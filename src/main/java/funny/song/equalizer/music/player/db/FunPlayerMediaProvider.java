/*
 * Exposes the app's SQLite tables through a ContentProvider, using the shared PlayerDatabaseHelper
 * instance. Each URI path under one authority maps through uriMatcher to a code, and each CRUD
 * method turns that code into a table name with its own switch before running the SQL. Writes then
 * call notifyUriChanged. For the playlist-map table it can notify a child URI ending in the
 * playlist id, so observers can tell playlists apart. Failures are caught and printed, so callers
 * get null or 0 instead of exceptions. onCreate must run before any other call, since every method
 * reads dbHelper.
 */
package funny.song.equalizer.music.player.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class FunPlayerMediaProvider extends ContentProvider {

    /**
     * Maps the six paths to codes 1 to 6; an unknown URI gives NO_MATCH (-1), which every switch
     * below treats as having no table.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("funny.song.equalizer.music.player", "audio_info", 1);
        uriMatcher.addURI("funny.song.equalizer.music.player", "audio_playlists", 2);
        uriMatcher.addURI("funny.song.equalizer.music.player", "audio_playlists_map", 3);
        uriMatcher.addURI("funny.song.equalizer.music.player", "ignore_dir", 4);
        uriMatcher.addURI("funny.song.equalizer.music.player", "audio_recent_play", 5);
        uriMatcher.addURI("funny.song.equalizer.music.player", "audio_img_cache", 6);
    }

    private PlayerDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The application context is passed because getInstance keeps whichever context builds the
        // singleton first.
        Context context = getContext().getApplicationContext();
        dbHelper = PlayerDatabaseHelper.getInstance(context);
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            if (dbHelper != null) {
                // All six codes are accepted here, so every table can be queried; an unknown URI
                // leaves the cursor null.
                db = dbHelper.getReadableDatabase();
                String tableName;
                switch (uriMatcher.match(uri)) {
                    case 1:
                        tableName = "audio_info";
                        break;
                    case 2:
                        tableName = "audio_playlists";
                        break;
                    case 3:
                        tableName = "audio_playlists_map";
                        break;
                    case 4:
                        tableName = "ignore_dir";
                        break;
                    case 5:
                        tableName = "audio_recent_play";
                        break;
                    case 6:
                        tableName = "audio_img_cache";
                        break;
                    default:
                        tableName = null;
                }
                if (tableName != null) {
                    // The caller's projection, selection, arguments and sort order pass straight
                    // through, with no grouping or having clause.
                    cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when dbHelper is missing, the URI does not match, or the query threw.
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = null;
        long id = -1;
        Uri insertUri = null;
        try {
            if (dbHelper != null) {
                db = dbHelper.getReadableDatabase();
                String tableName;
                switch (uriMatcher.match(uri)) {
                    case 1:
                        tableName = "audio_info";
                        break;
                    case 2:
                        tableName = "audio_playlists";
                        break;
                    case 3:
                        tableName = "audio_playlists_map";
                        break;
                    case 5:
                        tableName = "audio_recent_play";
                        break;
                    case 6:
                        tableName = "audio_img_cache";
                        break;
                    default:
                        tableName = null;
                }
                if (tableName != null) {
                    // These tables have a unique key, (audio_id, playlist_id), hash_text or the
                    // played audio's _id, so replace overwrites a clashing row where insert would
                    // fail: a replayed song gets its new date_play.
                    if ("audio_playlists_map".equals(tableName) ||
                            "audio_img_cache".equals(tableName) || "audio_recent_play".equals(tableName)) {
                        // A failed write returns -1 from SQLiteDatabase, and no result URI is
                        // built for it below.
                        id = db.replace(tableName, null, values);
                    } else {
                        id = db.insert(tableName, null, values);
                    }
                    long playlistId = -1;
                    if ("audio_playlists_map".equals(tableName) && values != null) {
                        try {
                            // getAsLong yields a Long; if the key is absent, unboxing null throws,
                            // which is caught here and leaves playlistId at -1, so the plain URI
                            // is notified.
                            playlistId = values.getAsLong("playlist_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    notifyUriChanged(tableName, uri, playlistId);

                    if (id != -1) {
                        insertUri = Uri.parse(uri.toString() + "/" + id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertUri;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int written = 0;
        if (values != null && uri != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tableName = null;
            switch (uriMatcher.match(uri)) {
                case 1:
                    tableName = "audio_info";
                    break;
                case 3:
                    tableName = "audio_playlists_map";
                    break;
                case 4:
                    tableName = "ignore_dir";
                    break;
                case 5:
                    tableName = "audio_recent_play";
                    break;
                case 6:
                    tableName = "audio_img_cache";
                    break;
            }
            if (tableName != null) {
                // All rows go in one transaction; a row that throws SQLException is printed and
                // skipped, so the remaining rows are still written.
                db.beginTransaction();
                if ("audio_playlists_map".equals(tableName) ||
                        "audio_img_cache".equals(tableName)) {
                    for (int i = 0; i < values.length; i++) {
                        try {
                            db.replaceOrThrow(tableName, null, values[i]);
                            written++;
                        } catch (SQLException se) {
                            se.printStackTrace();
                        }
                    }
                } else {
                    for (int i = 0; i < values.length; i++) {
                        try {
                            db.insertOrThrow(tableName, null, values[i]);
                            written++;
                        } catch (SQLException se) {
                            se.printStackTrace();
                        }
                    }
                }
                // Marking success after both loops commits every row that did not throw.
                db.setTransactionSuccessful();
                db.endTransaction();

                long playlistId = -1;
                if ("audio_playlists_map".equals(tableName) &&
                        values != null && values.length > 0) {
                    try {
                        // Only the first row's playlist_id is read, so a batch gives one
                        // notification, aimed at that row's playlist.
                        playlistId = values[0].getAsLong("playlist_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyUriChanged(tableName, uri, playlistId);
            }
        }
        // The number of rows actually written.
        return written;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            if (dbHelper != null) {
                db = dbHelper.getReadableDatabase();
                String tableName;
                switch (uriMatcher.match(uri)) {
                    case 1:
                        tableName = "audio_info";
                        break;
                    case 2:
                        tableName = "audio_playlists";
                        break;
                    case 3:
                        tableName = "audio_playlists_map";
                        break;
                    case 4:
                        tableName = "ignore_dir";
                        break;
                    case 5:
                        tableName = "audio_recent_play";
                        break;
                    case 6:
                        tableName = "audio_img_cache";
                        break;
                    default:
                        tableName = null;
                }
                if (tableName != null) {
                    count = db.delete(tableName, selection, selectionArgs);

                    long playlistId = -1;
                    // The id is taken only when the selection contains the exact text "playlist_id
                    // = ?" and the id is the first argument. Example: selection "playlist_id = ?"
                    // with args {"3"} on the map URI notifies .../audio_playlists_map/3.
                    if (selection != null && selection.contains("playlist_id = ?") &&
                            selectionArgs != null && selectionArgs.length > 0) {
                        try {
                            String id = selectionArgs[0];
                            // A non-numeric argument throws NumberFormatException here; it is
                            // caught and leaves -1.
                            playlistId = Long.valueOf(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    notifyUriChanged(tableName, uri, playlistId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            if (dbHelper != null) {
                db = dbHelper.getReadableDatabase();
                String tableName;
                switch (uriMatcher.match(uri)) {
                    case 1:
                        tableName = "audio_info";
                        break;
                    case 2:
                        tableName = "audio_playlists";
                        break;
                    case 3:
                        tableName = "audio_playlists_map";
                        break;
                    case 5:
                        tableName = "audio_recent_play";
                        break;
                    case 6:
                        tableName = "audio_img_cache";
                        break;
                    default:
                        tableName = null;
                }
                if (tableName != null) {
                    count = db.update(tableName, values, selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Only the playlist-map table with a non-negative playlistId gets a child URI; every other
     * case notifies the URI as given. Example: .../audio_playlists_map with playlistId 2 notifies
     * .../audio_playlists_map/2.
     */
    private void notifyUriChanged(String tableName, Uri uri, long playlistId) {
        if ("audio_playlists_map".equals(tableName)) {
            if (playlistId >= 0) {
                try {
                    String path = uri.toString() + "/" + playlistId;
                    Uri playlistUri = Uri.parse(path);
                    getContext().getContentResolver().notifyChange(playlistUri, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If building or notifying the child URI throws, the base URI is notified
                    // instead, so observers still learn of the change.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            } else {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

}
