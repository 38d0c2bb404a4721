/*
 * Drives the playback service end to end on Robolectric. Each test binds MusicUtils to the service
 * that Host.install creates, feeds it a queue through MusicUtils or the service binder, and
 * advances the main looper so posted work and track ends run. It then checks the service state,
 * the saved preferences, the recent-play history and the META_CHANGED broadcasts. Track lengths
 * come from the media info Host registers, so idleFor a little past a track's length makes that
 * track end.
 */
package funny.song.equalizer.music.player.service;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback core through MusicUtils and the real service, with the MediaStore stand-in holding
 * stubs/music: ids 1 Last Call, 2 Morning Light, 3 Night Drive, 4 River Song.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private Application app;
    private MusicUtils.MediaUtilsHandle handle;
    private IMediaPlaybackService service;
    /**
     * The cmd_type extra of each META_CHANGED broadcast the app receives, or 3 when a broadcast
     * carries none.
     */
    private final List<Integer> metaChanges = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(app, new File("stubs/music"));
        // Registered before binding, so every META_CHANGED sent from then on is recorded; the test
        // that checks the list clears it first.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                metaChanges.add(intent.getIntExtra("cmd_type", 3));
            }
        }, new IntentFilter(MediaPlaybackService.META_CHANGED));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The connection callback runs on the main looper, so MusicUtils.service is read only
        // after idle() has run it.
        handle = MusicUtils.bindToService(activity, null);
        idle();
        service = MusicUtils.service;
        assertNotNull(service);
    }

    @After
    public void unbind() {
        // Releases the binding made in bind; each test's install creates and binds a new service.
        MusicUtils.unbindFromService(handle);
    }

    private void idle() {
        // Runs the main-looper tasks already due without moving the clock, so no track reaches its
        // end here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAQueueAndSkipsBothWays() throws Exception {
        // Position 0 picks id 2, and the last argument becomes the source list id read back below.
        MusicUtils.playAll(app, new long[]{2, 3, 4}, 0, false, 7);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getAudioId());
        assertEquals("Morning Light", service.getTrackName());
        assertEquals("Anna Reed", service.getArtistName());
        assertEquals(2000, service.duration());
        assertEquals(7, service.getSourceListId());
        // The current id is also saved under cur_music_id in the app preferences.
        assertEquals(2, AppContext.getInstance().getPreferences().getLong("cur_music_id", -1));

        metaChanges.clear();
        service.next();
        idle();
        assertEquals(3, service.getAudioId());
        // From position 1 (id 3), prev goes to position 0 (id 2), and prev from 0 wraps to the
        // last item, position 2 (id 4).
        service.prev();
        service.prev();
        idle();
        assertEquals(4, service.getAudioId());
        // next broadcast cmd_type 1 and each prev broadcast 2.
        assertEquals(List.of(1, 2, 2), metaChanges);

        service.pause();
        assertFalse(service.isPlaying());
        // Position 1 of [2, 3, 4] is id 3, and playing at a position also resumes the paused
        // service.
        MusicUtils.playAtPosition(app, 1, 7);
        assertEquals(3, service.getAudioId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() throws Exception {
        // Starts at position 2, id 4, the last item; -5 is passed as the source list where no test
        // reads it back.
        MusicUtils.playAll(app, new long[]{2, 3, 4}, 2, false, -5);
        idle();
        // Repeat all wraps from the last track to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, service.getAudioId());

        // Under mode 1 the 2000 ms track 2 ends within 2100 ms and starts over, so the id stays 2
        // and playback goes on.
        service.setRepeatMode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, service.getAudioId());
        assertTrue(service.isPlaying());

        service.setRepeatMode(2);
        service.setShuffleMode(1);
        // Each pass waits 100 ms past the current track's length, so that track ends, and the
        // shuffled next pick must differ from it.
        for (int i = 0; i < 5; i++) {
            long before = service.getAudioId();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.duration() + 100));
            assertTrue(service.getAudioId() != before);
        }
    }

    @Test
    public void aPlayedTrackLandsInTheHistoryOnce() throws Exception {
        // The database helper is a process-wide singleton, so earlier tests' plays are still there.
        app.getContentResolver().delete(MediaQuery.recentPlayUri, null, null);
        // Plays 3, then 4; the second next wraps from the last item back to 3, so 3 is played
        // twice.
        MusicUtils.playAll(app, new long[]{3, 4}, 0, false, -5);
        service.next();
        service.next();
        idle();
        try (Cursor c = app.getContentResolver().query(MediaQuery.recentPlayUri, new String[]{"_id"}, null, null,
                "date_play DESC, _id")) {
            // Two rows, not three: track 3 keeps a single row despite two plays, and its later
            // play date sorts it first.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(3, c.getLong(0));
        }
    }

    @Test
    public void removingIdsShrinksTheQueueAndKeepsTheCurrentTrack() throws Exception {
        // Clears history from earlier tests so the lookup for id 1 at the end sees only this
        // test's plays.
        app.getContentResolver().delete(MediaQuery.recentPlayUri, null, null);
        MusicUtils.playAll(app, new long[]{1, 2, 3, 4, 2}, 2, false, -5);
        // The queue plays position 2 (id 3). Both copies of 2 go, and one of them lay before the
        // current item, so its position drops from 2 to 1.
        service.removeTracks(new long[]{2});
        assertArrayEquals(new long[]{1, 3, 4}, service.getQueue());
        assertEquals(3, service.getAudioId());
        assertEquals(1, service.getQueuePosition());

        // The current track stays (0); another goes and is counted.
        assertEquals(0, service.removeTrack(3));
        assertEquals(1, service.removeTrack(4));
        assertArrayEquals(new long[]{1, 3}, service.getQueue());

        // Removing the playing track moves on to the one that takes its place, which the mini
        // players show and the history keeps.
        service.removeQueueItem(1);
        // Queue [1, 3] loses position 1, the playing item, leaving [1] with id 1 current.
        assertEquals(1, service.getAudioId());
        assertTrue(service.isPlaying());
        assertEquals(1, AppContext.getInstance().getPreferences().getLong("cur_music_id", -1));
        try (Cursor c = app.getContentResolver().query(MediaQuery.recentPlayUri, new String[]{"_id"}, "_id = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
        // A track with no library row keeps nothing of the one before.
        service.enqueue(new long[]{99}, 3);
        // enqueue leaves [1, 99], so removing position 0 makes 99 current.
        service.removeQueueItem(0);
        assertEquals(99, service.getAudioId());
        assertEquals(null, service.getTrackName());
        // Removing the last item empties the queue: the id falls back to -1 and playback stops.
        service.removeQueueItem(0);
        assertEquals(0, service.getQueueSize());
        assertEquals(-1, service.getAudioId());
        assertFalse(service.isPlaying());
    }

    @Test
    public void reloadBuildsAQueueFromTheLibraryOutsideTheFilters() throws Exception {
        // Songs of 60 s or less are filtered out: none is left, so nothing plays.
        AppContext.getInstance().getPreferences().edit().putInt("is_filter_music_duraction", 1).commit();
        // reload rebuilds the queue from the library through the duration filter set in the
        // preference; every song here is short.
        service.reload();
        assertEquals(0, service.getQueueSize());

        AppContext.getInstance().getPreferences().edit().putInt("is_filter_music_duraction", -1).commit();
        // With -1 the filter is off, and the queue takes every library id in id order and starts
        // playing.
        service.reload();
        assertArrayEquals(new long[]{1, 2, 3, 4}, service.getQueue());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSleepTimerJobStopsPlaybackAndClosesTheScreens() throws Exception {
        MusicUtils.playAll(app, new long[]{1}, 0, false, -5);
        // A pending sleep-timer job and a nonzero timeCloseIndex; the job run below must reset the
        // index to 0.
        AppContext.getInstance().scheduleJob(JobSchedulerService.TIME_CLOSE_JOB_ID, 60000);
        AppContext.getInstance().getPreferences().edit().putInt("timeCloseIndex", 1).commit();
        final boolean[] exit = new boolean[1];
        // The exit signal goes through LocalBroadcastManager, not the app-wide broadcasts the bind
        // receiver hears, so it is listened for there.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exit[0] = true;
            }
        }, new IntentFilter("funny.song.equalizer.music.player.exit"));

        // onStartJob is called directly with null parameters, so the path it takes here does not
        // read them. idle then runs anything the job posted before the checks.
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        idle();
        assertFalse(service.isPlaying());
        assertTrue(exit[0]);
        assertEquals(0, AppContext.getInstance().getPreferences().getInt("timeCloseIndex", -1));
        // The job also stops the playback service, which shows as the next stop Robolectric
        // recorded for the app.
        assertEquals(MediaPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
