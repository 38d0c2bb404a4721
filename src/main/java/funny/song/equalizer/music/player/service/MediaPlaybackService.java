/*
 * Keeps one MediaPlayer and a queue of audio ids, and exposes them through the
 * IMediaPlaybackService.Stub returned from onBind. Each change of the current track goes through
 * loadCurrent, which resets the player, reads the track's MediaStore row and prepares it
 * synchronously. playCurrent or play then starts the player and broadcasts the result. The methods
 * that change the queue or position take the lock on MediaPlaybackService.class. The plain getters
 * and pause read or change fields without that lock.
 */
package funny.song.equalizer.music.player.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids with one MediaPlayer, in the app's process. The screens
 * bind to it through MusicUtils.bindToService and hear of its changes through the metachanged,
 * playstatechanged and queuechanged broadcasts. The queue is guarded by the class's monitor,
 * which the now-playing screen also takes.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MediaPlaybackService";
    public static final String META_CHANGED = "funny.song.equalizer.music.player.metachanged";
    public static final String PLAYSTATE_CHANGED = "funny.song.equalizer.music.player.playstatechanged";
    public static final String QUEUE_CHANGED = "funny.song.equalizer.music.player.queuechanged";
    /**
     * These are the cmd_type values sent with every broadcast: 1 after next or a completion, 2
     * after prev, 3 for anything else.
     */
    private static final int CMD_NEXT = 1;
    private static final int CMD_PREV = 2;
    private static final int CMD_OTHER = 3;
    /**
     * loadCurrent reads these columns by index 0 to 5, so their order matters.
     */
    private static final String[] TRACK_PROJECTION = {"_data", "title", "artist", "album", "album_id", "artist_id"};

    private MediaPlayer player;
    private long[] queue = new long[0];
    /**
     * -1 means no current track; loadCurrent treats any index outside the queue the same way.
     */
    private int queuePosition = -1;
    /**
     * Returned by getSourceListId and carried over by reload; the service itself never reads its
     * value.
     */
    private long sourceListId;
    /** 0 plays in order, 1 at random. */
    private int shuffleMode;
    /** 1 repeats the current track; 0 and 2 repeat the whole queue. */
    private int repeatMode = 2;
    /**
     * True only after prepare() succeeded for the current track; getPosition, seek and duration
     * check it so they never touch an unprepared player.
     */
    private boolean prepared;
    private boolean playing;
    private long audioId = -1;
    private long albumId = -1;
    private long artistId = -1;
    private String trackName;
    private String artistName;
    private String albumName;
    private String path;
    private final Random random = new Random();

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lock screen activity, named by class string, opens on screen-off only while
            // music is playing.
            if (playing) {
                Intent lockScreen = new Intent().setClassName(context,
                        "funny.song.equalizer.music.player.activity.LockScreenActivity");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                // context such as this service.
                lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lockScreen);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // loadCurrent reuses this player through reset() rather than replacing it, so AppContext
        // keeps holding the live instance.
        AppContext.getInstance().attachMediaPlayer(player);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no screen-off broadcast arrives after the player is released.
        unregisterReceiver(screenOffReceiver);
        player.release();
        AppContext.getInstance().releaseEqualizer();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Takes the same class lock as the binder methods, so the queue cannot change between
        // choosing the position and loading it.
        synchronized (MediaPlaybackService.class) {
            // Repeat mode 1 replays the same position; any other mode moves on, wrapping from the
            // last track to the first.
            if (repeatMode != 1) {
                queuePosition = nextPosition();
            }
            playCurrent(CMD_NEXT);
        }
    }

    private int nextPosition() {
        if (shuffleMode == 1 && queue.length > 1) {
            // Shuffle draws from the other length - 1 positions and shifts draws at or past the
            // current one up by one, so the current track never comes twice in a row. With 5
            // tracks at position 2, draws 0 to 3 map to 0, 1, 3 and 4.
            int position = random.nextInt(queue.length - 1);
            return position >= queuePosition ? position + 1 : position;
        }
        // In order, the position wraps: at position 4 of 5, the next is 0.
        return (queuePosition + 1) % queue.length;
    }

    /**
     * Loads the track at the queue position into the player; false when there is none or its file
     * cannot be played.
     */
    private boolean loadCurrent() {
        prepared = false;
        // reset() returns the player to the idle state that setDataSource requires; prepared is
        // cleared first so readers never see a stale track.
        player.reset();
        if (queuePosition < 0 || queuePosition >= queue.length) {
            // An out-of-range position clears all track metadata, including audioId.
            audioId = albumId = artistId = -1;
            trackName = artistName = albumName = path = null;
            return false;
        }
        audioId = queue[queuePosition];
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_PROJECTION,
                "_id = ?", new String[]{String.valueOf(audioId)}, null)) {
            if (c == null || !c.moveToFirst()) {
                // A missing MediaStore row keeps audioId from the queue but clears everything
                // else.
                albumId = artistId = -1;
                trackName = artistName = albumName = path = null;
                return false;
            }
            path = c.getString(0);
            trackName = c.getString(1);
            artistName = c.getString(2);
            albumName = c.getString(3);
            albumId = c.getLong(4);
            artistId = c.getLong(5);
        }
        try {
            player.setDataSource(path);
            // prepare() blocks while the file is opened, and callers hold the class lock during
            // it.
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            Logger.error(TAG, "cannot play " + path + ": " + e);
        }
        return prepared;
    }

    /** Loads and plays the track at the queue position and tells the screens. */
    private void playCurrent(int cmdType) {
        if (loadCurrent()) {
            start();
            recordCurrent(true);
        } else if (playing) {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED, CMD_OTHER);
        }
        // META_CHANGED goes out in every case, so screens show the new track even when it cannot
        // play.
        notifyChange(META_CHANGED, cmdType);
    }

    /**
     * Keeps the current track's id for the mini players; a track that plays joins the play
     * history.
     */
    private void recordCurrent(boolean played) {
        // cur_music_id is written on every call, even when audioId is -1 after a failed load.
        AppContext.getInstance().getPreferences().edit().putLong("cur_music_id", audioId).apply();
        if (played) {
            ContentValues values = new ContentValues();
            values.put("_id", audioId);
            values.put("date_play", System.currentTimeMillis());
            // Each played track adds a row with its id and the current time to the recent-play
            // table.
            getContentResolver().insert(MediaQuery.recentPlayUri, values);
        }
    }

    private void start() {
        player.start();
        // Calling start() while already playing sends no second PLAYSTATE_CHANGED.
        if (!playing) {
            playing = true;
            notifyChange(PLAYSTATE_CHANGED, CMD_OTHER);
        }
    }

    private void notifyChange(String action, int cmdType) {
        sendBroadcast(new Intent(action).putExtra("cmd_type", cmdType));
    }

    private void open(long[] list, int position, long listId) {
        synchronized (MediaPlaybackService.class) {
            // The caller's array is cloned, so later changes to it do not reach the queue.
            queue = list.clone();
            // The position is clamped into the queue: 7 on 4 tracks gives 3 and -2 gives 0. An
            // empty list leaves 0, which loadCurrent then finds out of range.
            queuePosition = Math.max(0, Math.min(position, queue.length - 1));
            sourceListId = listId;
            notifyChange(QUEUE_CHANGED, CMD_OTHER);
            playCurrent(CMD_OTHER);
        }
    }

    /**
     * Takes the given queue positions off the queue. When the current track goes, the track that
     * takes its place is loaded, and played if the removed one was playing.
     */
    private int removePositions(boolean[] removed) {
        synchronized (MediaPlaybackService.class) {
            int count = 0;
            int before = 0;
            // removed needs one entry per queue position; kept entries are packed to the front of
            // a same-sized array and trimmed afterwards.
            long[] kept = new long[queue.length];
            for (int i = 0; i < queue.length; i++) {
                if (removed[i]) {
                    count++;
                    if (i < queuePosition) {
                        // before counts removed entries ahead of the current one, which is how far
                        // the current index shifts down.
                        before++;
                    }
                } else {
                    kept[i - count] = queue[i];
                }
            }
            if (count == 0) {
                return 0;
            }
            // This is read before the queue is replaced, because removed indexes the old queue.
            boolean currentRemoved = queuePosition >= 0 && removed[queuePosition];
            queue = Arrays.copyOf(kept, queue.length - count);
            // Take [a,b,c,d,e] at position 3 with positions 1 and 3 removed: the result is [a,c,e]
            // at 2, so e, the track after d, takes its place. Removing the last track instead
            // wraps the position to 0.
            queuePosition -= before;
            if (queue.length == 0) {
                queuePosition = -1;
            } else if (queuePosition >= queue.length) {
                queuePosition = 0;
            }
            notifyChange(QUEUE_CHANGED, CMD_OTHER);
            if (currentRemoved) {
                boolean wasPlaying = playing;
                // The replacement is always loaded but only started when the removed track was
                // playing; only then does recordCurrent add it to the history.
                boolean played = loadCurrent() && wasPlaying;
                if (played) {
                    start();
                } else if (playing) {
                    playing = false;
                    notifyChange(PLAYSTATE_CHANGED, CMD_OTHER);
                }
                recordCurrent(played);
                notifyChange(META_CHANGED, CMD_OTHER);
            }
            return count;
        }
    }

    /**
     * Java monitors are reentrant, so open and removePositions can take the class lock again from
     * inside these locked methods.
     */
    private final IMediaPlaybackService.Stub binder = new IMediaPlaybackService.Stub() {
        @Override
        public void open(long[] list, int position, long sourceListId) {
            MediaPlaybackService.this.open(list, position, sourceListId);
        }

        @Override
        public void enqueue(long[] list, int action) {
            synchronized (MediaPlaybackService.class) {
                // Action 2 inserts the list right after the current track and plays its first
                // entry; any other action appends it. Given [a,b,c] at 1 and [x,y], action 2 gives
                // [a,b,x,y,c] playing x; any other action gives [a,b,c,x,y].
                int at = action == 2 ? queuePosition + 1 : queue.length;
                long[] grown = new long[queue.length + list.length];
                System.arraycopy(queue, 0, grown, 0, at);
                System.arraycopy(list, 0, grown, at, list.length);
                System.arraycopy(queue, at, grown, at + list.length, queue.length - at);
                queue = grown;
                notifyChange(QUEUE_CHANGED, CMD_OTHER);
                // Appending starts playback only when there was no current track.
                if (action == 2 || queuePosition < 0) {
                    queuePosition = at;
                    playCurrent(CMD_OTHER);
                }
            }
        }

        @Override
        public long[] getQueue() {
            synchronized (MediaPlaybackService.class) {
                // Returns a copy, so callers cannot change the queue through the returned array.
                return queue.clone();
            }
        }

        @Override
        public int getQueueSize() {
            return queue.length;
        }

        @Override
        public int getQueuePosition() {
            return queuePosition;
        }

        @Override
        public void setQueuePosition(int index) {
            synchronized (MediaPlaybackService.class) {
                // Out-of-range indexes are ignored.
                if (index >= 0 && index < queue.length) {
                    queuePosition = index;
                    playCurrent(CMD_OTHER);
                }
            }
        }

        @Override
        public void removeQueueItem(int index) {
            synchronized (MediaPlaybackService.class) {
                if (index >= 0 && index < queue.length) {
                    boolean[] removed = new boolean[queue.length];
                    removed[index] = true;
                    removePositions(removed);
                }
            }
        }

        @Override
        public void removeTracks(long[] ids) {
            synchronized (MediaPlaybackService.class) {
                boolean[] removed = new boolean[queue.length];
                for (int i = 0; i < queue.length; i++) {
                    for (long id : ids) {
                        // A queue entry goes if it matches any of the ids, so every copy of a
                        // track is removed.
                        removed[i] |= queue[i] == id;
                    }
                }
                removePositions(removed);
            }
        }

        @Override
        public int removeTrack(long id) {
            synchronized (MediaPlaybackService.class) {
                // The current track is never removed here and 0 is returned; otherwise the result
                // is the number of entries removed.
                if (id == audioId) {
                    return 0;
                }
                boolean[] removed = new boolean[queue.length];
                for (int i = 0; i < queue.length; i++) {
                    removed[i] = queue[i] == id;
                }
                return removePositions(removed);
            }
        }

        @Override
        public void reload() {
            synchronized (MediaPlaybackService.class) {
                // A non-empty queue is just resumed through play().
                if (queue.length > 0) {
                    play();
                    return;
                }
                String selection = MediaQuery.getIgnoreSelection(false);
                try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id"}, selection.isEmpty() ? null : selection, null, "title_key")) {
                    long[] list = new long[c == null ? 0 : c.getCount()];
                    for (int i = 0; c != null && c.moveToNext(); i++) {
                        list[i] = c.getLong(0);
                    }
                    if (list.length > 0) {
                        MediaPlaybackService.this.open(list, 0, sourceListId);
                    }
                }
            }
        }

        @Override
        public long getSourceListId() {
            return sourceListId;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public boolean isCurrentTrackPlayable() {
            // Checks the file on disk, not just the MediaStore row; returns false when no track is
            // loaded.
            return path != null && new File(path).isFile();
        }

        @Override
        public void play() {
            synchronized (MediaPlaybackService.class) {
                // A prepared track resumes where it stopped; otherwise the current position is
                // loaded first. Unlike playCurrent, this adds nothing to the play history.
                if (prepared || loadCurrent()) {
                    start();
                    notifyChange(META_CHANGED, CMD_OTHER);
                }
            }
        }

        @Override
        public void pause() {
            // When not playing this does nothing, so no duplicate PLAYSTATE_CHANGED is sent.
            if (playing) {
                player.pause();
                playing = false;
                notifyChange(PLAYSTATE_CHANGED, CMD_OTHER);
            }
        }

        @Override
        public void next() {
            synchronized (MediaPlaybackService.class) {
                if (queue.length > 0) {
                    // next follows the shuffle mode, while prev always steps back in queue order.
                    queuePosition = nextPosition();
                    playCurrent(CMD_NEXT);
                }
            }
        }

        @Override
        public void prev() {
            synchronized (MediaPlaybackService.class) {
                if (queue.length > 0) {
                    // Adding the length before the modulo keeps the result non-negative: 0 on 4
                    // tracks goes to 3.
                    queuePosition = (queuePosition - 1 + queue.length) % queue.length;
                    playCurrent(CMD_PREV);
                }
            }
        }

        @Override
        public long getPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        @Override
        public long seek(long position) {
            if (prepared) {
                player.seekTo((int) position);
            }
            // The requested position is returned whether or not a prepared player took it.
            return position;
        }

        @Override
        public long duration() {
            return prepared ? player.getDuration() : -1;
        }

        @Override
        public long getAudioId() {
            return audioId;
        }

        @Override
        public long getAlbumId() {
            return albumId;
        }

        @Override
        public long getArtistId() {
            return artistId;
        }

        @Override
        public String getTrackName() {
            return trackName;
        }

        @Override
        public String getArtistName() {
            return artistName;
        }

        @Override
        public String getAlbumName() {
            return albumName;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public int getShuffleMode() {
            return shuffleMode;
        }

        @Override
        public void setShuffleMode(int mode) {
            // The value is stored as given; only 1 turns on shuffle in nextPosition.
            shuffleMode = mode;
        }

        @Override
        public int getRepeatMode() {
            return repeatMode;
        }

        @Override
        public void setRepeatMode(int mode) {
            // Only 1 changes what onCompletion does; any other value advances through the queue.
            repeatMode = mode;
        }
    };
}
