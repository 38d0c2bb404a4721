/*
 * Application entry point that sets up the AppContext singleton at process start, starts
 * background init, hooks the lifecycle handler into activity callbacks, and listens for an exit
 * broadcast that closes every activity.
 */
package funny.song.equalizer.music.player;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.TickTimer;

public class FunPlayerApplication extends Application {
    public static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Must come first: the getInstance calls below return null until create has published the
        // instance.
        AppContextImpl.create(getApplicationContext());
        TickTimer.create();
        AppContext.getInstance().startBackgroundInit();
        registerActivityLifecycleCallbacks(AppContext.getInstance().getLifecycleHandler());
        MusicAnalytics.init(this);
        registerExitReceiver();
    }
    private void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.exit_system");
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself on the first exit broadcast, so only that first broadcast
                // finishes the activities.
                unregisterReceiver(this);
                AppContext.getInstance().getLifecycleHandler().finishAllActivities();
            }
        }, intentFilter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
