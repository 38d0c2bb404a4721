/*
 * Stand-in for the device's MediaStore (authority "media"), part of the Robolectric host: it scans
 * the audio files of one folder into an SQLite table "audio" (title, artist and album from a WAV
 * file's INFO chunk, duration and size from the file) and serves MediaStore.Audio Media, Albums and
 * Artists rows from it, so the app's raw selections such as
 * "_data in (select _data from audio where ...)" run as they would on a device.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MediaStoreStandIn extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"audio", "audio", "albums", "albums", "artists", "artists"};

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#", "audio/artists", "audio/artists/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], i);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                + " album TEXT, album_id INTEGER, album_key TEXT, duration INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, is_music INTEGER)");
        // album_art is always NULL here, unlike Android's MediaStore, which fills it for albums
        // that have art.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, NULL AS album_art,"
                + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        return true;
    }

    /** Adds every audio file of the folder, in name order; returns how many were added. */
    public int scan(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(wav|mp3|ogg|m4a|flac)"));
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            add(file);
        }
        return files.length;
    }

    /** Adds one file as a MediaStore audio row and returns its id. */
    public long add(File file) throws IOException {
        String[] tags = readWavTags(file);
        String name = file.getName();
        String title = tags[0] != null ? tags[0] : name.substring(0, name.lastIndexOf('.'));
        String artist = tags[1] != null ? tags[1] : "<unknown>";
        String album = tags[2] != null ? tags[2] : file.getParentFile().getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        // Any non-.wav file is typed audio/mpeg here, ogg and flac included, unlike Android's
        // MediaStore, which records each file's own type.
        values.put("mime_type", name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", artist);
        values.put("artist_id", idOf("artist", artist));
        values.put("artist_key", artist.toLowerCase());
        values.put("album", album);
        values.put("album_id", idOf("album", album));
        values.put("album_key", album.toLowerCase());
        // Only WAV files yield tags and a duration here; other formats get duration 0 and a
        // file-name title, unlike Android's MediaStore, which reads their metadata.
        values.put("duration", tags[3] != null ? Long.parseLong(tags[3]) : 0);
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", 1);
        return db.insert("audio", null, values);
    }

    /** The id of an artist or album: the one it already has, else one past the largest. */
    private long idOf(String column, String value) {
        try (Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ?", new String[]{value})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Title, artist, album and duration (ms) of a RIFF WAVE file; nulls where it has none. */
    static String[] readWavTags(File file) throws IOException {
        String[] tags = new String[4];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) {
                return tags;
            }
            in.skipBytes(8);
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                String chunk = new String(id, StandardCharsets.US_ASCII);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data") && byteRate > 0) {
                    tags[3] = String.valueOf(size * 1000 / byteRate);
                } else if (chunk.equals("LIST")) {
                    in.skipBytes(4);
                    while (in.getFilePointer() + 8 <= next) {
                        in.readFully(id);
                        int length = Integer.reverseBytes(in.readInt());
                        byte[] text = new byte[length];
                        in.readFully(text);
                        if ((length & 1) == 1) {
                            in.skipBytes(1);
                        }
                        int index = Arrays.asList("INAM", "IART", "IPRD").indexOf(new String(id, StandardCharsets.US_ASCII));
                        if (index >= 0) {
                            tags[index] = new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
                        }
                    }
                }
                in.seek(next);
            }
        }
        return tags;
    }

    private SQLiteQueryBuilder builder(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES[match]);
        if (match % 2 == 1) {
            builder.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return builder(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return builder(uri).delete(db, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return builder(uri).update(db, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts throw in this stub, while Android's MediaStore accepts them.
        throw new UnsupportedOperationException("The library is filled by scanning files");
    }

    @Override
    public String getType(Uri uri) {
        // getType is always null here, unlike Android's MediaStore, which names each URI's MIME
        // type.
        return null;
    }
}
