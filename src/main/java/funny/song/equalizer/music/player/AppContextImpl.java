/*
 * Concrete AppContext that create() builds and publishes as the singleton, storing the given
 * Context and the system JobScheduler. Most helpers are made lazily on first use and cached in
 * fields: preferences, the EqualizerManager, NetUtils, the blur helper, the image loader, the
 * thread pool, the memory figure and the lifecycle handler. Equalizer calls fall into two groups:
 * four getters obtain EqualizerManager if needed, while the setters and the other queries do
 * nothing, or return fixed defaults, until one of those has run. Bitmap helpers decode in RGB_565
 * and turn failures into a null result.
 */
package funny.song.equalizer.music.player;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.widget.Toast;

import funny.song.equalizer.music.player.equalizer.EqualizerManager;
import funny.song.equalizer.music.player.net.NetUtils;
import funny.song.equalizer.music.player.model.EqualizerExData;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.utils.BlurShadowMaker;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.ImageCache;
import funny.song.equalizer.music.player.utils.ImageResizer;
import funny.song.equalizer.music.player.utils.LifecycleHandler;
import funny.song.equalizer.music.player.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppContextImpl extends AppContext {
    private SharedPreferences preferences;
    private Context context;
    private EqualizerManager equalizer;
    private Toast toast;
    private JobScheduler jobScheduler;
    private NetUtils netUtils;
    ImageResizer imageLoader;
    private BlurShadowMaker blurShadowMaker;
    private ThreadPoolExecutor executor;
    /**
     * -1 marks a value not yet computed; getTotalMemoryGb queries the system only while this is
     * negative, so a failed lookup that resets it to -1 is retried on the next call.
     */
    private int totalMemoryGb = -1;
    private LifecycleHandler lifecycleHandler;

    /**
     * The instance is published before its context and scheduler are filled in, so create must
     * finish before any other thread calls getInstance; the context is kept for the life of the
     * process.
     */
    public static AppContext create(Context context) {
        AppContextImpl impl = new AppContextImpl();
        AppContext.setInstance(impl);
        impl.context = context;
        impl.jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return impl;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Cached after the first call, so the default preferences for the stored context are
        // loaded once.
        if (this.preferences != null) {
            return this.preferences;
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        return this.preferences;
    }

    @Override
    public List<EqualizerPreset> getPresets() {
        // getPresets, attachMediaPlayer, getAllPresets and getCurrentPreset are the only methods
        // that obtain the EqualizerManager; until one of them runs, the setters below are silent
        // no-ops.
        if (this.equalizer == null) {
            this.equalizer = EqualizerManager.getInstance();
        }
        return this.equalizer.getSelectPresets();
    }

    @Override
    public void selectPreset(EqualizerPreset preset) {
        // Does nothing if no equalizer has been obtained yet, so a preset chosen before any preset
        // list was read or any player attached is dropped.
        if (this.equalizer != null) {
            this.equalizer.selectPreset(preset);
        }
    }

    @Override
    public void attachMediaPlayer(MediaPlayer player) {
        if (this.equalizer == null) {
            this.equalizer = EqualizerManager.getInstance();
        }
        this.equalizer.attachToPlayer(player);
    }

    @Override
    public void setEqualizerEnabled(boolean enabled) {
        if (this.equalizer != null) {
            this.equalizer.setAllEnabled(enabled);
        }
    }

    @Override
    public void releaseEqualizer() {
        if (this.equalizer != null) {
            this.equalizer.release();
        }
    }

    @Override
    public List<EqualizerPreset> getAllPresets() {
        if (this.equalizer == null) {
            this.equalizer = EqualizerManager.getInstance();
        }
        return this.equalizer.getPresets();
    }

    @Override
    public EqualizerPreset getCurrentPreset() {
        if (this.equalizer == null) {
            this.equalizer = EqualizerManager.getInstance();
        }
        return this.equalizer.getSelectedPreset();
    }

    @Override
    public void setBassStrength(short strength) {
        if (this.equalizer != null) {
            this.equalizer.setBassBoostStrength(strength);
        }
    }

    @Override
    public void setVirtualizerStrength(short strength) {
        if (this.equalizer != null) {
            this.equalizer.setVirtualizerStrength(strength);
        }
    }

    @Override
    public void setReverbPreset(short preset) {
        if (this.equalizer != null) {
            this.equalizer.setReverbPreset(preset);
        }
    }

    @Override
    public EqualizerExData getEqualizerSettings() {
        if (this.equalizer != null) {
            return this.equalizer.getEffectSettings();
        }
        // Fallback when no equalizer exists: 500 and two zero shorts, passed straight to the
        // EqualizerExData constructor.
        return new EqualizerExData(500, (short)0, (short)0);
    }

    @Override
    public void removePreset(EqualizerPreset preset) {
        if (this.equalizer != null) {
            this.equalizer.removePreset(preset);
        }
    }

    @Override
    public Pair<Short, Short> getBandRange() {
        if (this.equalizer != null) {
            return this.equalizer.getBandLevelRange();
        }
        // Callers get a zero-width range here and an empty frequency array below, not null, before
        // the equalizer exists.
        return new Pair<Short, Short>((short)0, (short)0);
    }

    @Override
    public int[] getBandFrequencies() {
        if (this.equalizer != null) {
            return this.equalizer.getCenterFreqs();
        }
        return new int[0];
    }

    @Override
    public void setBandLevel(short band, short level) {
        if (this.equalizer != null) {
            this.equalizer.setBandLevel(band, level);
        }
    }

    @Override
    public void scheduleJob(int jobId, long timeMs) {
        // setMinimumLatency keeps the job from running earlier than timeMs milliseconds from now;
        // the target service is named by fully qualified strings, so renaming that class or
        // package breaks scheduling. Scheduling again with the same jobId replaces the pending
        // job.
        JobInfo jobInfo = new JobInfo.Builder(jobId,
                new ComponentName("funny.song.equalizer.music.player", "funny.song.equalizer.music.player.service.JobSchedulerService"))
                .setMinimumLatency(timeMs)
                .build();
        jobScheduler.schedule(jobInfo);
        Logger.debug("JobScheduler","exit music jobScheduler.schedule(jobInfo);");
    }

    @Override
    public void cancelJob(int jobId) {
        // -1 is a sentinel that cancels every job this app has scheduled, not just one id.
        if (jobId == -1) {
            jobScheduler.cancelAll();
        } else {
            jobScheduler.cancel(jobId);
        }
    }

    @Override
    public void resetSleepTimer() {
        // Goes through the singleton, which is this same object once create has run. It cancels
        // all jobs, then resets the three sleep-timer keys, both times to -1 and the index to 0;
        // apply writes them asynchronously.
        AppContext.getInstance().cancelJob(-1);
        SharedPreferences preferences = AppContext.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("timeCloseSystemTime", -1);
        editor.putLong("timeCloseCountDownTime", -1);
        editor.putInt("timeCloseIndex", 0);
        editor.apply();
    }

    public File getStorageDir() {
        File storage;
        // Uses a hidden .acmeMusic folder on external storage when it is mounted, otherwise the
        // same name under the app's private files dir; the folder is created on demand, so each
        // call may touch the file system.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storage =  new File(
                    Environment.getExternalStorageDirectory(), ".acmeMusic");
            if (!storage.exists()) {
                storage.mkdirs();
            }
            Logger.debug("getStorage", storage.getAbsolutePath());
        } else {
            storage =  new File(getContext().getFilesDir(), ".acmeMusic");
            if (!storage.exists()) {
                storage.mkdirs();
            }
            Logger.debug("getStorage", storage.getAbsolutePath());
        }
        return storage;
    }

    @Override
    public File getFolderImageDir() {
        File folderImage = new File(getStorageDir(), "FolderImage");
        if (!folderImage.exists()) {
            folderImage.mkdirs();
        }
        return folderImage;
    }

    @Override
    public File getFolderImageFile(String thumb) {
        // Returns null for a null name, a missing file or a directory; for example thumb "a.jpg"
        // resolves to FolderImage/a.jpg inside the storage dir, and that folder is created if
        // absent.
        if (thumb != null) {
            File thumbFile = new File(getFolderImageDir(), thumb);
            if (thumbFile.exists() && thumbFile.isFile()) {
                return thumbFile;
            }
        }
        return null;
    }

    @Override
    public NetUtils getNetUtils() {
        if (netUtils == null) {
            netUtils = new NetUtils();
        }
        return netUtils;
    }

    @Override
    public void showToast(String tips) {
        try {
            // When Constants.sdkVersion is above 26, a fresh Toast is made for every message; at
            // 26 or below one Toast is kept and reused with the new text. Any exception from
            // showing is printed and swallowed.
            if (Constants.sdkVersion > 26) {
                toast = Toast.makeText(context, tips, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (toast == null) {
                    toast = Toast.makeText(context, tips, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(tips);
                }
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BlurShadowMaker getBlurShadowMaker() {
        if (blurShadowMaker == null) {
            blurShadowMaker = new BlurShadowMaker();
        }
        return blurShadowMaker;
    }

    @Override
    public void startBackgroundInit() {
        // Two named threads run at nice value 5, a lower priority than the default 0: one clears
        // the sleep timer, the other runs album-cover and playback-state setup. Neither is joined,
        // so the caller returns before either finishes and their order is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(5);
                resetSleepTimer();
            }
        }, "initialization").start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(5);
                initAlbumCover();
                initPlaybackState();
            }
        }, "initialmAlbumBitmap").start();
    }

    public void initAlbumCover() {
    }

    @Override
    public Bitmap loadRawResourceBitmap(int resId) {
        return decodeRawResource(resId, new BitmapFactory.Options());
    }

    @Override
    public Bitmap decodeRawResource(int resId, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            // These three fields overwrite whatever the caller set on the Options it passed.
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha; a
            // 1000x1000 image takes about 2 MB rather than 4 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            //获取资源图片
            InputStream is = context.getResources().openRawResource(resId);
            bmp = BitmapFactory.decodeStream(is, null, options);
            if(is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    public Bitmap loadFileBitmap(String file) {
        return decodeFile(file, new BitmapFactory.Options());
    }

    @Override
    public Bitmap decodeFile(String file, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            // BitmapFactory signals an undecodable path with a null result; other exceptions are
            // printed and also yield null.
            bmp = BitmapFactory.decodeFile(file, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    @Override
    public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    public void initPlaybackState() {
    }

    @Override
    public ImageResizer getImageLoader() {
        if (imageLoader == null) {
            int maxSize = 1024;
            ImageCache.Builder cacheBuilder = new ImageCache.Builder();
            cacheBuilder.setMemCacheSize(maxSize);
            // 1024 is handed to ImageCache.Builder as the memory cache size; the loader's target
            // size is the music_card_img_scale_wh dimension in pixels.
            imageLoader = new ImageResizer(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.music_card_img_scale_wh));
            imageLoader.setCacheBuilder(cacheBuilder);
        }
        return imageLoader;
    }

    @Override
    public Bitmap decodeStream(InputStream isBm) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeStream(isBm, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            int coreCount = Runtime.getRuntime().availableProcessors();
            // Core size is coreCount - 1 clamped to 2..4: 8 cores give 4 core threads and a
            // maximum of 17, while 2 cores give 2 and 5. Threads beyond the core start only once
            // the 30-slot queue is full, and when the pool is also at its maximum,
            // DiscardOldestPolicy drops the oldest queued task to admit the new one.
            int threadCount = Math.max(2, Math.min(coreCount - 1, 4));
            executor = new ThreadPoolExecutor(
                    threadCount, // core pool size
                    2 * coreCount + 1, // max pool size
                    30, // keep alive time
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(30),
                    new MusicThreadFactory(),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            // Lets even core threads exit after 30 idle seconds, so an idle pool ends up with no
            // threads.
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    @Override
    public int getTotalMemoryGb() {
        if (totalMemoryGb < 0) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(outInfo);
                // totalMem is in bytes; 3,900,000,000 / 1,073,741,824 is about 3.63, which rounds
                // up to 4. Anything that rounds to 0 or below is raised to 1, so a successful
                // lookup yields at least 1.
                totalMemoryGb = (int) Math.ceil(outInfo.totalMem * 1.0F / (1024 * 1024 * 1024));
                Logger.debug("acmemusic", "get total memory: " + outInfo.totalMem + " : " + totalMemoryGb);
                if (totalMemoryGb <= 0) {
                    totalMemoryGb = 1;
                }
                return totalMemoryGb;
            } catch (Exception e) {
                e.printStackTrace();
                // Restores the not-computed marker, so this call returns -1 and the next call
                // tries again.
                totalMemoryGb = -1;
            }
        }
        return totalMemoryGb;
    }

    private class MusicThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Music_ThreadPoolExecutor");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }

    @Override
    public boolean isInBackground() {
        // Reports false until getLifecycleHandler has created the handler.
        return lifecycleHandler != null && !lifecycleHandler.isInForeground();
    }

    @Override
    public LifecycleHandler getLifecycleHandler() {
        // FunPlayerApplication registers this instance for activity callbacks, so this getter must
        // keep returning the same cached object.
        if (lifecycleHandler == null) {
            lifecycleHandler = new LifecycleHandler();
        }
        return lifecycleHandler;
    }


}
