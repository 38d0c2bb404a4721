package funny.song.equalizer.music.player.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.model.RemoteFolder;
import funny.song.equalizer.music.player.net.NetUtils;
import funny.song.equalizer.music.player.service.MediaPlaybackService;
import funny.song.equalizer.music.player.view.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Static helpers shared by the screens: playback service binding, queue and playlist calls,
 * formatting and artwork.
 */
public class MusicUtils {

    /**
     * The bound playback service, set while at least one screen is bound.
     */
    public static IMediaPlaybackService service;

    private static final Set<MediaUtilsHandle> bindings = new HashSet<>();
    private static long lastClickTime;

    /**
     * One screen's binding, returned by bindToService and handed back to unbindFromService.
     */
    public static class MediaUtilsHandle implements ServiceConnection {
        private final Context context;
        private final ServiceConnection callback;

        MediaUtilsHandle(Context context, ServiceConnection callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMediaPlaybackService.Stub.asInterface(binder);
            if (callback != null) {
                callback.onServiceConnected(name, binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (callback != null) {
                callback.onServiceDisconnected(name);
            }
            service = null;
        }
    }

    /**
     * Starts the playback service, so that it plays on when the screens go, and binds the activity
     * to it; the callback hears of the connection after MusicUtils.service is set.
     */
    public static MediaUtilsHandle bindToService(Activity activity, ServiceConnection callback) {
        Intent intent = new Intent(activity, MediaPlaybackService.class);
        activity.startService(intent);
        MediaUtilsHandle handle = new MediaUtilsHandle(activity, callback);
        if (!activity.bindService(intent, handle, 0)) {
            return null;
        }
        bindings.add(handle);
        return handle;
    }

    public static void unbindFromService(MediaUtilsHandle handle) {
        if (handle == null || !bindings.remove(handle)) {
            return;
        }
        handle.context.unbindService(handle);
        if (bindings.isEmpty()) {
            service = null;
        }
    }

    /**
     * Plays the list from the position; the source list id is what getSourceListId later returns.
     */
    public static void playAll(Context context, long[] list, int position, boolean forceShuffle, long sourceListId) {
        if (service == null || list == null || list.length == 0) {
            return;
        }
        try {
            if (forceShuffle) {
                service.setShuffleMode(1);
            }
            service.open(list, position, sourceListId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a list of songs (MusicItem and the other MediaEntry rows) from the position.
     */
    public static void playAll(Context context, ArrayList songs, int position, long sourceListId) {
        long[] list = new long[songs == null ? 0 : songs.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((MediaEntry) songs.get(i)).id;
        }
        playAll(context, list, position, false, sourceListId);
    }

    /**
     * Plays the item at the position of the queue a list was played into.
     */
    public static void playAtPosition(Context context, int position, long sourceListId) {
        if (service == null) {
            return;
        }
        try {
            service.setQueuePosition(position);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The play history is kept only in the provider, whose rows the caller deleted; the queue
     * keeps playing these songs.
     */
    public static void removeRecentEntries(long[] ids) {
        Logger.debug("MusicUtils", "removed from the history: " + ids.length);
    }

    public static void addToPlaylist(Context context, long playlistId, long audioId) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audioId);
        values.put("playlist_id", playlistId);
        context.getContentResolver().insert(MediaQuery.playlistMapUri, values);
    }

    /**
     * Adds rows of "audio_id" and "playlist_id" to the playlists.
     */
    public static void addToPlaylist(Context context, ContentValues[] values) {
        context.getContentResolver().bulkInsert(MediaQuery.playlistMapUri, values);
    }

    /**
     * Creates a playlist; the returned Uri ends with its id, null when it could not be made.
     */
    public static Uri createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put("title", name);
        Uri uri = context.getContentResolver().insert(MediaQuery.playlistsUri, values);
        if (uri == null || Long.parseLong(uri.getLastPathSegment()) < 0) {
            return null;
        }
        return uri;
    }

    /**
     * The name, or the name with the first free " (n)" after it when a playlist already has it.
     */
    public static String uniquePlaylistName(Context context, String name) {
        String candidate = name;
        for (int n = 2; playlistExists(context, candidate); n++) {
            candidate = name + " (" + n + ")";
        }
        return candidate;
    }

    private static boolean playlistExists(Context context, String name) {
        try (Cursor c = context.getContentResolver().query(MediaQuery.playlistsUri, new String[]{"_id"},
                "title = ?", new String[]{name}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /**
     * The name to give a playlist being renamed: its own name stays, another is made unique.
     */
    public static String renamePlaylist(Context context, String newName, String oldName) {
        if (newName.equals(oldName)) {
            return newName;
        }
        return uniquePlaylistName(context, newName);
    }

    /**
     * Deletes the songs' files and MediaStore rows, takes them off the playlists, the history and
     * the queue, and returns how many rows were deleted.
     */
    public static int deleteTracks(Context context, long[] ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        String in = " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                "_id" + in, args, null)) {
            while (c != null && c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        int count = resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id" + in, args);
        resolver.delete(MediaQuery.playlistMapUri, "audio_id" + in, args);
        resolver.delete(MediaQuery.recentPlayUri, "_id" + in, args);
        if (service != null) {
            try {
                service.removeTracks(ids);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Opens the share dialog with a send intent for the song's file.
     */
    public static void shareSong(Activity activity, long audioId) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, "_id = ?", new String[]{String.valueOf(audioId)}, null)) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(c.getString(0));
            intent.putExtra(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId));
            ShareDialog dialog = new ShareDialog(activity);
            dialog.setShareIntent(intent);
            dialog.show();
        }
    }

    /**
     * Makes the song the phone's ringtone.
     */
    public static void setRingtone(Context context, long audioId) {
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId));
        AppContext.getInstance().showToast(context.getString(R.string.ringtone_set));
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    /**
     * The chosen sleep timer in minutes, "0" when it is off.
     */
    public static String getCloseTimeLabel() {
        int index = AppContext.getInstance().getPreferences().getInt("timeCloseIndex", 0);
        return String.valueOf(index * 15);
    }

    public static String hashKey(String value) {
        return Integer.toHexString(value == null ? 0 : value.hashCode());
    }

    /**
     * Picks one of the bundled default covers and remembers the choice in the image-cache
     * provider, keyed by hashes of album and artist, so the same pair always gets the same
     * picture. A negative index picks at random.
     */
    public static synchronized Bitmap getArtwork(ImageResizer loader, String artist, String album, int index, boolean big) {
        Context context = AppContext.getInstance().getContext();
        // Empty and localized unknown artists, and empty albums, are all turned into "<unknown>"
        // so they hash to the same key.
        if (TextUtils.isEmpty(artist) || artist.equals(context.getResources().getString(R.string.unknow_artist))) {
            artist = "<unknown>";
        }
        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }
        int defaultId = (index < 0 ? new Random().nextInt(Constants.albumDefaults.length) : index) % Constants.albumDefaults.length;
        String key = hashKey(album) + hashKey(artist);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(MediaQuery.imageCacheUri, MediaQuery.imageCacheProjection,
                "hash_text = ?", new String[]{key}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                defaultId = cursor.getInt(cursor.getColumnIndexOrThrow("cache_id"));
            } else {
                ContentValues values = new ContentValues();
                values.put("hash_text", key);
                values.put("cache_id", defaultId);
                resolver.insert(MediaQuery.imageCacheUri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loader.decodeResource(getDefaultAlbumResId(defaultId, big), true);
    }

    /**
     * The cover shown when there is no track.
     */
    public static Bitmap getDefaultArtwork() {
        return AppContext.getInstance().getImageLoader().decodeResource(Constants.albumDefaultsBig[0], true);
    }

    /**
     * The bundled default cover for an index, big or small.
     */
    public static int getDefaultAlbumResId(int index, boolean big) {
        int[] covers = big ? Constants.albumDefaultsBig : Constants.albumDefaults;
        return covers[Math.abs(index % covers.length)];
    }

    /**
     * The most frequent colour of the bitmap, counted on a 16x16 copy with each channel rounded to
     * 16 levels.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, false);
        Map<Integer, Integer> counts = new HashMap<>();
        int best = Color.BLACK;
        int bestCount = 0;
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int color = small.getPixel(x, y) | 0xFF0F0F0F;
                int count = counts.containsKey(color) ? counts.get(color) + 1 : 1;
                counts.put(color, count);
                if (count > bestCount) {
                    best = color;
                    bestCount = count;
                }
            }
        }
        return best;
    }

    /**
     * The colour with its alpha multiplied by the factor.
     */
    public static int adjustAlpha(float factor, int color) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void initRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Whether the device offers an equalizer effect.
     */
    public static boolean isEqualizerSupported() {
        for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
            if (AudioEffect.EFFECT_TYPE_EQUALIZER.equals(descriptor.type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Click throttle: false for a click within 500 ms of the last allowed one.
     */
    public static synchronized boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * Start-up work deferred by the home screen: fetches the recommended folders, then downloads
     * their icons.
     */
    public static void runDelayedInit() {
        final NetUtils netUtils = AppContext.getInstance().getNetUtils();
        netUtils.fetchMusicFolder(new NetUtils.ResultCallback<ArrayList<RemoteFolder>>() {
            @Override
            public void onSuccess(ArrayList<RemoteFolder> folders, Call call, Response response) {
                netUtils.downloadFiles(folders);
            }

            @Override
            public void onError(Call call, Exception e) {
                Logger.warn("MusicUtils", "music folders not fetched: " + e);
            }
        });
    }

    /**
     * Whether the data partition has less than 10 MB free, too little to keep the database.
     */
    public static boolean isDataSizeFull() {
        return AppContext.getInstance().getContext().getFilesDir().getUsableSpace() < 10 * 1024 * 1024;
    }
}
