/*
 * Answers device questions for layout and audio: whether a software navigation bar is present, how
 * tall it is, the brand, and whether headphones are in use. Hidden platform calls are reached
 * through reflection, and failures fall back to a default instead of throwing.
 */
package funny.song.equalizer.music.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DeviceUtils {
    public static String tag = "DeviceUtil";
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // Starts from the framework's own resource flag; if that resource is absent the answer
        // begins as false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            // The system property qemu.hw.mainkeys overrides the resource: "1" means hardware keys
            // and no bar, "0" forces a bar, and any other value or a failed lookup keeps the
            // resource answer.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    /**
     * 获取虚拟按键栏高度
     */

    public static int getVirtualBarHeight(Context context) {
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Class displayClass=Class.forName("android.view.Display");
            Method method=displayClass.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display, dm);
            // Real screen height minus the height left to apps; for example 2340 real and 2220
            // usable gives 120. On any failure the result stays 0.
            vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(tag,"VirtualBarHeigh:"+ vh);
        return vh;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static boolean isHeadsetConnected(Activity activity) {
        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // True for either a wired headset or a Bluetooth A2DP route.
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }
}
