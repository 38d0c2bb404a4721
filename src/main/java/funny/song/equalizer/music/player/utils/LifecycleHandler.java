/*
 * Registered as activity lifecycle callbacks, this class keeps a list of live activities and
 * counts resumes against pauses. finishAllActivities finishes every tracked activity and then ends
 * the process.
 */
package funny.song.equalizer.music.player.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private String tag = "LifeCycleHandler";
    private int resumedCount = 0;
    private int pausedCount = 0;
    /**
     * A copy-on-write list lets the loop in finishAllActivities remove entries while it iterates.
     */
    private CopyOnWriteArrayList<Activity> activities = new CopyOnWriteArrayList<Activity>();
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info(tag, activity.getClass().getSimpleName() + "  is created");
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info(tag, activity.getClass().getSimpleName() + "  is destroyed");
        activities.remove(activity);
    }

    public void finishAllActivities(){
        // The loop walks a snapshot of the list, so the removals inside it do not disturb the
        // iteration.
        for(Activity activity : activities){
            activity.finish();
            activities.remove(activity);
            Logger.info(tag, "finish -->" + activity.getClass().getSimpleName());
        }
        activities.clear();
        // This ends the process right away.
        System.exit(0);
    }
    public boolean isInForeground() {
        // For example, 3 resumes and 2 pauses means an activity is still resumed.
        return resumedCount > pausedCount;
    }

}
