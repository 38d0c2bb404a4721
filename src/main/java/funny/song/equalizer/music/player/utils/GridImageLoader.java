/*
 * Loads cover art for playlist grid cells, using a single lazily created instance that holds a
 * byte-sized LRU cache of decoded bitmaps and a map from key to art file path. displayAlbumArt
 * starts a background LoadImageTask. The task runs three content queries in turn: playlist members
 * give audio ids, the audio rows give album ids in list order, and the albums table gives the
 * first album with art. The task then decodes that art, caches it and hands it to the ImageView on
 * the main thread. When any stage finds nothing, a default drawable is decoded as a fallback
 * instead.
 */
package funny.song.equalizer.music.player.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.LruCache;
import android.widget.ImageView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.AppContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GridImageLoader {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static GridImageLoader instance = null;
    /**
     * Keyed by album id for real art and by a non-positive number for fallback drawables; created
     * by initCaches.
     */
    private LruCache<Long, Bitmap> bitmapCache = null;
    /**
     * Maps a task key to the art path found for it; an empty string marks a key for which the
     * fallback drawable was used.
     */
    private ArrayMap<Long, String> albumArtPaths;
    private GridImageLoader() {
        initCaches();
    }

    public static GridImageLoader getInstance() {
        if (instance == null) {
            instance = new GridImageLoader();
        }
        return instance;
    }

    private void initCaches() {
        if (bitmapCache == null) {
            // The budget is one megabyte per unit returned here, so 4 gives 4,194,304; zero or
            // negative is treated as 1.
            int size = AppContext.getInstance().getTotalMemoryGb();
            final int ONE_MB = 1 * 1024 * 1024;
            int cacheSize = ((size > 0 ? size : 1) * ONE_MB);

            Logger.debug("GridAsyncImageLoader", "init GridAsyncImageLoader Cache Memory: "
                    + cacheSize);

            // Because sizeOf returns the byte count, the limit counts bytes; a 200×200 bitmap at 4
            // bytes per pixel counts 160,000.
            bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
                    // Only delegates, so evicted bitmaps are dropped from the cache but not
                    // recycled here.
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }

                @Override
                protected int sizeOf(Long key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        if (albumArtPaths == null) {
            albumArtPaths = new ArrayMap<>();
        }
    }

    /**
     * Does not read bitmapCache: it decodes the recorded path again on every call at the
     * card_view_image_wh size. Returns null for an unknown key, an empty path or a failed decode.
     */
    public Bitmap getCachedBitmap(long key) {
        if (albumArtPaths != null && albumArtPaths.containsKey(key)) {
            String albumArt = albumArtPaths.get(key);
            if (TextUtils.isEmpty(albumArt)) {
                return null;
            }
            Bitmap bitmap = decodeSampledBitmap(albumArt, R.dimen.card_view_image_wh);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * True only when a non-empty path has been recorded, so keys marked by the fallback report no
     * art.
     */
    public boolean hasAlbumArt(long key) {
        return albumArtPaths != null && albumArtPaths.containsKey(key)
                && !TextUtils.isEmpty(albumArtPaths.get(key));
    }

    public Bitmap getBitmapFromCache(long key) {
        return bitmapCache.get(key);
    }

    private void putBitmapInCache(long key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    /**
     * After this, getCachedBitmap and hasAlbumArt return null and false until tasks record paths
     * again.
     */
    public void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
        if (albumArtPaths != null) {
            albumArtPaths.clear();
        }
    }

    /**
     * Always returns null, because the image arrives later through the task. albumId only decides
     * whether a task starts; playlistId is what the task receives as its albumId.
     */
    public Bitmap displayAlbumArt(ImageView imageView, long albumId, long playlistId) {
        Bitmap bitmap = null;
        if (albumId > 0) {
            new LoadImageTask(imageView, playlistId)
                    .executeOnExecutor(AppContext.getInstance().getExecutor());
        }
        return bitmap;
    }

    /**
     * The albumId field serves as the query key, the albumArtPaths key and the value compared with
     * the ImageView tag.
     */
    class LoadImageTask extends AsyncTask<Long, Void, Bitmap> {

        private ImageView imageView;
        private long albumId;
        private long playlistId;

        public LoadImageTask(ImageView imageView, long albumId) {
            this.imageView = imageView;
            this.albumId = albumId;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            // The first query therefore filters on the value passed to the constructor.
            playlistId = albumId;
            ContentResolver cr = AppContext.getInstance().getContext().getContentResolver();
            Cursor cursor = null;
            Logger.debug("GridAsyncImageLoader", "query playlist id: " + playlistId);
            StringBuilder sb = null;
            try {
                // Member rows come newest _ID first and are joined into a comma list such as
                // "42,17,9". The index < count - 1 check keeps a trailing comma off.
                cursor = cr.query(MediaQuery.playlistMapUri,
                        MediaQuery.playlistMapProjection, "playlist_id = " + playlistId,
                        null, BaseColumns._ID + " DESC");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        int count = cursor.getCount();
                        sb = new StringBuilder();
                        int index = 0;
                        while (cursor.moveToNext()) {
                            long audio_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                            sb.append(audio_id);
                            if (index < count - 1) {
                                sb.append(',');
                            }
                            index++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                    cursor = null;
                }
            }

            // sb stays null when the cursor is null or empty or the query threw.
            if (sb == null) {
                return loadFallbackBitmap(albumId);
            }

            try {
                // The ids are spliced into an IN clause. The instr sort finds ",17," inside
                // ",42,17,9," at position 4, so rows follow the list order.
                String where = MediaQuery.getIgnoreSelection(false);
                if (!TextUtils.isEmpty(where)) {
                    where += " AND " + BaseColumns._ID + " IN ("
                            + sb.toString() + ")";
                } else {
                    where = BaseColumns._ID + " IN (" + sb.toString() + ")";
                }
                // Sort by position in the id list to keep the playlist order
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaQuery.albumFileProjection, where,
                        null, "instr('," + sb.toString() + ",',','||" + BaseColumns._ID + "||',')");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        int count = cursor.getCount();
                        sb = new StringBuilder();
                        int index = 0;
                        List<Long> albumIds = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            // Album ids of zero or below and repeats are skipped. The comma is
                            // decided by the row index, so a skipped last row leaves a trailing
                            // comma: albums 5, 7, 7 give "5,7,".
                            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID));
                            if (albumId > 0 && !albumIds.contains(albumId)) {
                                albumIds.add(albumId);
                                sb.append(albumId);
                                if (index < count - 1) {
                                    sb.append(',');
                                }
                            }
                            index++;
                        }
                        // Remove last char ','
                        int len = sb.length();
                        // Strips that trailing comma so the next IN clause stays valid.
                        if (len > 0 && sb.charAt(len - 1) == ',') {
                            sb.deleteCharAt(len - 1);
                        }
                        albumIds.clear();
                    } else {
                        // An empty or null result leads to the fallback below.
                        sb = null;
                    }
                } else {
                    sb = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                    cursor = null;
                }
            }
            if (sb == null) {
                return loadFallbackBitmap(albumId);
            }

            String[] whereArgs = null;
            try {
                String where = BaseColumns._ID + " IN ("
                        + sb.toString() + ") AND " + AlbumColumns.ALBUM_ART
                        + " IS NOT NULL";

                // The same instr ordering with LIMIT 1 appended to the sort returns at most one
                // row: the first album in list order whose art column is not null.
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        MediaQuery.albumArtProjection, where, whereArgs,
                        "instr('," + sb.toString() + ",',','||" + BaseColumns._ID + "||',') LIMIT 1");
                Logger.debug("GridAsyncImageLoader", "album load image: " + (cursor == null ? null : cursor.getCount()));
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        long album_id = -1;
                        String albumArt = null;
                        // Keeps the first non-empty path; albumArt stays empty only if every row
                        // had an empty value.
                        while (cursor.moveToNext()) {
                            album_id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                            albumArt = cursor.getString(cursor.getColumnIndex(AlbumColumns.ALBUM_ART));
                            Logger.debug("GridAsyncImageLoader", "album loading num: " + album_id + " : " + albumArt);
                            if (!TextUtils.isEmpty(albumArt)) {
                                break;
                            }
                        }

                        Logger.debug("GridAsyncImageLoader", "album image path: " + albumArt);

                        if (!TextUtils.isEmpty(albumArt)) {
                            // The path is stored under the task key, and replaced when the store
                            // reports a different path.
                            if (!albumArtPaths.containsKey(albumId)) {
                                albumArtPaths.put(albumId, albumArt);
                            } else if (!albumArt.equals(albumArtPaths.get(albumId))) {
                                // Album art updated
                                albumArtPaths.put(albumId, albumArt);
                            }
                            // The bitmap cache uses the album id from the row, so keys that
                            // resolve to the same album share one decoded bitmap.
                            Bitmap bitmap = getBitmapFromCache(album_id);
                            if (bitmap != null) {
                                return bitmap;
                            }

                            // If this decode returns null, control falls through to the final
                            // return null.
                            bitmap = decodeSampledBitmap(albumArt,
                                    R.dimen.main_play_list_grid_size);

                            if (bitmap != null) {
                                putBitmapInCache(album_id, bitmap);
                                return bitmap;
                            }
                        } else {
                            // A row whose art is empty counts as no art.
                            return loadFallbackBitmap(albumId);
                        }
                    } else {
                        return loadFallbackBitmap(albumId);
                    }
                } else {
                    return loadFallbackBitmap(albumId);
                }
            } catch (Exception e) {
                // Any query or decode exception ends in a null result.
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, which is required for touching the view.
            showBitmap(bitmap);
        }

        protected void showBitmap(Bitmap bitmap) {
            Logger.debug("GridAsyncImageLoader", "onPostExecute: "
                    + (bitmap == null) + " : " + (imageView == null));
            // Views get rebound while the task runs, so the bitmap is set only if the tag still
            // equals this task's key. The key is boxed to Long, so the tag must be a Long equal to
            // it.
            if (bitmap != null && imageView != null && imageView.getTag() != null
                    && imageView.getTag().equals(albumId)) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Acts only when the key is already in albumArtPaths, and marks it empty so hasAlbumArt
         * reports false. The bitmap is cached under -(albumId % 8): 13 gives -5, and multiples of
         * 8 give 0.
         */
        private Bitmap loadFallbackBitmap(long albumId) {
            if (albumArtPaths.containsKey(albumId)) {
                albumArtPaths.put(albumId, "");
                long idMix = albumId % 8;
                Bitmap bitmap = decodeSampledResource(MusicUtils.getDefaultAlbumResId((int) albumId, false),
                        R.dimen.main_play_list_grid_size);
                if (bitmap != null) {
                    putBitmapInCache(-idMix, bitmap);
                    return bitmap;
                }
            }
            return null;
        }
    }

    /**
     * Uses two passes: a bounds-only decode reads the size, then a full decode runs with
     * inSampleSize set. The result is then forced to a square of the target size.
     */
    public Bitmap decodeSampledBitmap(String path, int targetReqSizeId) {
        FileInputStream fs = null;
        Bitmap scaleBitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);


            final int targetSize = AppContext.getInstance().getContext()
                    .getResources().getDimensionPixelOffset(targetReqSizeId);
            // For a 1000 px side and a 300 px target, inSampleSize is 3. BitmapFactory rounds this
            // down to 2, giving 500 px before scaling. An unreadable file leaves the bounds at -1,
            // so inSampleSize is 1 and the stream open below throws, which ends in null.
            final int base = Math.max(options.outWidth, options.outHeight);
            if (base <= targetSize) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = base / targetSize;
            }


            options.inJustDecodeBounds = false;
            fs = new FileInputStream(path);

            Bitmap bitmap = AppContext.getInstance().decodeFileDescriptor(
                    fs.getFD(), options);

            if (bitmap != null) {
                // A side equal to the target is still rescaled, so non-square images become
                // target×target squares.
                if (base >= targetSize) {
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, targetSize,
                            targetSize, true);
                } else {
                    scaleBitmap = bitmap;
                }
                // createScaledBitmap can return its input when the size already matches, so only a
                // distinct intermediate is recycled.
                if (scaleBitmap != bitmap) {
                    bitmap.recycle();
                }
                return scaleBitmap;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both success and failure.
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Applies the same sampling rule to a drawable resource but skips the final rescale, so the
     * result is about base / inSampleSize on its longer side.
     */
    public Bitmap decodeSampledResource(int resId, int targetReqSizeId) {
        try {
            Context context = AppContext.getInstance().getContext();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);


            final int targetSize = AppContext.getInstance().getContext()
                    .getResources().getDimensionPixelOffset(targetReqSizeId);

            // Calculate inSampleSize
            final int base = Math.max(options.outWidth, options.outHeight);
            if (base <= targetSize) {
                options.inSampleSize = 1;
            } else {
                options.inSampleSize = base / targetSize;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // The options carry the computed inSampleSize into this decode.
            Bitmap bitmap = AppContext.getInstance().decodeRawResource(resId,
                    options);

            if (bitmap != null) {
                return bitmap;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
