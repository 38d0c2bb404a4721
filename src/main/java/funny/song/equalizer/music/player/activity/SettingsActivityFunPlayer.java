/*
 * Settings screen that stores two song-filter switches and a sleep-timer choice in shared
 * preferences and shows a live countdown for the timer. onCreate reads the preferences, wires the
 * views through initViews and binds to the playback service. Turning a filter on also queries
 * MediaStore and takes the matching song ids off the bound service's queue, which only happens after
 * onServiceConnected has stored the interface. The sleep timer stores its start time as
 * elapsedRealtime together with its length, so onResume can work out the time left and restart the
 * TickTimer. The shared countDownListener turns each tick into a minutes and seconds label and
 * shows the close text when the timer ends or is turned off.
 */
package funny.song.equalizer.music.player.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalmezo.viewsdk.dialog.BaseDialog;
import com.jalmezo.viewsdk.dialog.SingleChoiceDialogs;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.service.JobSchedulerService;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.utils.TickTimer;

public class SettingsActivityFunPlayer extends FunPlayerBaseActivity implements ServiceConnection, View.OnClickListener {

    private String TAG = SettingsActivityFunPlayer.class.getSimpleName();
    private IMediaPlaybackService playbackService;
    private MusicUtils.MediaUtilsHandle serviceToken;
    private Switch ignore500Switch;
    private Switch ignore60Switch;
    private View ignore500Container;
    private View ignore60Container;
    private TextView countDownText;
    /**
     * One minute is 60000 ms; both constants are in milliseconds because the TickTimer and
     * SystemClock values they are combined with are.
     */
    private long MINUTE_MILLIS = 1000 * 60;
    private long SECOND_MILLIS = 1000;
    /**
     * Indexed by the item picked in the time-close dialog, so the order must match the dialog's
     * array; -1 means off, and for example index 1 is 15 × 60000 = 900000 ms.
     */
    private long[] timeCloseOptions =
            {-1, 15 * MINUTE_MILLIS, 30 * MINUTE_MILLIS, 45 * MINUTE_MILLIS, 60 * MINUTE_MILLIS};
    private SharedPreferences preferences;
    private TickTimer countDownTimer;
    /**
     * elapsedRealtime when the current countdown started, or -1 when no timer is stored; read back
     * from preferences in onResume.
     */
    private long closeSystemTime;
    private long closeCountDownTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_layout);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View actionbar = LayoutInflater.from(this).inflate(R.layout.music_play_activity_actionbar, null);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(actionbar);
            TextView actionTitle = actionbar.findViewById(R.id.action_title);
            ImageView actionBack = actionbar.findViewById(R.id.action_back);
            ImageView actionMore = actionbar.findViewById(R.id.action_more);
            // The settings screen has no overflow menu, so the more button is hidden but keeps its
            // space in the bar.
            actionMore.setVisibility(View.INVISIBLE);
            actionTitle.setText(getTitle());
            actionBack.setOnClickListener(this);
            actionBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_actionbar));
        }
        // Must be set before initViews, which reads the filter flags from these preferences.
        preferences = AppContext.getInstance().getPreferences();
        initViews();
        // Binds only once; onServiceConnected later fills playbackService, and onDestroy unbinds
        // through this handle.
        if (serviceToken == null) {
            serviceToken = MusicUtils.bindToService(this, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        closeSystemTime = preferences.getLong("timeCloseSystemTime", -1);
        closeCountDownTime = preferences.getLong("timeCloseCountDownTime", -1);
        if (closeSystemTime != -1 && closeCountDownTime != -1) {
            // Time left is the stored length minus the time since the start; for example a 900000
            // ms timer started at 1000000 and resumed at 1300000 leaves 600000 ms. If the result
            // is zero or less, the timer is not restarted and the label is left as it is.
            long lastTime = closeCountDownTime - (SystemClock.elapsedRealtime() - closeSystemTime);
            if (lastTime > 0) {
                countDownTimer.setInterval(lastTime);
                countDownTimer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds and drops the service so playFilteredSongs does nothing once the screen is gone.
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playbackService = null;
        }
        if (countDownTimer != null) {
            // Clearing the callback stops further ticks from reaching countDownText after the
            // activity is destroyed.
            countDownTimer.clearCallback(countDownListener);
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化设置界面的视图和开关
     */
    private void initViews() {
        findViewById(R.id.ignoreContainer).setOnClickListener(this);
        findViewById(R.id.timeClose).setOnClickListener(this);
        countDownText = findViewById(R.id.countDownTime);
        // The one-year span is only an upper bound; every start is preceded by setInterval with
        // the real remaining time, and ticks arrive once per second.
        countDownTimer = TickTimer.configure(MINUTE_MILLIS * 60 * 24 * 365, SECOND_MILLIS, countDownListener);
        ignore60Container = findViewById(R.id.ignore_60);
        ignore500Container = findViewById(R.id.ignore_500);
        ignore60Switch = findViewById(R.id.ignore_60_switch);
        ignore500Switch = findViewById(R.id.ignore_500_switch);

        // Any value other than -1 means the filter is on; the settings listener writes 1 for on
        // and -1 for off.
        int filterBySize = preferences.getInt("is_filter_music_size", -1);
        int filterBytime = preferences.getInt("is_filter_music_duraction", -1);
        // The switches are set before the listener is attached further down, so restoring their
        // state does not write preferences, run a query or log an event.
        if (filterBySize != -1) {
            ignore500Switch.setChecked(true);
        } else {
            ignore500Switch.setChecked(false);
        }
        if (filterBytime != -1) {
            ignore60Switch.setChecked(true);
        } else {
            ignore60Switch.setChecked(false);
        }
        ignore60Container.setOnClickListener(this);
        ignore500Container.setOnClickListener(this);
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.ignore_60_switch: {
                        if (isChecked) {
                            preferences.edit().putInt("is_filter_music_duraction", 1).apply();
                            // When this filter is turned on, songs lasting at most 60000 ms are
                            // queried and taken off the playback queue.
                            playFilteredSongs("duration <=60000");
                            MusicAnalytics.logEventWithParam("MU_030","time-60","1");
                        } else {
                            preferences.edit().putInt("is_filter_music_duraction", -1).apply();
                            MusicAnalytics.logEventWithParam("MU_030","time-60","0");
                        }
                        break;
                    }
                    case R.id.ignore_500_switch: {
                        // The switch is disabled while its change is handled and enabled again
                        // afterwards; all the work in between runs synchronously on this thread.
                        ignore500Switch.setEnabled(false);
                        if (isChecked) {
                            preferences.edit().putInt("is_filter_music_size", 1).apply();
                            // 512000 bytes is 500 × 1024, matching the size-500 label sent to
                            // analytics.
                            playFilteredSongs("_size <=512000");
                            MusicAnalytics.logEventWithParam("MU_029","size-500","1");
                        } else {
                            preferences.edit().putInt("is_filter_music_size", -1).apply();
                            MusicAnalytics.logEventWithParam("MU_029","size-500","0");
                        }
                        ignore500Switch.setEnabled(true);
                        break;
                    }
                }
            }
        };
        // One listener serves both switches and tells them apart by view id.
        ignore500Switch.setOnCheckedChangeListener(listener);
        ignore60Switch.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            case R.id.ignoreContainer: {
                Intent intent = new Intent(this, MusicCommonActivityFunPlayer.class);
                intent.putExtra("type", 6);
                startActivity(intent);
            }
            break;
            case R.id.timeClose: {
                BaseDialog.OnItemChosenListener listener = new BaseDialog.OnItemChosenListener<String>() {
                    @Override
                    public void onItemSelected(int index, String item) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The running countdown and the scheduled job are cancelled first, so a
                        // new choice never leaves two timers or two jobs running.
                        countDownTimer.stop();
                        AppContext.getInstance().cancelJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
                        long lastTime = timeCloseOptions[index];
                        editor.putInt("timeCloseIndex", index);
                        // Choosing off shows the close text through onFinish and resets both
                        // stored times to -1, so onResume will not restart a countdown.
                        if (lastTime == -1) {
                            countDownListener.onFinish();
                            editor.putLong("timeCloseSystemTime", -1);
                            editor.putLong("timeCloseCountDownTime", -1);
                        } else {
                            // The scheduled job and the on-screen countdown use the same delay, so
                            // the label counts down to the moment the job fires.
                            AppContext.getInstance().scheduleJob(JobSchedulerService.TIME_CLOSE_JOB_ID, lastTime);
                            countDownTimer.setInterval(lastTime);
                            countDownTimer.start();
                            // elapsedRealtime does not change when the wall clock is changed and
                            // keeps counting during sleep, so the remaining time worked out in
                            // onResume stays correct.
                            editor.putLong("timeCloseSystemTime", SystemClock.elapsedRealtime());
                            editor.putLong("timeCloseCountDownTime", lastTime);
                        }
                        editor.apply();
                        MusicAnalytics.logEventWithParam("MU_031","time-off",MusicUtils.getCloseTimeLabel());
                    }
                };
                // The dialog preselects the stored index, which is 0 (off) when nothing has been
                // chosen yet.
                SingleChoiceDialogs.show(this, getResources().getTextArray(R.array.time_close_array),
                        getString(R.string.time_close_title), preferences.getInt("timeCloseIndex", 0), listener);
            }
            break;
            // Tapping the row toggles the switch, which goes through the same checked-change
            // listener as touching the switch itself.
            case R.id.ignore_500:
                ignore500Switch.toggle();
                break;
            case R.id.ignore_60:
                ignore60Switch.toggle();
                break;
        }
    }

    /**
     * Runs the given MediaStore selection and takes every matching audio id off the playback queue.
     * It does nothing if the service is not connected yet or nothing matches; any error is printed
     * and ignored, and the cursor is always closed in finally.
     */
    private void playFilteredSongs(String selection) {
        Cursor audioCursor = null;
        try {
            if (playbackService != null) {
                audioCursor = getApplicationContext().getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaQuery.fileDurationProjection, selection, null, null);
                if (audioCursor != null && audioCursor.getCount() > 0) {
                    long[] audioIds = null;
                    // The array is sized to the row count, and i moves forward once per row, so
                    // every slot is filled in cursor order.
                    audioIds = new long[audioCursor.getCount()];
                    int i = 0;
                    while (audioCursor.moveToNext()) {
                        audioIds[i] = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        i++;
                    }
                    playbackService.removeTracks(audioIds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioCursor != null) {
                audioCursor.close();
            }
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first binder is wrapped; onServiceDisconnected clears it so a later connection
        // can set it again.
        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (playbackService != null) {
            playbackService = null;
        }
    }

    /**
     * Tick values are milliseconds. For example, 125000 gives 125 s, shown as "2 : 05", and 600000
     * gives "10 : 00".
     */
    private TickTimer.TickListener countDownListener = new TickTimer.TickListener() {
        @Override
        public void onTick(long tick) {
            // Seconds under 10 get a leading zero; minutes are neither padded nor capped, so a
            // full hour shows "60 : 00".
            if ((tick / SECOND_MILLIS) % 60 < 10) {
                countDownText.setText(tick / SECOND_MILLIS / 60 + " : " + "0" + (tick / SECOND_MILLIS) % 60);
            } else {
                countDownText.setText(tick / SECOND_MILLIS / 60 + " : " + (tick / SECOND_MILLIS) % 60);
            }
        }

        @Override
        public void onFinish() {
            countDownText.setText(getResources().getString(R.string.close));
        }
    };
}
