package funny.song.equalizer.music.player.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MusicUtils;

/**
 * Runs the sleep timer's close, and the idle close when the app has been left while nothing plays:
 * stops playback, resets the sleep timer and tells the screens to finish through the local exit
 * broadcast.
 */
public class JobSchedulerService extends JobService {
    public static final int TIME_CLOSE_JOB_ID = 1;
    public static final int IDLE_CLOSE_JOB_ID = 2;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("JobSchedulerService", "TimeClose: stop playback and close the screens");
        if (MusicUtils.service != null) {
            try {
                MusicUtils.service.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stopService(new Intent(this, MediaPlaybackService.class));
        AppContext.getInstance().resetSleepTimer();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("funny.song.equalizer.music.player.exit"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
