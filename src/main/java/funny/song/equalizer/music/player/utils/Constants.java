/*
 * Shared app-wide values: the SDK level read at class load, default album artwork, and a few
 * mutable settings and preference keys.
 */
package funny.song.equalizer.music.player.utils;

import android.os.Build;

import funny.song.equalizer.music.player.R;

public class Constants {
    public static final int    sdkVersion = Build.VERSION.SDK_INT;

    /**
     * The small and big artwork lists both hold eight drawables in the same order, so one index
     * picks matching pictures from each.
     */
    public static final int[]  albumDefaults = {
            R.drawable.def_album_1, R.drawable.def_album_2, R.drawable.def_album_3,
            R.drawable.def_album_4, R.drawable.def_album_5, R.drawable.def_album_6,
            R.drawable.def_album_7, R.drawable.def_album_8
    };
    public static final int[]  albumDefaultsBig = {
            R.drawable.def_album_big_1, R.drawable.def_album_big_2, R.drawable.def_album_big_3,
            R.drawable.def_album_big_4, R.drawable.def_album_big_5, R.drawable.def_album_big_6,
            R.drawable.def_album_big_7, R.drawable.def_album_big_8
    };
    /**
     * These three are not final, so any code can change them at run time.
     */
    public static       int    sizeLimit = 50;
    public static       String remoteFolderKey = "key_remote_folder";
    public static       String folderPrefixKey = "prefixFolder";
}
