/*
 * Base for the player's activities. It gates creation on storage permission, listens for a local
 * exit broadcast, counts resumed activities to schedule or cancel an idle close job, and offers
 * helpers that colour or shadow a card from an image. On Android M or later, a subclass without
 * READ_EXTERNAL_STORAGE is finished at once in onCreate, except MainActivityFunPlayer, which is
 * always let through. The static activeCount rises in onResume and falls in onPause, so it reaches
 * zero only when none of these activities is resumed.
 */
package funny.song.equalizer.music.player.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.service.JobSchedulerService;
import funny.song.equalizer.music.player.utils.BlurShadowMaker;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MusicUtils;

public class FunPlayerBaseActivity extends Activity implements ComponentCallbacks2 {
    private static final String TAG = "FunPlayerBaseActivity";
    /**
     * Set in onCreate; false means the activity has already been asked to finish.
     */
    protected boolean permissionGranted;
    /**
     * Shared by every subclass instance; it stays accurate only if each onResume is matched by
     * exactly one onPause.
     */
    public static int activeCount = 0;

    /**
     * Expects the view to be an ImageView holding a BitmapDrawable. The extracted colour fills the
     * parent card and, at 30% alpha, its shadow; a parent that is not a CardView is left
     * unchanged.
     */
    protected void applyCardShadow(int imageId) {
        ImageView cardShadow = (ImageView) findViewById(imageId);
        int color = MusicUtils.getDominantColor(((BitmapDrawable) cardShadow.getDrawable()).getBitmap());
        View parentView = (View) cardShadow.getParent();
        if (parentView instanceof CardView) {
            CardView cardView = (CardView) parentView;
            cardView.setBackgroundShadowColor(MusicUtils.adjustAlpha(0.3f, color));
            cardView.setCardBackgroundColor(color);
        }
    }
    /**
     * Loading the bitmap and building the blurred shadow run on a new background thread, and only
     * the view updates are posted back to the UI thread. The image becomes a rounded, anti-aliased
     * drawable and the shadow becomes the parent's background.
     */
    protected void setViewShadow(final int viewId, final int resId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BlurShadowMaker blurShadowMaker = AppContext.getInstance().getBlurShadowMaker();
                Bitmap bitmap = AppContext.getInstance().loadRawResourceBitmap(resId);
                final RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(AppContext.getInstance().getContext().getResources(), bitmap);
                roundBitmap.setAntiAlias(true);
                roundBitmap.setDither(true);
                final Bitmap cardShadow = blurShadowMaker.createShadow(bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view is looked up only when the posted runnable runs, after the
                        // background work has finished.
                        ImageView shadow = (ImageView) findViewById(viewId);
                        View parentView = (View) shadow.getParent();
                        shadow.setImageDrawable(roundBitmap);
                        parentView.setBackground(new BitmapDrawable(getResources(), cardShadow));
                    }
                });
            }
        }, "setViewShadow");
        t.start();
    }
    private LocalBroadcastManager localBroadcastManager;
    private boolean isMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMainActivity = this instanceof MainActivityFunPlayer;
        // Because && binds tighter than ||, this reads: before M, or (M or later and granted), or
        // the main activity. Before M, the permission is granted at install time.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || isMainActivity)) {
            permissionGranted = true;
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            //注册广播
            IntentFilter filter = new IntentFilter();
            filter.addAction("funny.song.equalizer.music.player.exit");
            // Any activity that passed the check finishes when
            // "funny.song.equalizer.music.player.exit" is broadcast locally.
            localBroadcastManager.registerReceiver(exitReceiver, filter);
        } else {
            Logger.debug(TAG, "activity don't has permission finish start MainActivityFunPlayer");
            permissionGranted = false;
            // Returns before the receiver is registered; onDestroy checks the same flags before
            // unregistering.
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        activeCount++;
        Logger.debug(TAG, "TimeClose: onActivityResume mFinalCount = " + activeCount + " " + this);
        // The first resume after every activity has paused (count going from 0 to 1) cancels the
        // pending close job.
        if(activeCount == 1) {
            AppContext.getInstance().cancelJob(JobSchedulerService.IDLE_CLOSE_JOB_ID);
            Logger.debug(TAG, "TimeClose: onActivityResume canceltwoHourTimeCloseJob");
        }
        if (!permissionGranted && !isMainActivity) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        activeCount--;
        Logger.debug(TAG, "TimeClose: onActivityPause mFinalCount = " + activeCount + " " + this);
        // When all activities have paused and the service is bound but not playing, the close job
        // is scheduled 3*60*1000 = 180000 ms out. A null service schedules nothing.
        if(activeCount == 0 && MusicUtils.service != null) {
            try {
                if(!MusicUtils.service.isPlaying()) {
                    AppContext.getInstance().scheduleJob(JobSchedulerService.IDLE_CLOSE_JOB_ID,3*60*1000l);
                    Logger.debug(TAG, "TimeClose: onActivityPause settwoHourTimeCloseJob");
                }
            } catch (RemoteException e) {
                // A RemoteException from the service is printed, and no job is scheduled.
                e.printStackTrace();
            }
        }
        if (!permissionGranted && !isMainActivity) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!permissionGranted && !isMainActivity) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only in the cases where onCreate registered, that is, when permission was
        // granted or this is the main activity.
        if((permissionGranted || isMainActivity) && exitReceiver != null && localBroadcastManager != null){
            localBroadcastManager.unregisterReceiver(exitReceiver);
        }
    }

    class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "TimeClose: FunPlayerBaseActivity exitReceiver received");
            finish();
        }
    }
    private ExitReceiver exitReceiver = new ExitReceiver();

    /**
     * Only logs the memory state and the group of the trim level; nothing is released here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logMemoryInfo();
        switch (level){
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Logger.debug(TAG,"----onTrimMemory:" + level + "---TRIM_MEMORY_RUNNING_MODERATE&TRIM_MEMORY_RUNNING_LOW&TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.debug(TAG,"----onTrimMemory:" + level + "---TRIM_MEMORY_UI_HIDDEN");
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Logger.debug(TAG,"----onTrimMemory:" + level + "---TRIM_MEMORY_BACKGROUND&TRIM_MEMORY_MODERATE&TRIM_MEMORY_COMPLETE");
                break;
        }
    }

    public void logMemoryInfo(){
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        Logger.debug(TAG,"---doSomethingMemoryIntensive totalMem:" + memoryInfo.totalMem + " availMem:" + memoryInfo.availMem + " ");
        // lowMemory is the system's own flag; here it only adds an error log line.
        if (memoryInfo.lowMemory) {
            Logger.error(TAG,"---Do memory intensive work" + memoryInfo.totalMem);
        }
    }

    private ActivityManager.MemoryInfo getMemoryInfo(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }


}
