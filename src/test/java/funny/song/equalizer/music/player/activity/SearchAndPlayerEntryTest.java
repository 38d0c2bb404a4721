/*
 * Covers search and the ways into playback: a search word containing an apostrophe, typing a
 * query, playing a result and saving history, and opening an audio file sent with ACTION_VIEW.
 * setUp installs the stub music directory and keeps the media store so that a test can add its own
 * files. The last test then drives the mini player on the home screen, from pausing, through next,
 * to opening the now-playing screen.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.MusicPlayPanel;
import host.Host;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.row;
import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchAndPlayerEntryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Host.install(app, new File("stubs/music"));
    }

    @Test
    public void aWordWithAnApostropheFindsItsSong() throws Exception {
        // A file with no tags takes its title from its name.
        File song = temp.newFile("Don't Stop.wav");
        // Four zero bytes carry no tags, so the song gets its title from the file name.
        java.nio.file.Files.write(song.toPath(), new byte[4]);
        mediaStore.add(song);
        SearchActivityFunPlayer search = launch(SearchActivityFunPlayer.class, new Intent(app, SearchActivityFunPlayer.class));
        // The clear button stays hidden while the input is empty.
        assertFalse(search.findViewById(R.id.search_clear_img).isShown());
        ((EditText) search.findViewById(R.id.etSearchInput)).setText("don't");
        settle();
        // The apostrophe in the typed word must not break the query; the single result shows the
        // title and Unknown artist.
        assertEquals(List.of("Don't Stop", "Unknown artist"), texts(search.findViewById(R.id.recycleView)));
    }

    @Test
    public void searchFindsAsYouTypePlaysAResultAndKeepsTheKeyword() throws Exception {
        // Kept as a controller so the test can pause, stop and destroy the screen before it reads
        // the saved history.
        ActivityController<SearchActivityFunPlayer> controller = org.robolectric.Robolectric
                .buildActivity(SearchActivityFunPlayer.class, new Intent(app, SearchActivityFunPlayer.class))
                .setup().windowFocusChanged(true);
        SearchActivityFunPlayer search = controller.get();
        settle();
        EditText input = (EditText) search.findViewById(R.id.etSearchInput);
        // The search runs as the text changes; settle lets the results arrive.
        input.setText("lamps");
        settle();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycleView);
        List<String> shown = texts(results);
        assertTrue(shown.toString(), shown.contains("Night Drive") && shown.contains("Last Call"));
        // lamps must match Night Drive and Last Call but not River Song.
        assertFalse(shown.contains("River Song"));

        row(results, "Night Drive").performClick();
        settle();
        assertEquals("Night Drive", MusicUtils.service.getTrackName());

        input.setText("river");
        // The search action records river as typed, without a result being picked.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        controller.pause().stop().destroy();
        // Each entry is followed by @_@_@: river, the newest, then Night Drive, the tapped result.
        String history = AppContext.getInstance().getPreferences().getString("key_search_for_save", "");
        // A tapped result is kept under its title, a searched word as typed, newest first.
        assertEquals("river@_@_@Night Drive@_@_@", history);
    }

    @Test
    public void anAudioFileSentByAnotherAppPlaysAndTheMiniPlayerFollows() throws Exception {
        File file = new File("stubs/music/river_song.wav").getAbsoluteFile();
        // A file URI with an audio type, aimed at the home screen, in the form another app would
        // send it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + file), "audio/x-wav");
        view.setClass(app, MainActivityFunPlayer.class);
        MainActivityFunPlayer main = launch(MainActivityFunPlayer.class, view);
        settle();
        assertEquals("River Song", MusicUtils.service.getTrackName());
        assertTrue(MusicUtils.service.isPlaying());

        MusicPlayPanel panel = (MusicPlayPanel) main.findViewById(R.id.bottomPlayPanel);
        settle();
        assertTrue(texts(panel).toString(), texts(panel).contains("River Song"));
        // Another screen that opens and closes leaves home's binding to the service in place.
        org.robolectric.Robolectric.buildActivity(MusicCommonActivityFunPlayer.class,
                new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", 1)).setup().pause().stop().destroy();
        // The play button toggles, so tapping it while music plays pauses it.
        panel.findViewById(R.id.play_btn).performClick();
        settle();
        assertFalse(MusicUtils.service.isPlaying());
        // The file is a queue of one: next wraps round to it and plays.
        panel.findViewById(R.id.next_btn).performClick();
        settle();
        assertEquals("River Song", MusicUtils.service.getTrackName());
        assertTrue(MusicUtils.service.isPlaying());
        // Tapping the body of the panel must start the now-playing screen.
        panel.findViewById(R.id.bottom_panel).performClick();
        assertEquals(MediaPlaybackActivityFunPlayer.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
