/*
 * Runs song deletions through the search and artist screens against a TemporaryFolder filled in
 * setUp. Host.install is pointed at that folder, so the files in stubs/music survive. Each
 * deletion is confirmed through the latest dialog's btn2, and the tests then check which files
 * remain on disk and what a freshly launched song list still shows.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.PopupMenu;

import funny.song.equalizer.music.player.R;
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
import java.nio.file.Files;
import java.util.Arrays;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.row;
import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting songs from the phone, on a copy of the sample library. */
@RunWith(RobolectricTestRunner.class)
public class DeletionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every stub file is copied by name into the temp root before the library is installed
        // from it.
        for (File song : new File("stubs/music").listFiles()) {
            Files.copy(song.toPath(), temp.getRoot().toPath().resolve(song.getName()));
        }
        app = RuntimeEnvironment.getApplication();
        Host.install(app, temp.getRoot());
    }

    /**
     * btn2 is the confirming button, and settle lets the deletion's background work finish before
     * anything is checked.
     */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        settle();
    }

    @Test
    public void aSearchResultIsDeletedFromItsMoreMenu() {
        SearchActivityFunPlayer search = launch(SearchActivityFunPlayer.class, new Intent(app, SearchActivityFunPlayer.class));
        ((EditText) search.findViewById(R.id.etSearchInput)).setText("night");
        settle();
        row((RecyclerView) search.findViewById(R.id.recycleView), "Night Drive").findViewById(R.id.resultMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        confirm();
        // Only the chosen song's file is gone; another song's file still exists.
        assertFalse(new File(temp.getRoot(), "night_drive.wav").exists());
        assertTrue(new File(temp.getRoot(), "last_call.wav").exists());
    }

    @Test
    public void deletingAnArtistDeletesTheirSongs() {
        MusicCommonActivityFunPlayer artists = launch(MusicCommonActivityFunPlayer.class,
                new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", 0));
        // The long press selects the artist and enters selection mode, where the delete button
        // acts on the selection.
        row((RecyclerView) artists.findViewById(R.id.recycleView), "The Lamps").performLongClick();
        settle();
        artists.findViewById(R.id.btnDeleteFormThis).performClick();
        confirm();
        // Deleting the artist leaves only these two of the four files. The names are sorted
        // because File.list guarantees no order.
        assertEquals(Arrays.asList("morning_light.wav", "river_song.wav"), Arrays.asList(sorted(temp.getRoot().list())));
        // A freshly launched songs screen reloads the library, so it must no longer list the
        // deleted song.
        MusicCommonActivityFunPlayer songs = launch(MusicCommonActivityFunPlayer.class,
                new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", 1));
        assertFalse(texts(songs.findViewById(R.id.recycleView)).contains("Night Drive"));
    }

    private static String[] sorted(String[] names) {
        // Sorts the array in place and returns the same array.
        Arrays.sort(names);
        return names;
    }
}
