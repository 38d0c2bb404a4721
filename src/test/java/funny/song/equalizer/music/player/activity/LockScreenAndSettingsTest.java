/*
 * Checks the lock screen, the settings switches and the sleep timer against a bound playback
 * service. setUp installs the stub music directory and adds a temporary copy of a stub song with a
 * UTF-16 lyrics file beside it. It then registers media info and binds the service through a
 * throwaway activity, so each test starts with the service connected. One test turns the screen
 * off while music plays, reads lyrics at set positions and drags the lock screen with one finger
 * and with two. The other two flip settings and check the queue, the stored preference and the
 * scheduled close job.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.service.JobSchedulerService;
import funny.song.equalizer.music.player.utils.MusicUtils;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAndSettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn mediaStore = Host.install(app, new File("stubs/music"));
        // Last Call (5 s) again, with its lyrics beside it in UTF-16 with a byte-order mark; the
        // fraction .90 is 900 ms, and a line with a malformed time is passed over.
        File song = temp.newFile("last_call.wav");
        // The song is copied into the temporary folder so that the .lrc file written next to it
        // shares its directory and base name.
        Files.copy(new File("stubs/music/last_call.wav").toPath(), song.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The byte-order mark is the first character of the text, so it is written as part of the
        // UTF-16LE bytes.
        Files.write(new File(temp.getRoot(), "last_call.lrc").toPath(),
                "\uFEFF[00:00.00]First line\n[00:0x.00]Bad time\n[00:02.90]Second line\n".getBytes(StandardCharsets.UTF_16LE));
        mediaStore.add(song);
        Host.addMediaInfo(app);
        // Binding needs an activity context; settle lets the connection finish so
        // MusicUtils.service is set before any test uses it.
        MusicUtils.bindToService(Robolectric.buildActivity(Activity.class).setup().get(), null);
        settle();
    }

    @Test
    public void theScreenGoingOffWhilePlayingOpensTheLockScreenWhichShowsTheLyricAndSlidesAway() throws Exception {
        // Plays id 5 alone; the title check on the lock screen expects this to be Last Call, the
        // copy added in setUp.
        MusicUtils.playAll(app, new long[]{5}, 0, false, -5);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Launches the recorded intent itself, so the lock screen gets exactly what the screen-off
        // handling sent.
        LockScreenActivity screen = launch(LockScreenActivity.class, lock);
        assertEquals("Last Call", ((TextView) screen.findViewById(R.id.songName)).getText().toString());
        // Music plays, so the button offers a pause.
        assertEquals(R.drawable.lockscreen_pause,
                shadowOf(((ImageView) screen.findViewById(R.id.btn_pause)).getDrawable()).getCreatedFromResId());
        // Paused, so the position stays where it is put.
        MusicUtils.service.pause();
        // The second line starts at 00:02.90, which is 2900 ms, so 2500 still shows the first line
        // and 3000 shows the second; the malformed line never appears.
        assertEquals("First line", lyricAt(screen, 0));
        assertEquals("First line", lyricAt(screen, 2500));
        assertEquals("Second line", lyricAt(screen, 3000));

        View under = screen.findViewById(R.id.mUnderView);
        long now = SystemClock.uptimeMillis();
        // A second finger stops the slide.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs an id of its own; both pointers stay at the default
        // coordinates.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        under.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // The pointer index 1, shifted by ACTION_POINTER_INDEX_SHIFT into the action, marks a
        // second finger going down.
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 400, 300, 0));
        // After a 390-pixel drag, from x 10 to x 400, the private moveView has not moved at all,
        // and lifting the finger leaves the screen open.
        assertEquals(0f, ((View) org.robolectric.util.ReflectionHelpers.getField(under, "moveView")).getTranslationX(), 0f);
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 400, 300, 0));
        assertFalse(screen.isFinishing());

        // The same 390-pixel drag with a single finger finishes the screen once settle has run the
        // slide.
        under.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 400, 300, 0));
        under.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 400, 300, 0));
        settle();
        assertTrue(screen.isFinishing());
    }

    private String lyricAt(LockScreenActivity screen, long position) throws Exception {
        // Seeks, then advances the main looper by 600 ms so pending lyric work on the main thread
        // runs before the text is read; while paused, the position does not drift.
        MusicUtils.service.seek(position);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ((TextView) screen.findViewById(R.id.songLrc)).getText().toString();
    }

    @Test
    public void theSixtySecondSwitchDropsShortSongsFromTheQueue() throws Exception {
        // Songs 1, 2 and 3 are queued; the empty queue afterwards shows that each of them is
        // dropped once the switch is on.
        MusicUtils.playAll(app, new long[]{1, 2, 3}, 0, false, -5);
        SettingsActivityFunPlayer settings = launch(SettingsActivityFunPlayer.class, new Intent(app, SettingsActivityFunPlayer.class));
        settings.findViewById(R.id.ignore_60_switch).performClick();
        settle();
        // The switch stores 1 under is_filter_music_duraction; -1 is only the default for a
        // missing key.
        assertEquals(1, AppContext.getInstance().getPreferences().getInt("is_filter_music_duraction", -1));
        assertEquals(0, MusicUtils.service.getQueueSize());
    }

    @Test
    public void theSleepTimerClosesTheScreensWhenItsJobRuns() throws Exception {
        MusicUtils.playAll(app, new long[]{1}, 0, false, -5);
        SettingsActivityFunPlayer settings = launch(SettingsActivityFunPlayer.class, new Intent(app, SettingsActivityFunPlayer.class));
        settings.findViewById(R.id.timeClose).performClick();
        // The timer choices sit in the dialog's listView, whose items must be populated before
        // Robolectric can click one.
        android.widget.ListView choices = ((com.jalmezo.viewsdk.dialog.SingleChoiceDialogs) ShadowDialog.getLatestDialog()).listView;
        shadowOf(choices).populateItems();
        // Item 1 schedules the close job with a minimum latency of 15 x 60 x 1000 = 900000 ms.
        shadowOf(choices).performItemClick(1);
        settle();
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        assertEquals(15 * 60 * 1000, scheduler.getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID).getMinLatencyMillis());

        // Leaving for another screen and back keeps the timer: the idle close has its own job.
        MediaPlaybackActivityFunPlayer nowPlaying = launch(MediaPlaybackActivityFunPlayer.class, new Intent(app, MediaPlaybackActivityFunPlayer.class));
        // Opening the now-playing screen must leave the pending close job in place.
        assertTrue(scheduler.getPendingJob(JobSchedulerService.TIME_CLOSE_JOB_ID) != null);

        // Runs the job by hand rather than waiting out the latency; afterwards playback has
        // stopped and both open screens are finishing.
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        settle();
        assertFalse(MusicUtils.service.isPlaying());
        assertTrue(settings.isFinishing());
        assertTrue(nowPlaying.isFinishing());
    }
}
