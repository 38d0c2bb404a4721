/*
 * Exercises MusicUtils and MediaQuery library operations against the MediaStoreStandIn provider,
 * with the playback service bound so queue changes can be checked: playlist naming and filling,
 * deleting tracks, search with ignored folders, sharing and ringtones. The songs of stubs/music
 * are copied into a temporary folder and scanned from there, so deleteTracks removes copies rather
 * than the files under stubs/music. Results are read back through column, which returns one
 * column's values as longs in ascending order.
 */
package funny.song.equalizer.music.player.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import funny.song.equalizer.music.player.view.ShareDialog;
import host.Host;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private MediaStoreStandIn mediaStore;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With no folder, install leaves the library empty and recommends no folder; the copies
        // are scanned below instead.
        mediaStore = Host.install(app, null);
        for (File song : new File("stubs/music").listFiles()) {
            Files.copy(song.toPath(), temp.getRoot().toPath().resolve(song.getName()));
        }
        mediaStore.scan(temp.getRoot());
        // Install registered media info while the library was empty, so it runs again for the
        // scanned rows. Scanning in name order gives the copies the same ids 1 to 4 as
        // stubs/music.
        Host.addMediaInfo(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MusicUtils.bindToService(activity, null);
        // Runs the service connection callback so MusicUtils.service is set before the tests use
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns one column of the matching rows as longs, sorted by that column; no match gives an
     * empty array.
     */
    private long[] column(Uri uri, String column, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, column)) {
            long[] values = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                values[i] = c.getLong(0);
            }
            return values;
        }
    }

    @Test
    public void playlistsAreCreatedUnderFreeNamesAndFilled() {
        // The first request gets the plain name Road because none exists yet; later requests get
        // the next suffix, Road (2) and then Road (3).
        Uri first = MusicUtils.createPlaylist(app, MusicUtils.uniquePlaylistName(app, "Road"));
        String second = MusicUtils.uniquePlaylistName(app, "Road");
        assertEquals("Road (2)", second);
        long secondId = Long.parseLong(MusicUtils.createPlaylist(app, second).getLastPathSegment());
        assertEquals("Road (3)", MusicUtils.uniquePlaylistName(app, "Road"));
        // With both names equal, Road (2) is kept; when they differ, the next free name, Road (3),
        // comes back.
        assertEquals("Road (2)", MusicUtils.renamePlaylist(app, "Road (2)", "Road (2)"));
        assertEquals("Road (3)", MusicUtils.renamePlaylist(app, "Road", "Road (2)"));

        long firstId = Long.parseLong(first.getLastPathSegment());
        MusicUtils.addToPlaylist(app, firstId, 3);
        // Track 3 is added twice but leaves one map row, so a duplicate entry is skipped.
        MusicUtils.addToPlaylist(app, firstId, 3);
        ContentValues[] rows = new ContentValues[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = new ContentValues();
            rows[i].put("audio_id", i + 1);
            rows[i].put("playlist_id", secondId);
        }
        // The bulk form takes ready map rows, here audio ids 1 and 2 for the second playlist.
        MusicUtils.addToPlaylist(app, rows);
        assertArrayEquals(new long[]{3}, column(MediaQuery.playlistMapUri, "audio_id", "playlist_id = " + firstId));
        assertArrayEquals(new long[]{1, 2}, column(MediaQuery.playlistMapUri, "audio_id", "playlist_id = " + secondId));
    }

    @Test
    public void deletingTracksRemovesFilesRowsPlaylistEntriesAndQueueItems() throws Exception {
        // Queue [1, 2, 3] and a playlist entry for track 2, so deleting has queue items and
        // playlist rows to clear.
        MusicUtils.playAll(app, new long[]{1, 2, 3}, 0, false, -5);
        MusicUtils.addToPlaylist(app, 1, 2);
        ArrayList<String> paths = new ArrayList<>();
        // The paths are read before deleting, while the rows that hold them still exist.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_id IN (2, 3)", null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }

        // Returns the count deleted. Afterwards the files, the library rows, the playlist rows and
        // the queue items of 2 and 3 are gone, leaving library ids [1, 4] and queue [1].
        assertEquals(2, MusicUtils.deleteTracks(app, new long[]{2, 3}));
        for (String path : paths) {
            assertFalse(new File(path).exists());
        }
        assertArrayEquals(new long[]{1, 4}, column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", null));
        assertArrayEquals(new long[0], column(MediaQuery.playlistMapUri, "audio_id", "audio_id = 2"));
        assertArrayEquals(new long[]{1}, MusicUtils.service.getQueue());
    }

    @Test
    public void searchFindsTitlesAndArtistsOutsideIgnoredFolders() {
        // The query matches two songs by title or artist.
        ArrayList<?> found = MediaQuery.searchSongs(app, "lamps");
        assertEquals(2, found.size());
        ArrayList<String> folders = new ArrayList<>();
        folders.add(temp.getRoot().getAbsolutePath());
        // Every copy lives in the temp root, so ignoring that folder hides all matches.
        MediaQuery.addIgnoreDirs(app, folders);
        assertTrue(MediaQuery.searchSongs(app, "lamps").isEmpty());
    }

    @Test
    public void aSongIsSharedAndSetAsRingtone() {
        MusicUtils.shareSong(activity, 4);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The default ringtone becomes the song's content URI, the external audio URI with its id
        // appended.
        MusicUtils.setRingtone(app, 4);
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "4"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // No row has id 99, so no new dialog opens and the latest is still the one for id 4.
        MusicUtils.shareSong(activity, 99);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
