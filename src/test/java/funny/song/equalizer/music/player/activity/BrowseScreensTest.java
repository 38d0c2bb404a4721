/*
 * Drives the library screens end to end under Robolectric, with Host.install pointed at
 * stubs/music. The assertions expect four songs from that folder. The tests cover the home counts,
 * creating, filling, renaming, trimming and deleting playlists, the song more menu, and playback
 * from the song list. Playlist contents are read back through the content resolver with
 * MediaQuery's URIs rather than from the screens. Steps that start background work are followed by
 * settle so that their results land before the next assertion.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.jalmezo.viewsdk.dialog.ChooserDialogs;
import com.jalmezo.viewsdk.dialog.InputDialogs;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.row;
import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    /**
     * Kept so a test can add more song files to the library after setup.
     */
    private host.MediaStoreStandIn mediaStore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Host.install(app, new File("stubs/music"));
    }

    @Test
    public void homeCountsTheLibraryAndOpensTheSongs() {
        MainActivityFunPlayer main = launch(MainActivityFunPlayer.class, new Intent(app, MainActivityFunPlayer.class));
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("4 songs"));
        assertTrue(texts.toString(), texts.contains("4 new"));

        main.findViewById(R.id.main_track_enter).performClick();
        // getNextStartedActivity returns the intent the click fired without launching it. The test
        // then checks it targets the common list screen with type 1, the same type later tests use
        // to open the songs list.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicCommonActivityFunPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("type", -1));
    }

    @Test
    public void aNewPlaylistHoldsTheSongsPicked() {
        MainActivityFunPlayer main = launch(MainActivityFunPlayer.class, new Intent(app, MainActivityFunPlayer.class));
        main.findViewById(R.id.new_play_list).performClick();
        InputDialogs nameDialog = (InputDialogs) ShadowDialog.getLatestDialog();
        // The name has spaces around it, and the expected title extra "Road trip" shows it is
        // trimmed before use.
        nameDialog.getEditText().setText("  Road trip ");
        nameDialog.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        long playlistId = pick.getLongExtra("playlist_id", -1);
        assertEquals("Road trip", pick.getStringExtra("title"));

        MultiSelectActivityFunPlayer multiSelect = launch(MultiSelectActivityFunPlayer.class, pick);
        ListView list = (ListView) multiSelect.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Rows 0 and 2 are picked, so exactly two map rows must exist for the new playlist once
        // the selection is confirmed.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        multiSelect.findViewById(R.id.select_text_layout).performClick();
        assertTrue(multiSelect.isFinishing());
        // The selection string is built by concatenating the numeric id, with no selection
        // arguments.
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistMapUri, new String[]{"audio_id"},
                "playlist_id = " + playlistId, null, "audio_id")) {
            assertEquals(2, c.getCount());
        }
    }

    private long[] playlistSongs(long playlistId) {
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistMapUri, new String[]{"audio_id"},
                "playlist_id = " + playlistId, null, "audio_id")) {
            // The array is sized from the cursor count and filled in the query's audio_id order.
            // The result is therefore ascending ids, not the order the songs were added.
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    private String playlistTitle(long playlistId) {
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistsUri, new String[]{"title"},
                "_id = " + playlistId, null, null)) {
            // Returns null when no playlist row has that id, which is how a deletion is detected.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Makes a playlist of the songs, added in that order, and opens it as its grid tile does. */
    private SongListActivityFunPlayer openNewPlaylist(String name, long... songs) {
        // createPlaylist returns a URI whose last path segment is the new playlist's id.
        long id = Long.parseLong(MusicUtils.createPlaylist(app, name).getLastPathSegment());
        for (long song : songs) {
            MusicUtils.addToPlaylist(app, id, song);
        }
        // getDefaultAlbumResId receives the id narrowed to int.
        Intent open = new Intent(app, SongListActivityFunPlayer.class).putExtra("id", id).putExtra("shared_name", 4)
                .putExtra("play_list_name", name).putExtra("image_res_id", MusicUtils.getDefaultAlbumResId((int) id, true));
        return launch(SongListActivityFunPlayer.class, open);
    }

    @Test
    public void aPlaylistIsRenamedLosesSongsAndIsDeleted() {
        // The playlist holds song ids 1, 2 and 4.
        SongListActivityFunPlayer songList = openNewPlaylist("Road", 1, 2, 4);
        long id = songList.getIntent().getLongExtra("id", -1);

        songList.findViewById(R.id.ivEdit).performClick();
        InputDialogs rename = (InputDialogs) ShadowDialog.getLatestDialog();
        rename.getEditText().setText("Long road");
        rename.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        // The rename is written after background work, so the title is read only after settle.
        settle();
        assertEquals("Long road", playlistTitle(id));

        RecyclerView list = (RecyclerView) songList.findViewById(R.id.recycleViewSongList);
        // A long press on a row enters selection mode with that song selected.
        row(list, "Morning Light").performLongClick();
        settle();
        // In selection mode a long press selects nothing more.
        row(list, "River Song").performLongClick();
        settle();
        songList.findViewById(R.id.btnDeleteFormThis).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        settle();
        // Removing the selected song from the playlist leaves ids 1 and 4. The next assertion
        // checks that the song's file on disk is untouched.
        assertArrayEquals(new long[]{1, 4}, playlistSongs(id));
        assertTrue(new File("stubs/music/morning_light.wav").exists());

        songList.findViewById(R.id.ivDeleteSongList).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        settle();
        // Deleting the playlist removes both its playlists row and all of its map rows.
        assertEquals(null, playlistTitle(id));
        assertArrayEquals(new long[0], playlistSongs(id));
    }

    @Test
    public void theProviderReportsOnlyWhatItWrote() {
        android.content.ContentValues unknownColumn = new android.content.ContentValues();
        unknownColumn.put("no_such_column", 1);
        // An insert naming a column the table lacks returns null rather than throwing.
        assertEquals(null, app.getContentResolver().insert(MediaQuery.playlistsUri, unknownColumn));
        // Playlists are not written in bulk.
        android.content.ContentValues playlist = new android.content.ContentValues();
        playlist.put("title", "Bulk");
        // bulkInsert on the playlists URI reports 0 rows written.
        assertEquals(0, app.getContentResolver().bulkInsert(MediaQuery.playlistsUri, new android.content.ContentValues[]{playlist}));
    }

    @Test
    public void aPlaylistKeepsItsOrderWhenOneIdIsInsideAnother() throws Exception {
        for (int i = 5; i <= 12; i++) {
            File song = temp.newFile("Song " + i + ".wav");
            // Each added song is a four-byte file. The assertions below rely on id 12 showing as
            // "Song 12".
            java.nio.file.Files.write(song.toPath(), new byte[4]);
            mediaStore.add(song);
        }
        SongListActivityFunPlayer songList = openNewPlaylist("Mixed", 2, 3, 12);
        // texts returns visible texts in layout order, so index order is row order.
        List<String> rows = texts(songList.findViewById(R.id.recycleViewSongList));
        // Newest first: 12, then 3, then 2, although "2" is inside "12".
        assertTrue(rows.toString(), rows.indexOf("Song 12") < rows.indexOf("Night Drive"));
        // Here id 3 shows as "Night Drive" and id 2 as "Morning Light", so these two checks
        // together require the order 12, 3, 2.
        assertTrue(rows.toString(), rows.indexOf("Night Drive") < rows.indexOf("Morning Light"));
    }

    @Test
    public void theSongMoreMenuAddsToANewPlaylistAndSetsTheRingtone() {
        MusicCommonActivityFunPlayer songs = launch(MusicCommonActivityFunPlayer.class,
                new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", 1));
        View riverSong = row((RecyclerView) songs.findViewById(R.id.recycleView), "River Song");
        // The more button on that row opens a PopupMenu. The shadow returns the latest one without
        // the test interacting with a window.
        riverSong.findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is activated by calling the menu's click listener directly with the menu's own
        // item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_add_to_playlist));
        settle();
        ListView choices = ((ChooserDialogs) ShadowDialog.getLatestDialog()).listView;
        shadowOf(choices).populateItems();
        // The test expects the chooser's first row to lead to the input dialog that names a new
        // playlist.
        shadowOf(choices).performItemClick(0);
        settle();
        InputDialogs name = (InputDialogs) ShadowDialog.getLatestDialog();
        name.getEditText().setText("Evening");
        name.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        settle();
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistsUri, new String[]{"_id"}, "title = 'Evening'", null, null)) {
            assertTrue(c.moveToFirst());
            // The new playlist must hold only River Song, id 4.
            assertArrayEquals(new long[]{4}, playlistSongs(c.getLong(0)));
        }

        // The same popup menu object is reused for the second action.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_set_ringtone));
        // The ringtone is expected to be the external audio content URI with the song id 4
        // appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "4"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theSongsListShowsTitlesAndArtistsAndATapPlays() throws Exception {
        MusicCommonActivityFunPlayer songs = launch(MusicCommonActivityFunPlayer.class,
                new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", 1));
        RecyclerView list = (RecyclerView) songs.findViewById(R.id.recycleView);
        List<String> rows = texts(list);
        // The visible texts include both song titles and artist names.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Last Call", "The Lamps", "River Song", "Anna Reed")));

        // Each row contributes exactly two texts, title and artist, so halving a text index gives
        // the child index. This holds only while every row shows both texts and children start at
        // the first row.
        View nightDrive = list.getChildAt(rows.indexOf("Night Drive") / 2);
        nightDrive.performClick();
        settle();
        // Tapping a row is expected to start that track on the bound playback service.
        assertEquals("Night Drive", MusicUtils.service.getTrackName());
        assertTrue(MusicUtils.service.isPlaying());
    }
}
