/*
 * Holds column lists and content URIs for the system audio store and the app's own provider, and
 * builds SQL selections over the system audio table. Folder filters come from preferences that
 * FolderFilterTask fills with getIgnoreDirSql output; getIgnoreSelection joins them with optional
 * size and duration limits. The other helpers search songs by title or artist, add folders to the
 * ignore table, turn cursors into model lists by a numeric type code, and group files by parent
 * folder. Selections are built as raw SQL text, with single quotes doubled in paths and keywords.
 */
package funny.song.equalizer.music.player.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.LongSparseArray;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.model.ArtistInfoEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.Playlist;
import funny.song.equalizer.music.player.model.StorageData;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MediaQuery {

    public static final String[]     artistProjection         = {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
            MediaStore.Audio.Artists.ARTIST_KEY
    };

    public static final String[]     albumProjection          = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ALBUM_ART,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.ALBUM_KEY
    };

    public static final String[]     songProjection           = {
            "_id",
            "title",
            "_data",
            "album",
            "album_id",
            "artist",
            "artist_id",
            "duration",
            "title_key"
    };

    public static final String[]     songSizeProjection       = {
            "_id",
            "title",
            "album",
            "artist",
            "_size",
            "_data",
            "album_id",
            "duration"
    };

    /**
     * Lists that start with _id then _data, such as this one, fit cursorToList types 3 and 6,
     * which read those two columns by position.
     */
    public static final String[]     fileSizeProjection       = {
            "_id",
            "_data",
            "_size",
            "title_key",
            "duration"
    };

    public static final String[]     songByArtistProjection   = {
            "_id",
            "title",
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            "title_key"
    };

    public static final String[]     songByAlbumProjection    = {
            "_id",
            "title",
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            "title_key"
    };

    public static final String[]     titleProjection          = {
            "_id",
            "title",
            "_data",
            "title_key"
    };

    public static final String[]     fileInfoProjection       = {
            "_data",
            "_size",
            "date_added",
            "duration"
    };

    public static final String[]     mimeProjection           = {
            "_id",
            "_data",
            "mime_type"
    };


    // database
    public static final Uri          audioInfoUri             = Uri.parse("content://funny.song.equalizer.music.player/audio_info");
    public static final Uri          playlistsUri             = Uri.parse("content://funny.song.equalizer.music.player/audio_playlists");
    public static final Uri          playlistMapUri           = Uri.parse("content://funny.song.equalizer.music.player/audio_playlists_map");
    /**
     * Rows of the ignore-dir table carry a folder column holding a directory path;
     * FolderFilterTask, addIgnoreDirs and searchSongs read it.
     */
    public static final Uri          ignoreDirUri             = Uri.parse("content://funny.song.equalizer.music.player/ignore_dir");
    public static final Uri          recentPlayUri            = Uri.parse("content://funny.song.equalizer.music.player/audio_recent_play");
    public static final Uri          imageCacheUri            = Uri.parse("content://funny.song.equalizer.music.player/audio_img_cache");

    public static final String[]     searchProjection         = {
            "_id",
            "_data",
            "title",
            "artist",
            "album",
            "_size",
            "duration"
    };

    public static final String[]     pathTitleProjection      = {
            "_id",
            "_data",
            "title"
    };

    public static final String[]     idTitleArtistProjection  = {
            "_id",
            "title",
            "artist"
    };

    public static final String[]     idArtistTitleProjection  = {
            "_id",
            "artist",
            "title"
    };

    public static final String[]     detailProjection         = {
            "_id",
            "album",
            "artist",
            "title",
            "duration"
    };

    public static final String[]     playlistMapProjection    = {
            "audio_id",
            "playlist_id"
    };

    public static final String[]     recentPlayProjection     = {
            "_id",
            "date_play"
    };

    public static final String[]     albumSongProjection      = {
            "_id",
            "title",
            "album",
            "artist",
            "album_id"
    };

    public static final String[]     albumFileProjection      = {
            "_id",
            "album_id",
            "_data",
            "_size",
            "duration"
    };

    public static final String[]     fileDurationProjection   = {
            "_id",
            "_data",
            "_size",
            "duration"
    };

    /**
     * Holds artist_id, artist and album_id, the columns cursorToList type 0 reads by name.
     */
    public static final String[]     fullProjection           = {
            "_id",
            "artist",
            "album",
            "title",
            "_data",
            "mime_type",
            "album_id",
            "artist_id",
            "duration",
            "_size"
    };

    public static final String[]     artistIdProjection       = {
            "_id",
            "artist_id"
    };

    public static final String[]     albumArtProjection       = {
            "_id",
            "album_art"
    };

    public static final String[]     imageCacheProjection     = {
            "hash_text",
            "cache_id"
    };

    /**
     * Builds the WHERE text for song lists. The folder part comes from owner_filter_all when
     * isRemove is true, otherwise from filter_all. Each limit is on when its preference holds
     * anything other than -1; the stored value itself is not used, and a missing key counts as
     * off. Parts are joined with and, so with no folders and both limits on the result is _size >
     * 512000 and duration > 60000; with nothing set it is an empty string.
     */
    public static String getIgnoreSelection(boolean isRemove) {
        SharedPreferences sp = AppContext.getInstance().getPreferences();
        int size = sp.getInt("is_filter_music_size", -1);
        int duration = sp.getInt("is_filter_music_duraction", -1);
        StringBuilder sb = new StringBuilder();
        if (isRemove) {
            String filterStr = sp.getString("owner_filter_all",null);
            if (!TextUtils.isEmpty(filterStr)) {
                sb.append(filterStr);
            }
        } else {
            if (!TextUtils.isEmpty(sp.getString("filter_all", null))) {
                sb.append(sp.getString("filter_all", null));
            }
        }
        if (sb.length() != 0) {
            if (size != -1) {
                sb.append(" and ").append(minSizeFilter());
            }
            if (duration != -1) {
                sb.append(" and ").append(durationFilter());
            }
        } else {
            if (size != -1) {
                sb.append(minSizeFilter());
            }
            // Here sb holds at most the size limit, so its length tells whether the duration limit
            // needs a leading and.
            if (sb.length() == 0) {
                if (duration != -1) {
                    sb.append(durationFilter());
                }
            } else {
                if (duration != -1) {
                    sb.append(" and ").append(durationFilter());
                }
            }

        }
        Logger.debug("DbUtils", "getIgnoreSelect: " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns null for a null or empty list. The remove form selects songs lying directly in an
     * ignored folder, the other form selects everything else. For the single folder /m/a the
     * remove form is " (  _data like '/m/a/%' and _data not like '/m/a/%/%' ) ".
     */
    public static String getIgnoreDirSql(ArrayList<String> ignoreDirs,boolean isRemove) {
        if (ignoreDirs == null || ignoreDirs.size() == 0) {
            Logger.debug("DbUtils", "getIgnoreDirSql null");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" ( ");
        // The non-remove form ends with two closing parentheses, closing the subquery and the
        // outer group, e.g. " ( _data not in (select _data from audio where  _data like '/x/%' ...
        // ) ) "; the remove form closes its one group.
        if (!isRemove){
            sb.append("_data not in");
            sb.append(" (select _data from audio where ");
        }

        int size = ignoreDirs.size();
        for (int i = 0; i < size; i++) {
            // single quotes are doubled so the path stays inside the SQL literal
            String dir = ignoreDirs.get(i).replace("'", "''");
            // The pair keeps only files directly in the folder: /m/a/x.mp3 passes both, while
            // /m/a/sub/x.mp3 matches the second pattern and is left out. Since and binds tighter
            // than or, each folder's pair stays together when several are joined.
            sb.append(" _data like '").append(dir).append("/%'");
            sb.append(" and _data not like '").append(dir).append("/%/%'");
            if (i < size - 1) {
                sb.append(" or ");
            }
        }
        sb.append(" ) ");
        if (!isRemove) {
            sb.append(" ) ");
        }
        Logger.debug("DbUtils", " getIgnoreDirSql : " + sb.toString());
        return sb.toString();
    }

    /**
     * 512000 bytes is 500 KiB; files at or below that size fail this test.
     */
    public static String minSizeFilter() {
        return "_size > 512000";
    }

    @NonNull
    public static String durationFilter() {
        return "duration > 60000";
    }

    /**
     * Adds folders to the ignore table and returns how many rows were inserted, 0 when every
     * folder is already stored, or -1 for a null context, a null or empty list, or any failure.
     * Folders already stored are removed from the caller's own list, so the list is changed in
     * place.
     */
    public static long addIgnoreDirs( Context context,final ArrayList<String> directories) {
        if (context != null && directories != null && directories.size() != 0) {
            try {
                Cursor cursor = context.getContentResolver().query(ignoreDirUri, null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        // No projection is given, so column 0 is whatever column the provider
                        // returns first; it is compared to the list entries as a folder path.
                        String ignoreFolder = cursor.getString(0);
                        if (directories.contains(ignoreFolder)) {
                            directories.remove(ignoreFolder);
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (directories.size() == 0) {
                    return 0;
                }
                ContentValues[] values = new ContentValues[directories.size()];
                for (int i = 0; i < directories.size(); i++) {
                    ContentValues value = new ContentValues(1);
                    value.put("folder",directories.get(i));
                    values[i] = value;
                }
                return context.getContentResolver().bulkInsert(ignoreDirUri, values);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns songs whose title or artist contains the keyword, sorted by title then artist,
     * leaving out files that lie directly in an ignored folder. Returns null for a null context or
     * keyword, a null cursor, or any failure. Each item gets only id, title, album, artist and
     * path.
     */
    public static ArrayList<MusicItem> searchSongs( Context context,String keyword) {
        if (context == null || keyword == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            Logger.debug("DbUtils", "searchSongByKeyword keyword = " + keyword);
            // single quotes are doubled so the keyword stays inside the SQL literal
            final String keys = keyword.replace("'", "''");
            StringBuilder sb = new StringBuilder();
            sb.append(" ( ");
            sb.append("title").append(" like '%").append(keys).append("%' or ");
            sb.append("artist").append(" like '%").append(keys).append("%' ");
            sb.append(" ) ");
            cursor = context.getContentResolver().query(ignoreDirUri, new String[]{"folder"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Same direct-child pattern as getIgnoreDirSql, joined with or between folders;
                // isLast keeps a trailing or off the last folder.
                sb.append(" and ").append("_data").append(" not in ( select ").append("_data").append(" from audio where ");
                while (cursor.moveToNext()) {
                    String folder = cursor.getString(0).replace("'", "''");
                    sb.append("_data").append(" like '").append(folder).append("/%'");
                    sb.append(" and ").append("_data").append(" not like '").append(folder).append("/%/%'");
                    if (!cursor.isLast()) {
                        sb.append(" or ");
                    }
                }
                sb.append(" ) ");
                cursor.close();
            }
            // The cursor is closed above only when it had rows; this closes an empty one before
            // the variable is reused.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, searchProjection,
                    sb.toString(), null, "title" + "," + "artist", null);

            if (cursor != null) {
                ArrayList<MusicItem> itemList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    MusicItem item = new MusicItem();
                    item.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.album = cursor.getString(cursor.getColumnIndex("album"));
                    item.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    item.path = cursor.getString(cursor.getColumnIndex("_data"));
                    itemList.add(item);
                }
                Logger.debug("DbUtils", itemList.toString());
                return itemList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    public static String nullToEmpty(String value) {
        return TextUtils.isEmpty(value)? "": value;
    }

    /**
     * Turns a cursor into a list by type: 1 gives MusicItems, 0 gives per-artist ArtistInfoEntry
     * totals, 3 and 6 give StorageData with id and path, and any other type returns null. The
     * cursor is closed in every non-null case, so callers must not use it afterwards; a read
     * failure returns null.
     */
    public static List cursorToList(int type, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (type == 1) {
            try {
                ArrayList<MusicItem> songList = new ArrayList<>();
                while (cursor.moveToNext()) {

                    MusicItem item = new MusicItem();
                    // Columns are read by position, so the cursor must hold id, title, artist and
                    // path in that order.
                    item.id = cursor.getLong(0);
                    item.title = cursor.getString(1);
                    item.artist = cursor.getString(2);
                    item.path = cursor.getString(3);
                    songList.add(item);
                }
                return songList;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (type == 0) {
            try {
                LongSparseArray<Playlist> array = new LongSparseArray<>();
                // Rows are grouped by artist_id with a Playlist as accumulator: songIds collects
                // distinct album ids and createdTime goes up by one per row. Rows (artist 5, album
                // 10), (5, 10), (5, 11) give one entry with albumCount 2 and createdTime raised by
                // 3, which becomes trackCount.
                while (cursor.moveToNext()) {
                    Playlist playlist;
                    long artistId = cursor.getLong(cursor.getColumnIndex("artist_id"));
                    String artist = cursor.getString(cursor.getColumnIndex("artist"));
                    long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    if (array.get(artistId) == null) {
                        playlist = new Playlist();
                        playlist.id = artistId;
                        playlist.name = artist;
                        playlist.songIds = new ArrayList<>();
                        playlist.songIds.add(albumId);
                        playlist.createdTime = playlist.createdTime + 1;
                    } else {
                        playlist = array.get(artistId);
                        if (!playlist.songIds.contains(albumId)) {
                            playlist.songIds.add(albumId);
                        }
                        playlist.createdTime = playlist.createdTime + 1;
                    }
                    array.put(artistId, playlist);
                }
                ArrayList<ArtistInfoEntry> itemList = new ArrayList<>();
                // LongSparseArray keeps its keys sorted, so entries come out in ascending artist
                // id.
                for (int i = 0; i < array.size(); i++) {
                    Playlist pl = array.valueAt(i);
                    ArtistInfoEntry entry = new ArtistInfoEntry();
                    entry.id = pl.id;
                    entry.artist = pl.name;
                    entry.albumCount = pl.songIds.size();
                    entry.trackCount = pl.createdTime;
                    itemList.add(entry);
                }
                array.clear();
                return itemList;
            }  catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (type == 3 || type == 6) {
            try {
                ArrayList<StorageData> itemList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    StorageData item = new StorageData();
                    item.id = cursor.getLong(0);
                    item.path = cursor.getString(1);
                    itemList.add(item);
                }
                return itemList;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Groups the given files by their parent folder and counts the songs in each folder.
     */
    public static ArrayList<StorageData> groupByFolder(ArrayList<StorageData> folders) {
        if (folders == null)
            return null;
        try {
            ArrayList<StorageData> itemList = new ArrayList<>();
            ListIterator<StorageData> iterator = folders.listIterator();
            while (iterator.hasNext()) {
                StorageData info = iterator.next();
                StorageData item = new StorageData();
                String path = info.path.trim();
                // A path whose last slash is missing or at index 0, such as x.mp3 or /x.mp3, is
                // skipped; /sd/Music/a.mp3 gives path /sd/Music and folder name Music.
                int lastIndex = path.lastIndexOf("/");
                if (lastIndex <= 0)
                    continue;
                String folder = path.substring(0, lastIndex);
                item.path = folder;
                item.folderName = folder.substring(folder.lastIndexOf("/") + 1, folder.length());
                // A match is found through StorageData's equals, and the stored entry is replaced
                // by the new one carrying the count plus one, so folders keep first-seen order. A
                // null path throws inside the loop and makes the whole call return null.
                if (itemList.contains(item)) {
                    int index = itemList.indexOf(item);
                    item.songCount = itemList.get(index).songCount + 1;
                    itemList.set(index, item);
                } else {
                    item.songCount = 1;
                    itemList.add(item);
                }
            }
            return itemList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
