/*
 * Returns cached art straight away and otherwise returns null and runs decodeArt on the app's
 * shared executor. decodeArt finds the song's album through a subquery on the audio table and
 * decodes the album's art path. A found bitmap is cached, then posted to the main looper for the
 * callback. After clear, the next loadCover for each id decodes again.
 */
package funny.song.equalizer.music.player.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import funny.song.equalizer.music.player.AppContext;

/**
 * Loads the album art of songs by audio id: a cached bitmap at once, otherwise off the UI thread,
 * handed to the callback on the UI thread. Songs without art get no callback.
 */
public class AlbumArtLoader {
    /**
     * Holds at most 40 bitmaps counted as entries, not bytes, because sizeOf is not overridden.
     */
    private final LruCache<Long, Bitmap> cache = new LruCache<>(40);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BitmapCallback {
        void onBitmapLoaded(ImageView view, long audioId, Bitmap bitmap);
    }

    public Bitmap loadCover(final ImageView view, final long audioId, int position, final BitmapCallback callback) {
        Bitmap cached = cache.get(audioId);
        if (cached != null) {
            return cached;
        }
        // Two calls for the same uncached id made before the first decode finishes both decode it,
        // and the later put replaces the earlier bitmap.
        AppContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeArt(audioId);
                if (bitmap != null) {
                    cache.put(audioId, bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBitmapLoaded(view, audioId, bitmap);
                        }
                    });
                }
            }
        });
        // Null means the art may still come through the callback, or never come if the song has
        // none or the query fails.
        return null;
    }

    private Bitmap decodeArt(long audioId) {
        String art = null;
        try (Cursor c = AppContext.getInstance().getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaQuery.albumArtProjection,
                "_id IN (SELECT album_id FROM audio WHERE _id = ?)", new String[]{String.valueOf(audioId)}, null)) {
            if (c != null && c.moveToFirst()) {
                art = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(art) ? null : AppContext.getInstance().getImageLoader().decodeFile(art, true);
    }

    public void clear() {
        cache.evictAll();
    }
}
