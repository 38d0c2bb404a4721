/*
 * Exercises the now-playing screen: the title and lyrics on its card, the next, previous, repeat,
 * queue and favourite controls, and its state after a cancelled shared-element entry. setUp
 * installs the stubs, binds the service, queues three songs and builds a screen restored from an
 * empty Bundle. It then pauses and resumes so the screen gets playback broadcasts, and the tests
 * share that screen through the screen field. cardTitle and firstLyric read the card the flipper
 * currently shows; firstLyric reads it through private fields of LyricView.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.LyricView;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private MediaStoreStandIn mediaStore;
    private MediaPlaybackActivityFunPlayer screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Host.install(app, new File("stubs/music"));
        // Binding through a throwaway activity and settling leaves MusicUtils.service set before
        // the queue is built.
        MusicUtils.bindToService(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        settle();
        // Night Drive and Last Call are the longer songs, so the settles below do not end them.
        MusicUtils.playAll(app, new long[]{3, 1, 4}, 0, false, -5);
        // A restored screen: a fresh one only listens once its shared-element entry has played,
        // which Robolectric does not run; a restored one listens from its first broadcast on.
        screen = Robolectric.buildActivity(MediaPlaybackActivityFunPlayer.class,
                new Intent(app, MediaPlaybackActivityFunPlayer.class)).setup(new Bundle()).windowFocusChanged(true).get();
        settle();
        // Pausing and playing again sends fresh playback broadcasts, which the restored screen now
        // hears, so its card shows the playing song.
        MusicUtils.service.pause();
        MusicUtils.service.play();
        settle();
    }

    private String cardTitle() {
        View card = screen.findViewById(R.id.music_card_flipper);
        // The flipper shows one card at a time, and the title is read from the current one.
        View shown = ((android.widget.ViewFlipper) card).getCurrentView();
        return ((TextView) shown.findViewById(R.id.card_title)).getText().toString();
    }

    private String firstLyric() {
        View shown = ((android.widget.ViewFlipper) screen.findViewById(R.id.music_card_flipper)).getCurrentView();
        LyricView lyrics = (LyricView) shown.findViewById(R.id.card_lyric);
        // The lyric view must have been laid out before its lines are read.
        assertTrue(lyrics.getHeight() > 0);
        java.util.Map<Integer, Object> lines = ReflectionHelpers.getField(lyrics, "lyricLines");
        // Takes the text of the entry at key 0 in the private lyricLines map, or null when the
        // view reports that it has no lyric.
        return lyrics.getHasLyric() ? ReflectionHelpers.getField(lines.get(0), "text") : null;
    }

    @Test
    public void theCardShowsTheLyricsOfEachTrackFromAFileInUtf16() throws Exception {
        long[] ids = new long[2];
        String[] songs = {"last_call", "river_song"};
        for (int i = 0; i < 2; i++) {
            File song = temp.newFile(songs[i] + ".wav");
            Files.copy(new File("stubs/music/" + songs[i] + ".wav").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Each file starts with a line whose time is malformed, so the line at 00:00.00 must
            // be the first one kept.
            byte[] text = ("[00:0x.00]bad time\n[00:00.00]" + songs[i] + " starts\n[00:00.50]then\n").getBytes(StandardCharsets.UTF_16LE);
            ByteArrayOutputStream lrc = new ByteArrayOutputStream();
            // The little-endian byte-order mark FF FE is written by hand because Java's UTF_16LE
            // encoder does not add one.
            lrc.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
            lrc.write(text);
            Files.write(new File(temp.getRoot(), songs[i] + ".lrc").toPath(), lrc.toByteArray());
            // Keeps the id the media store assigns, so the two copies are queued in this order.
            ids[i] = mediaStore.add(song);
        }
        Host.addMediaInfo(app);
        MusicUtils.playAll(app, ids, 0, false, -5);
        settle();
        assertEquals("last_call starts", firstLyric());
        // Next moves to river_song, whose own lyric file must replace the first.
        screen.findViewById(R.id.btn_next).performClick();
        settle();
        assertEquals("river_song starts", firstLyric());
    }

    @Test
    public void nextAndPreviousMoveTheServiceAndTheCardFollows() throws Exception {
        assertEquals("Night Drive", cardTitle());
        // Holds the bitmap shown before next, to check that it is not recycled while the next art
        // is loaded off the UI thread.
        android.graphics.Bitmap shown = ReflectionHelpers.getField(screen, "albumArt");
        screen.findViewById(R.id.btn_next).performClick();
        // Runs the click's main-thread work once and then waits 500 ms for the art thread without
        // settling, so the held bitmap is checked before the UI thread swaps it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        // The art thread has loaded the next art; the held one is recycled only on the UI thread.
        assertFalse(shown.isRecycled());
        settle();
        // The queue 3, 1, 4 started at 3, so next reaches id 1, Last Call, and previous returns to
        // id 3.
        assertEquals(1, MusicUtils.service.getAudioId());
        assertEquals("Last Call", cardTitle());
        screen.findViewById(R.id.btn_prev).performClick();
        settle();
        assertEquals(3, MusicUtils.service.getAudioId());
        assertEquals("Night Drive", cardTitle());
    }

    @Test
    public void aCancelledEntryStillShowsTheCardAndControls() throws Exception {
        // Built without a saved Bundle, so this screen depends on its shared-element entry.
        MediaPlaybackActivityFunPlayer fresh = Robolectric.buildActivity(MediaPlaybackActivityFunPlayer.class,
                new Intent(app, MediaPlaybackActivityFunPlayer.class)).setup().get();
        android.transition.Transition entry = fresh.getWindow().getSharedElementEnterTransition();
        // Starts and then cancels the entry transition through reflection.
        ReflectionHelpers.callInstanceMethod(entry, "start");
        ReflectionHelpers.callInstanceMethod(entry, "cancel");
        settle();
        View card = ((android.widget.ViewFlipper) fresh.findViewById(R.id.music_card_flipper)).getCurrentView();
        // Even after the cancel, the card is visible and eq_current_text is fully opaque.
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_view).getVisibility());
        assertEquals(1f, fresh.findViewById(R.id.eq_current_text).getAlpha(), 0f);
    }

    @Test
    public void theRepeatButtonCyclesAllOneShuffle() throws Exception {
        View repeat = screen.findViewById(R.id.btn_rep);
        // Three taps give, in turn: repeat 1 with shuffle 0, then shuffle 1, then shuffle 0 with
        // repeat 2.
        repeat.performClick();
        assertEquals(1, MusicUtils.service.getRepeatMode());
        assertEquals(0, MusicUtils.service.getShuffleMode());
        repeat.performClick();
        assertEquals(1, MusicUtils.service.getShuffleMode());
        repeat.performClick();
        assertEquals(0, MusicUtils.service.getShuffleMode());
        assertEquals(2, MusicUtils.service.getRepeatMode());
    }

    @Test
    public void theQueueWindowListsTheQueueAndATapJumps() throws Exception {
        screen.findViewById(R.id.btn_plist).performClick();
        settle();
        // The queue is shown in a PopupWindow, taken from Robolectric's record of the latest one.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) window.getContentView().findViewById(R.id.list);
        // Rows exist only after populateItems; the first text in each row is its title, in queue
        // order 3, 1, 4.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Night Drive", "Last Call", "River Song"),
                Arrays.asList(texts(list.getChildAt(0)).get(0), texts(list.getChildAt(1)).get(0), texts(list.getChildAt(2)).get(0)));
        // The playing row stays when deleted: the service keeps the current track.
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // Deleting row 1, Last Call, leaves the queue as 3, 4; after repopulating, item 1 is id 4,
        // and a tap makes it current.
        list.getChildAt(1).findViewById(R.id.delete_icon).performClick();
        assertEquals(2, MusicUtils.service.getQueueSize());
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertEquals(4, MusicUtils.service.getAudioId());
    }

    @Test
    public void theFavouriteButtonAddsTheSongToPlaylistOne() throws Exception {
        View shown = ((android.widget.ViewFlipper) screen.findViewById(R.id.music_card_flipper)).getCurrentView();
        // Taps the favourite icon on the card of the current song, Night Drive, id 3.
        shown.findViewById(R.id.favorite_icon).performClick();
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistMapUri, new String[]{"audio_id"},
                "playlist_id = 1", null, null)) {
            // The first map row of playlist 1 must be audio id 3, and the icon must stay selected.
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getLong(0));
        }
        assertTrue(shown.findViewById(R.id.favorite_icon).isSelected());
    }
}
