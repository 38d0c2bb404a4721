/*
 * Static wrapper that sends named events, optionally with string parameters, to MobclickAgent and
 * echoes each one to the debug log. init must run once with the Application before any event is
 * sent, because it configures UMConfigure. Every log method checks isEnabled first. All of them
 * except logEventWithContext use FunPlayerApplication.appContext, so that field must be set before
 * they are called.
 */
package funny.song.equalizer.music.player.analytics;

import android.app.Application;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import funny.song.equalizer.music.player.FunPlayerApplication;
import funny.song.equalizer.music.player.utils.Logger;

import java.util.HashMap;

public class MusicAnalytics {

  private static final String logTag = MusicAnalytics.class.getSimpleName();
  private static final boolean IS_ROM_VERSION = false;
  private static final boolean ANALYTICS_OPEN = true;

  public static final void init(Application application){
    Logger.debug(logTag,"---MusicAnalytics init IS_ROM_VERSION:" + IS_ROM_VERSION + " ANALYTICS_OPEN:" + ANALYTICS_OPEN);
    // Passes null as the third argument and turns SDK logging on regardless of the two flags
    // above.
    UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, null);
    UMConfigure.setLogEnabled(true);
  }

  private static boolean isEnabled(){
    return true;
  }

  public static void logEventWithContext(Context context, String eventName){
    if(isEnabled()) {
      // The application context is passed rather than the caller, so the event is not tied to one
      // activity instance.
      MobclickAgent.onEvent(context.getApplicationContext(), eventName);
      Logger.debug(logTag, "logEvent eventName:"+ eventName);
    }
  }

  public static void logEventName(String eventName){
      if(isEnabled()) {
        MobclickAgent.onEvent(FunPlayerApplication.appContext, eventName);
        Logger.debug(logTag, "logEvent eventName:" + eventName);
      }
  }

  public static void logEventWithParam(String eventName, String paramName, String paramValue){
    if(isEnabled()) {
      // Builds a one-entry map: for example logEventWithParam("X", "k", "v") sends event X with
      // {k=v}.
      HashMap<String, String> map = new HashMap<>();
      map.put(paramName, paramValue);
      MobclickAgent.onEvent(FunPlayerApplication.appContext, eventName, map);
      Logger.debug(logTag, " logEvent eventName: " + eventName + " paramName: " + paramName + " param: " + paramValue);
    }
  }
  public static void logEventWithParams(String eventName,HashMap map){
    if(isEnabled()) {
      MobclickAgent.onEvent(FunPlayerApplication.appContext, eventName, map);
      Logger.debug(logTag, " logEvent eventName: " + eventName + " paramName: " + map.toString());
    }
  }
}
