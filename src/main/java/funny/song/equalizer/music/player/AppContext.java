/*
 * Abstract, process-wide service facade through which app code reaches the Android context,
 * preferences, equalizer control, job scheduling, file and bitmap helpers, a shared thread pool
 * and lifecycle state. A subclass publishes itself with setInstance and callers then use
 * getInstance, so the instance must be set before the first lookup or callers get null.
 */
package funny.song.equalizer.music.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Pair;

import funny.song.equalizer.music.player.net.NetUtils;
import funny.song.equalizer.music.player.model.EqualizerExData;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.utils.BlurShadowMaker;
import funny.song.equalizer.music.player.utils.ImageResizer;
import funny.song.equalizer.music.player.utils.LifecycleHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class AppContext {
    /**
     * Volatile so a value published on one thread is seen by other threads without locking; it
     * holds null until setInstance runs.
     */
    private static volatile AppContext instance;

    /**
     * Protected so only subclasses and this package can publish the singleton; a later call
     * replaces the earlier instance.
     */
    protected static void setInstance(AppContext value) {
        instance = value;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public abstract Context getContext();

    public abstract SharedPreferences getPreferences();

    public abstract void attachMediaPlayer(MediaPlayer player);

    public abstract void releaseEqualizer();

    public abstract List<EqualizerPreset> getPresets();

    /**
     * Selects the preset, stores it (a new custom one is added) and applies it to the player.
     */
    public abstract void selectPreset(EqualizerPreset preset);

    /**
     * Deletes a custom preset.
     */
    public abstract void removePreset(EqualizerPreset preset);

    public abstract List<EqualizerPreset> getAllPresets();

    public abstract EqualizerPreset getCurrentPreset();

    public abstract void setEqualizerEnabled(boolean enabled);

    public abstract void setBassStrength(short strength);

    public abstract void setVirtualizerStrength(short strength);

    public abstract void setReverbPreset(short preset);

    public abstract EqualizerExData getEqualizerSettings();

    /**
     * Returns a band level range as a pair; AppContextImpl returns (0, 0) when it has no equalizer
     * yet.
     */
    public abstract Pair<Short, Short> getBandRange();

    public abstract int[] getBandFrequencies();

    public abstract void setBandLevel(short band, short level);

    public abstract void scheduleJob(int jobId, long timeMs);

    /**
     * AppContextImpl treats -1 as a sentinel that cancels every scheduled job instead of one id.
     */
    public abstract void cancelJob(int jobId);

    public abstract void resetSleepTimer();

    public abstract File getFolderImageDir();

    public abstract File getFolderImageFile(String thumb);

    public abstract NetUtils getNetUtils();

    public abstract void showToast(String text);

    public abstract BlurShadowMaker getBlurShadowMaker();

    public abstract void startBackgroundInit();

    public abstract Bitmap loadRawResourceBitmap(int resId);

    public abstract Bitmap decodeRawResource(int resId, BitmapFactory.Options opts);

    public abstract Bitmap loadFileBitmap(String file);

    public abstract Bitmap decodeFile(String file, BitmapFactory.Options options);

    public abstract Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options);

    public abstract ImageResizer getImageLoader();

    public abstract Bitmap decodeStream(InputStream stream);

    public abstract ThreadPoolExecutor getExecutor();

    /**
     * Total device memory rounded up to whole gigabytes; AppContextImpl caches it and returns -1
     * when the lookup fails.
     */
    public abstract int getTotalMemoryGb();

    public abstract boolean isInBackground();

    public abstract LifecycleHandler getLifecycleHandler();
}
