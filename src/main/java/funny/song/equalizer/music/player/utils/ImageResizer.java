/*
 * Decodes bitmaps from app resources, content Uris, file paths and file descriptors at a reduced
 * size. Each static decoder makes two passes. The first reads only the image bounds, and
 * calculateInSampleSize turns them into a sample factor. The second pass decodes the pixels with
 * that factor. The Uri, file and descriptor decoders also scale any result whose longest side
 * still exceeds the requested width. The instance methods pass the stored width and height to the
 * static decoders. Decode errors are caught and printed, and null or a partial result is returned.
 * The cache can be flushed or cleared from an AsyncTask.
 */
package funny.song.equalizer.music.player.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer {
    private static final String TAG = "ImageResizer";
    protected Resources resources;

    // 水平像素
    protected int width;
    // 竖直像素
    protected int height;
    // 图片缓存
    private ImageCache cache;
    private ImageCache.Builder cacheBuilder;

    /**
     * The constructor sets a square target, so a size of 300 gives a 300×300 box.
     */
    public ImageResizer(Context context, int size) {
        resources = context.getResources();
        setSquareSize(size);
    }

    /**
     * The static decoders and calculateInSampleSize compare image sides against width only. Height
     * is passed along but is not used by the shown sizing.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSquareSize(int size) {
        setSize(size, size);
    }

    public void setCacheBuilder(ImageCache.Builder builder) {
        this.cacheBuilder = builder;
    }

    /**
     * 同步原生资源加载
     */
    public Bitmap decodeResource(int id, boolean inSampleSize) {
        // Decodes from the Resources captured at construction.
        return decodeSampledResource(resources, id, width, height, cache, inSampleSize);
    }

    /**
     * 同步Uri加载
     */
    public Bitmap decodeUri(ContentResolver resolver, Uri uri, boolean inSampleSize) {
        return decodeSampledUri(resolver, uri, width, height, cache, inSampleSize);
    }

    /**
     * 同步文件加载
     */
    public Bitmap decodeFile(String path, boolean inSampleSize) {
        Logger.debug(TAG, "processBitmap - " + path);

        return decodeSampledFile(path, width, height, cache, inSampleSize);
    }

    /**
     * 同步文件加载
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fileDescriptor, boolean inSampleSize) {
        Logger.debug(TAG, "processBitmap - " + fileDescriptor);

        return decodeSampledFileDescriptor(fileDescriptor, width, height, cache, inSampleSize);
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth,
                                               int reqHeight, ImageCache cache, boolean inSampleSize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so a
            // huge image costs nothing here.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            // When the flag is set, the preferred config is cleared so the decoder chooses its own
            // default.
            if (inSampleSize) {
                options.inPreferredConfig = null;
            }

            // The full decode reads the raw resource stream, which is closed after the decode.
            InputStream inputStream = res.openRawResource(resId);

            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeSampledUri(ContentResolver resolver, Uri uri, int reqWidth,
                                          int reqHeight, ImageCache cache, boolean inSampleSize) {
        InputStream stream = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Purgeable and input-shareable are set before both passes, because the same options
            // object is reused.
            options.inPurgeable = true;
            options.inInputShareable = true;

            if (inSampleSize) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            // The query is only an existence check. A null or empty cursor makes the method return
            // null before any stream is opened, and the cursor is closed on both paths.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                Logger.debug(TAG, "decodeSampledBitmapFromUri.uri is not exists: " + uri);
                return null;
            }
            cursor.close();

            // The bounds pass reads a stream of its own, since a stream is read once.
            stream = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // The first stream is consumed and closed by the bounds pass. A fresh stream is then
            // opened for the pixel decode, and the finally block closes it.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            stream = resolver.openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

            if(bitmap == null) return null;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // If the decoded longest side is still above reqWidth, the bitmap is resized to a
            // reqWidth square whatever its shape. For example, 500×400 against 300 becomes
            // 300×300. Unlike the file path, the unscaled bitmap is not recycled here.
            if (Math.max(width, height) > (reqWidth)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqWidth, true);
            }
            if(bitmap != null) {
                return bitmap;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth,
                                           int reqHeight, ImageCache cache, boolean inSampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            if (inSampleSize) {
                // If a reuse bitmap is present and is not RGB_565, it is dropped. Otherwise
                // RGB_565 is requested to halve the memory per pixel.
                if (options.inBitmap != null && options.inBitmap.getConfig() != Bitmap.Config.RGB_565) {
                    options.inBitmap = null;
                } else {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A failed decode with a reuse bitmap is retried once without it.
            if (bitmap == null && options.inBitmap != null) {
                Logger.debug(TAG, "inBitmap cause decode fail, decode again");
                options.inBitmap = null;
                bitmap = BitmapFactory.decodeFile(path, options);
            }

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap scaleBitmap;
                if (Math.max(width, height) > reqWidth) {
                    //当文件小于期望尺寸时，不再执行缩小操作
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqWidth, true);
                } else {
                    scaleBitmap = bitmap;
                }

                // The unscaled original is recycled only when a separate scaled copy was made, so
                // the returned bitmap is never recycled.
                if (scaleBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (scaleBitmap != null) {
                    return scaleBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fileDescriptor, int reqWidth,
                                                     int reqHeight, ImageCache cache, boolean inSampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass and the pixel decode both read from the same descriptor.
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;

            if (inSampleSize) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap scaleBitmap;
                // This uses the same rule as the file path: a longest side above reqWidth becomes
                // a reqWidth square, and the original is then recycled.
                if (Math.max(width, height) > reqWidth) {
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqWidth, true);
                } else {
                    scaleBitmap = bitmap;
                }

                if (scaleBitmap != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (scaleBitmap != null) {
                    return scaleBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The factor is the longest side divided by reqWidth, using integer division. For example,
     * 1000×800 with reqWidth 300 gives 1000/300 = 3, and anything at or below 300 gives 1. For an
     * image larger than reqWidth, a reqWidth of zero throws ArithmeticException, which the calling
     * decoders catch and turn into no bitmap.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int max = Math.max(options.outWidth, options.outHeight);
        if (max <= reqWidth) {
            return 1;
        } else {
            return max / reqWidth;
        }
    }

    /**
     * Does nothing when no cache is set.
     */
    protected void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Drops the reference to the image cache.
     */
    protected void clearCache() {
        if (cache != null) {
            cache = null;
        }
    }

    /**
     * Returns at once; the flush runs on the AsyncTask background thread.
     */
    public void flushCacheAsync() {
        new CacheClearTask().execute(FLUSH_CACHE);
    }

    public void clearCacheAsync() {
        new CacheClearTask().execute(CLEAR_CACHE);
    }

    /**
     * These codes are passed as the task's first parameter. Any other value makes the task do
     * nothing.
     */
    private static final int FLUSH_CACHE = 0;
    private static final int CLEAR_CACHE = 3;

    protected class CacheClearTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // The first parameter must be an Integer, because the cast and unboxing fail on any
            // other type or on null.
            switch ((Integer) params[0]) {
                case FLUSH_CACHE:
                    flushCache();
                    break;

                case CLEAR_CACHE:
                    clearCache();
                    break;
            }
            return null;
        }
    }

}
