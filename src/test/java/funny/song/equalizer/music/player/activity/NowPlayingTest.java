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
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private Application app;
    private MediaPlaybackActivityFunPlayer screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, new File("stubs/music"));
        MusicUtils.bindToService(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        settle();
        // Night Drive and Last Call are the longer songs, so the settles below do not end them.
        MusicUtils.playAll(app, new long[]{3, 1, 4}, 0, false, -5);
        // A restored screen: a fresh one only listens once its shared-element entry has played,
        // which Robolectric does not run; a restored one listens from its first broadcast on.
        screen = Robolectric.buildActivity(MediaPlaybackActivityFunPlayer.class,
                new Intent(app, MediaPlaybackActivityFunPlayer.class)).setup(new Bundle()).windowFocusChanged(true).get();
        settle();
        MusicUtils.service.pause();
        MusicUtils.service.play();
        settle();
    }

    private String cardTitle() {
        View card = screen.findViewById(R.id.music_card_flipper);
        View shown = ((android.widget.ViewFlipper) card).getCurrentView();
        return ((TextView) shown.findViewById(R.id.card_title)).getText().toString();
    }

    @Test
    public void nextAndPreviousMoveTheServiceAndTheCardFollows() throws Exception {
        assertEquals("Night Drive", cardTitle());
        screen.findViewById(R.id.btn_next).performClick();
        settle();
        assertEquals(1, MusicUtils.service.getAudioId());
        assertEquals("Last Call", cardTitle());
        screen.findViewById(R.id.btn_prev).performClick();
        settle();
        assertEquals(3, MusicUtils.service.getAudioId());
        assertEquals("Night Drive", cardTitle());
    }

    @Test
    public void theRepeatButtonCyclesAllOneShuffle() throws Exception {
        View repeat = screen.findViewById(R.id.btn_rep);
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
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) window.getContentView().findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Night Drive", "Last Call", "River Song"),
                Arrays.asList(texts(list.getChildAt(0)).get(0), texts(list.getChildAt(1)).get(0), texts(list.getChildAt(2)).get(0)));
        shadowOf(list).performItemClick(2);
        assertEquals(4, MusicUtils.service.getAudioId());
    }

    @Test
    public void theFavouriteButtonAddsTheSongToPlaylistOne() throws Exception {
        View shown = ((android.widget.ViewFlipper) screen.findViewById(R.id.music_card_flipper)).getCurrentView();
        shown.findViewById(R.id.favorite_icon).performClick();
        try (Cursor c = app.getContentResolver().query(MediaQuery.playlistMapUri, new String[]{"audio_id"},
                "playlist_id = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getLong(0));
        }
        assertTrue(shown.findViewById(R.id.favorite_icon).isSelected());
    }
}
