/*
 * Forwards each message, with the caller's tag unchanged, to android.util.Log at the debug, info,
 * warn or error level.
 */
package funny.song.equalizer.music.player.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, one method per level.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
