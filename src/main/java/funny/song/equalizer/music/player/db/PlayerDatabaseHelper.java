/*
 * Owns the fun_music.db schema at version 1. getInstance lazily builds one shared helper, and the
 * first open of the database runs onCreate, which calls createTables. createTables drops the
 * tables, then recreates them along with a trigger that removes a playlist's map rows when the
 * playlist is deleted, and seeds one playlist. onUpgrade is empty.
 */
package funny.song.equalizer.music.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayerDatabaseHelper extends SQLiteOpenHelper {
    public PlayerDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private static PlayerDatabaseHelper instance;

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static PlayerDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerDatabaseHelper(context, "fun_music.db", null, 1);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db, 1, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static void createTables(SQLiteDatabase db, int version, int minUpgradeVersion) {
        // Dropping first means the CREATE statements below always start from empty tables,
        // whatever existed before.
        db.execSQL("DROP TRIGGER IF EXISTS audio_playlists_cleanup");
        db.execSQL("DROP TABLE IF EXISTS audio_playlists");
        db.execSQL("DROP TABLE IF EXISTS audio_playlists_map");
        db.execSQL("DROP TABLE IF EXISTS ignore_dir");
        db.execSQL("DROP TABLE IF EXISTS audio_recent_play");
        db.execSQL("DROP TABLE IF EXISTS audio_img_cache");

        // create all tables
        db.execSQL("CREATE TABLE IF NOT EXISTS audio_playlists("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "delete_able INTEGER DEFAULT 1"
                + ");"
        );
        // The unique (audio_id, playlist_id) pair keeps a song from being listed twice in one
        // playlist, and lets the provider's replace overwrite a repeat.
        db.execSQL("CREATE TABLE IF NOT EXISTS audio_playlists_map("
                + "_id INTEGER PRIMARY KEY,"
                + "audio_id INTEGER NOT NULL,"
                + "playlist_id INTEGER NOT NULL,"
                + "constraint uk_audio_playlists_map unique (audio_id,playlist_id)"
                + ");"
        );

        // create cleanup triggers
        db.execSQL("CREATE TRIGGER IF NOT EXISTS audio_playlists_cleanup DELETE ON audio_playlists"
                + " BEGIN "
                + "DELETE FROM audio_playlists_map WHERE playlist_id"
                + " = old._id;"
                + "END");

        // table of recently played audio
        db.execSQL("CREATE TABLE audio_recent_play("
                + "_id INTEGER PRIMARY KEY,"
                + "date_play INTEGER"
                + ")");

        // hash_text is the primary key, so each hash holds one cache_id, and a replace keeps the
        // newest.
        db.execSQL("CREATE TABLE IF NOT EXISTS audio_img_cache ( "
                + "hash_text TEXT PRIMARY KEY,"
                + "cache_id INTEGER NOT NULL"
                + ");");

        // Seeds a playlist with _id 1 titled 'favorite' and delete_able 0, so a default playlist
        // exists right after creation.
        db.execSQL("INSERT INTO audio_playlists"
                + " (_id,title,delete_able)"
                + " VALUES (1,'favorite',0)");

        // ignore_dir has no key or unique constraint, so the same folder can be stored more than
        // once.
        db.execSQL("CREATE TABLE IF NOT EXISTS ignore_dir ( "
                + "folder TEXT NOT NULL "
                + " );");
    }
}
