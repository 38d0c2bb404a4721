/*
 * Drives the folder screens of the player under Robolectric, starting each test from the stub
 * music directory that Host installs in setUp. One test hides a folder through a long-press
 * selection and a confirm dialog, checks the song list, the queue and the stored filter, and then
 * restores the folder from a second screen. Another checks that the MD5 text of a file keeps a
 * leading zero. The last waits for the background fetch of remote folders, fetches a second time,
 * and checks the order and icon of the folder list. open and rows are thin wrappers over the
 * shared Screens helpers.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.RemoteFolder;
import funny.song.equalizer.music.player.net.NetUtils;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.MusicUtils;
import host.Host;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.row;
import static funny.song.equalizer.music.player.Screens.settle;
import static funny.song.equalizer.music.player.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, new File("stubs/music"));
    }

    /**
     * Launches the common list screen with the given type extra; the tests tell the resulting
     * lists apart only by the rows they show.
     */
    private MusicCommonActivityFunPlayer open(int type) {
        return launch(MusicCommonActivityFunPlayer.class, new Intent(app, MusicCommonActivityFunPlayer.class).putExtra("type", type));
    }

    private List<String> rows(MusicCommonActivityFunPlayer screen) {
        return texts(screen.findViewById(R.id.recycleView));
    }

    @Test
    public void anIgnoredFolderHidesItsSongsUntilRestored() throws Exception {
        // Songs 1 and 2 are queued first, so the queue-size check further down shows that ignoring
        // the folder also empties the playing queue.
        MusicUtils.playAll(app, new long[]{1, 2}, 0, false, -5);
        MusicCommonActivityFunPlayer folders = open(3);
        // A long press on the row of the folder named music enters selection mode, which the
        // visible all_choice control confirms.
        row((RecyclerView) folders.findViewById(R.id.recycleView), "music").findViewById(R.id.mainBody).performLongClick();
        settle();
        assertTrue(folders.findViewById(R.id.all_choice).isShown());
        folders.findViewById(R.id.btnDeleteFormThis).performClick();
        // Confirms the delete dialog with its second button; settle then lets the resulting work
        // finish before any list is read.
        ShadowDialog.getLatestDialog().findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
        settle();

        assertFalse(rows(open(1)).contains("Night Drive"));
        assertEquals(0, MusicUtils.service.getQueueSize());
        // The stored selection of the ignored songs is whole SQL.
        try (android.database.Cursor inIgnored = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, AppContext.getInstance().getPreferences().getString("owner_filter_all", null), null, null)) {
            // The text saved under owner_filter_all, passed unchanged as the selection of a media
            // query, must match exactly four rows.
            assertEquals(4, inIgnored.getCount());
        }

        MusicCommonActivityFunPlayer ignored = open(6);
        // Tapping ivBtn on the music row of the list opened with type 6 restores the folder, and
        // Night Drive is listed again.
        row((RecyclerView) ignored.findViewById(R.id.recycleView), "music").findViewById(R.id.ivBtn).performClick();
        settle();
        assertTrue(rows(open(1)).contains("Night Drive"));
    }

    @Test
    public void anIconWhoseDigestBeginsWithZeroKeepsThatZero() throws Exception {
        byte[] content = null;
        // Tries "icon 0", "icon 1" and so on until the MD5 of one has a first byte below 0x10, so
        // its hex form must begin with the digit 0.
        for (int i = 0; content == null; i++) {
            byte[] candidate = ("icon " + i).getBytes();
            if ((java.security.MessageDigest.getInstance("MD5").digest(candidate)[0] & 0xF0) == 0) {
                content = candidate;
            }
        }
        File icon = File.createTempFile("icon", ".png");
        java.nio.file.Files.write(icon.toPath(), content);
        String md5 = AppContext.getInstance().getNetUtils().md5(icon);
        // A hex form that dropped the leading zero, for example a first byte 0x0a written as "a"
        // instead of "0a", would be 31 characters, so both the length and the prefix are checked.
        assertEquals(32, md5.length());
        assertTrue(md5, md5.startsWith("0"));
    }

    /**
     * Native graphics mode lets the fetched icon decode into a real image, which the drawable
     * comparison at the end relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recommendedFoldersAreFetchedWithTheirIconsAndPinnedFirst() throws Exception {
        MusicUtils.runDelayedInit();
        File icon = new File(AppContext.getInstance().getFolderImageDir(), "Featured");
        String cached = null;
        // Polls at most 50 times 100 ms, about five seconds, until the cached folder text and the
        // icon file named after the folder both exist.
        for (int i = 0; i < 50 && (cached == null || !icon.isFile()); i++) {
            Thread.sleep(100);
            cached = AppContext.getInstance().getPreferences().getString(Constants.remoteFolderKey, null);
        }
        // The cached text must name the absolute path of the stub music directory.
        assertTrue(cached, cached.contains(new File("stubs/music").getAbsolutePath()));
        assertTrue(icon.isFile());

        // The same version again: the server answers [] and the cached list stays.
        final Object[] second = new Object[1];
        // Records whichever of the list or the exception the callback delivers, so the wait below
        // ends on either outcome.
        AppContext.getInstance().getNetUtils().fetchMusicFolder(new NetUtils.ResultCallback<ArrayList<RemoteFolder>>() {
            @Override
            public void onSuccess(ArrayList<RemoteFolder> folders, Call call, Response response) {
                second[0] = folders;
            }

            @Override
            public void onError(Call call, Exception e) {
                second[0] = e;
            }
        });
        for (int i = 0; i < 50 && second[0] == null; i++) {
            Thread.sleep(100);
        }
        // The callback must still deliver one folder, and the stored text must be unchanged.
        assertEquals(1, ((List<?>) second[0]).size());
        assertEquals(cached, AppContext.getInstance().getPreferences().getString(Constants.remoteFolderKey, null));

        MusicCommonActivityFunPlayer screen = open(3);
        List<String> folders = rows(screen);
        // The fetched folder must be the first row.
        assertEquals(folders.toString(), "Featured", folders.get(0));
        // The row shows the fetched icon, not the default one.
        ImageView featured = (ImageView) row((RecyclerView) screen.findViewById(R.id.recycleView), "Featured").findViewById(R.id.iv);
        assertNotSame(app.getDrawable(R.drawable.ic_doc_default).getConstantState(), featured.getDrawable().getConstantState());
    }
}
