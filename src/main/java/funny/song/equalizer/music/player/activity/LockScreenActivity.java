/*
 * Shows a lock-screen player over the keyguard: track title, artist, blurred album art, the
 * current lyric line, elapsed and total time, a seek bar and prev/play-pause/next buttons, all
 * driven by a bound IMediaPlaybackService. Service calls and UI updates run on the main thread
 * through mainHandler, which also runs a self-rescheduling progress tick. Album-art decoding and
 * lyric parsing run on two HandlerThreads, and the art result is posted back to the UI thread.
 * Broadcasts about metadata and play state refresh the screen, and a local exit broadcast closes
 * it. A repeating arrow animation hints at the slide-to-unlock gesture handled by
 * LockScreenUnderView.
 */
package funny.song.equalizer.music.player.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.ImageCache;
import funny.song.equalizer.music.player.utils.ImageResizer;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.utils.RenderBlurUtil;
import funny.song.equalizer.music.player.view.LockScreenUnderView;
import funny.song.equalizer.music.player.view.LyricView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own service connection, button click listener and slide-hint callback, so the
 * binding, the buttons and underView all report back to this one instance.
 */
public class LockScreenActivity extends Activity implements ServiceConnection, View.OnClickListener, LockScreenUnderView.UpdateSlideLockHintInterface {

    /**
     * Null until onServiceConnected and again after disconnect or destroy, so every service call
     * is guarded by a null check.
     */
    private IMediaPlaybackService playbackService;

    private MusicUtils.MediaUtilsHandle serviceToken;

    private String tag = LockScreenActivity.class.getSimpleName();


    private TextView songNameView;
    private TextView songArtistView;
    private ImageView coverView;
    private TextView lrcView;
    private TextView curTimeView;
    private TextView totTimeView;
    private SeekBar seekBar;
    private ImageView prevButton;
    private ImageView pauseButton;
    private ImageView nextButton;

    ImageResizer bitmapLoader;

    /**
     * Listens on the local broadcast manager only; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private ExitReceiver exitReceiver = new ExitReceiver();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the value from duration, not from getAudioId; it is used in milliseconds for the
     * total-time text, the seek bar scale and the end-of-track clamp.
     */
    private long duration;
    /**
     * Set when either the duration value or the getAudioId value changes, and cleared by
     * updateDurationText once the total-time text is rewritten.
     */
    private boolean needRefresh;
    /**
     * True between onPause and onResume, and also after the user pauses playback; while set,
     * scheduleProgressUpdate posts no new ticks.
     */
    private boolean paused;

    /**
     * The message codes are also used as case labels in mainHandler, so they must stay distinct
     * compile-time constants.
     */
    public final int nextMessage = 2;
    public final int prevMessage = 3;
    /**
     * The code 5 also appears as a literal in onServiceConnected and onResume, so changing this
     * value means changing those calls too.
     */
    private final int updateMessage = 5;

    private LockScreenUnderView underView;
    private LinearLayout moveView;
    private LinearLayout slideHintView;
    private ImageView slideLockView;
    private ImageView slideArrowView;
    private AnimatorSet lockAnimatorSet;

    /**
     * Stays true across the 600 ms gap between runs, when lockAnimatorSet.isRunning() is already
     * false, so onSlideStart cannot start a second chain during that gap.
     */
    private boolean animating;
    /**
     * Counts completed runs of the hint animation; the chain stops after the fifth run ends and is
     * reset to 0 on stop or cancel.
     */
    private int animatorCount;


    KeyguardManager keyguardManager;
    KeyguardManager.KeyguardDismissCallback dismissCallback;

    /**
     * 解析歌词的线程
     */
    HandlerThread lrcThread;
    /**
     * Runs parseLyric off the UI thread; it receives the track path as msg.obj.
     */
    Handler lrcHandler;

    /**
     * Decodes and blurs the album art away from the UI thread; created once and quit in onDestroy.
     */
    HandlerThread coverThread;
    Handler coverHandler;

    /**
     * 歌词
     */
    LyricInfo lyricInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Show-when-locked lets this window appear above the keyguard; below API 26 the keyguard
        // is also dismissed by flag, while from API 26 onStart asks KeyguardManager to dismiss it.
        super.onCreate(savedInstanceState);
        //Window flags
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 26) {
            //FLAG_DISMISS_KEYGUARD is deprecated for SDK Version >= 26
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        //Fullscreen
        //noinspection deprecation
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // setSystemUiVisibility replaces the earlier flags, so on Lollipop and later only
        // layout-stable and layout-fullscreen stay set until onWindowFocusChanged puts back the
        // full immersive set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // finally change the color
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A transparent status bar lets the blurred background drawn on moveView show behind
            // it.
            w.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_lock_screen);

        songNameView = (TextView) findViewById(R.id.songName);
        songArtistView = (TextView) findViewById(R.id.songArtist);
        coverView = (ImageView) findViewById(R.id.songCover);
        lrcView = (TextView) findViewById(R.id.songLrc);
        curTimeView = (TextView) findViewById(R.id.cur_time);
        totTimeView = (TextView) findViewById(R.id.tot_time);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        prevButton = (ImageView) findViewById(R.id.btn_prev);
        pauseButton = (ImageView) findViewById(R.id.btn_pause);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        slideHintView = (LinearLayout) findViewById(R.id.slideHint);
        slideLockView = (ImageView) findViewById(R.id.slideLock);
        slideArrowView = (ImageView) findViewById(R.id.slideArrow);
        moveView = (LinearLayout) findViewById(R.id.mMoveView);
        underView = (LockScreenUnderView) findViewById(R.id.mUnderView);
        DisplayMetrics dm;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // underView needs the screen width, this handler, the view it moves and a callback; the
        // metrics are read before these calls so the width is known when the view starts tracking
        // slides.
        underView.setScreenWidth(dm.widthPixels);
        underView.setMainHandler(mainHandler);
        underView.setMoveView(moveView);
        underView.setUpdateSlideLockHintInterface(this);

        IntentFilter filter = new IntentFilter();
        // The same action strings are checked in metaReceiver.onReceive, so both places must
        // change together.
        filter.addAction("funny.song.equalizer.music.player.metachanged");
        filter.addAction("funny.song.equalizer.music.player.playstatechanged");
        registerReceiver(metaReceiver, filter);

        // Binding is asynchronous; the first refresh happens in onServiceConnected, not here.
        if (serviceToken == null) {
            serviceToken = MusicUtils.bindToService(this, this);
        }

        if (coverThread == null) {
            coverThread = new HandlerThread("getCoverBitmap");
            coverThread.start();
        }

        // msg.obj is the boxed album id sent by updateMetaInfo; when no art can be produced
        // nothing is posted, so the previous cover and background stay on screen.
        coverHandler = new Handler(coverThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                final Bitmap albumArt;
                final long id = (long) msg.obj;
                albumArt = getAlbumArt(id);

                if (albumArt != null) {
                    // Blurring happens on this background thread as well; only the two view
                    // setters are posted to the UI thread because views may be touched only there.
                    final Bitmap blurred = RenderBlurUtil.blurBitmap(LockScreenActivity.this, albumArt, 25, 0.125f);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCoverImage(albumArt);
                            setBlurredBackground(blurred);
                        }
                    });
                }
            }
        };

        lyricInfo = new LyricInfo();
        // A concurrent, sorted map is used because the lyric thread fills it while the UI thread
        // walks it in updateProgressAndGetDelay, and the lookup relies on keys in ascending time
        // order.
        lyricInfo.lyrics = new ConcurrentSkipListMap<Long, String>();
        if (lrcThread == null) {
            lrcThread = new HandlerThread("parseLrc");
            lrcThread.start();
        }

        lrcHandler = new Handler(lrcThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final String path = (String) msg.obj;
                if (path != null) {
                    String lrcPath;
                    // Replaces the extension with "lrc", for example "/music/a.mp3" becomes
                    // "/music/a.lrc"; a path without a dot gives lastIndexOf -1 and so just "lrc".
                    lrcPath = path.substring(0, path.lastIndexOf('.') + 1) + "lrc";
                    parseLyric(lrcPath);
                }
            }
        };

        // The shadow drawable is built here at half size by buildShadowDrawable.
        findViewById(R.id.lockscreen_shadow).setBackground(buildShadowDrawable());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("funny.song.equalizer.music.player.exit");
        // The exit action is sent through LocalBroadcastManager, so it reaches only receivers
        // inside this app process.
        localBroadcastManager.registerReceiver(exitReceiver, intentFilter);

        // The animation is built once here and started from onSlideStart, which onResume calls.
        initLockAnimation();

    }

    /**
     * 初始化锁屏小箭头的动画
     */
    private void initLockAnimation(){
        // Builds one run: the arrow slides 0 to dis while fading in over 200 ms, slides dis to
        // 2*dis for a time taken from resources, then slides 2*dis to 3*dis while fading out over
        // 200 ms.
        lockAnimatorSet = new AnimatorSet();
        float dis = getResources().getDimension(R.dimen.lockscreen_arrow_slide);

        ObjectAnimator beganArrowIn = ObjectAnimator.ofFloat(slideArrowView, "translationX", 0, dis);
        beganArrowIn.setDuration(200);
        ObjectAnimator lockHintIn = ObjectAnimator.ofFloat(slideArrowView, "alpha", 0f, 1f);
        lockHintIn.setDuration(200);
        AnimatorSet animatorSetIn = new AnimatorSet();
        animatorSetIn.playTogether(beganArrowIn, lockHintIn);


        ObjectAnimator midArrow = ObjectAnimator.ofFloat(slideArrowView, "translationX", dis, dis * 2);
        midArrow.setDuration(getResources().getInteger(R.integer.lockscreen_arrow_slide_time));

        ObjectAnimator endArrowOut = ObjectAnimator.ofFloat(slideArrowView, "translationX", dis * 2, dis * 3);
        endArrowOut.setDuration(200);
        ObjectAnimator lockHintOut = ObjectAnimator.ofFloat(slideArrowView, "alpha", 1f, 0f);
        lockHintOut.setDuration(200);
        AnimatorSet animatorSetOut = new AnimatorSet();
        animatorSetOut.playTogether(endArrowOut, lockHintOut);

        // playSequentially makes the three phases follow each other, so the arrow's position
        // carries straight on from one phase to the next.
        lockAnimatorSet.playSequentially(animatorSetIn, midArrow, animatorSetOut);
        lockAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                Logger.debug(tag, "lockAnimatorSet onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.debug(tag, "lockAnimatorSet onAnimationEnd mAnimatorCount = "+animatorCount);

                // Runs end with counts 0, 1, 2 and 3 and each one schedules a restart, so the
                // fifth run ends with the count at 4, which stops the chain and swaps the hint for
                // the lock icon.
                if (animatorCount >= 4) {
                    animating = false;
                    animatorCount = 0;
                    slideHintView.setVisibility(View.GONE);
                    slideLockView.setVisibility(View.VISIBLE);
                } else {
                    animatorCount++;
                    // Before each restart after a 600 ms pause, position and alpha are reset
                    // because the last phase leaves the arrow moved and invisible.
                    slideHintView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            slideArrowView.setTranslationX(0);
                            slideArrowView.setAlpha(1f);

                            // onDestroy sets lockAnimatorSet to null, and a delayed restart may
                            // still run after that, which this check covers.
                            if (lockAnimatorSet != null) {
                                lockAnimatorSet.start();
                            }

                        }
                    }, 600);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.debug(tag, "lockAnimatorSet onAnimationCancel");
                // A cancel ends the chain at once with the same reset as a normal finish, so a
                // later onSlideStart starts again from zero.
                animating = false;
                animatorCount = 0;
                slideHintView.setVisibility(View.GONE);
                slideLockView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Logger.debug(tag, "lockAnimatorSet onAnimationRepeat");
            }
        });
    }

    /**
     * Halves both dimensions; if scaling throws, the exception is printed and the unscaled bitmap
     * is wrapped instead.
     */
    private Drawable buildShadowDrawable() {
        Bitmap shadow = AppContext.getInstance().loadRawResourceBitmap(R.drawable.lockscreen_shadow);
        try {
            shadow = Bitmap.createScaledBitmap(shadow, shadow.getWidth() / 2, shadow.getHeight() / 2, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new BitmapDrawable(getResources(), shadow);
    }

    /**
     * Created lazily on first use; the decode size comes from the music_card_img_scale_wh
     * dimension and the cache settings from the builder.
     */
    private ImageResizer getBitmapLoader() {
        if (bitmapLoader == null) {
            ImageCache.Builder cacheBuilder = new ImageCache.Builder();
            cacheBuilder.setMemCacheSize(1024);
            bitmapLoader = new ImageResizer(getApplicationContext(), getApplicationContext().getResources().getDimensionPixelSize(R.dimen.music_card_img_scale_wh));
            bitmapLoader.setCacheBuilder(cacheBuilder);
        }
        return bitmapLoader;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first connection is acted on; after that it refreshes metadata and total time,
        // then removes any pending tick before sending one, so exactly one progress loop runs.
        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            try {
                if (playbackService != null) {
                    updateMetaInfo();
                    updateDurationText(playbackService.getPosition());
                    if(mainHandler.hasMessages(5)){
                        mainHandler.removeMessages(5);
                    }
                    mainHandler.sendEmptyMessage(5);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; mainHandler ticks keep running but do nothing useful,
        // since updateProgressAndGetDelay returns 500 while the service is null.
        playbackService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From API 26 the keyguard is dismissed by request instead of by window flag; the manager
        // and callback are created once and reused on later starts.
        if (Build.VERSION.SDK_INT >= 26) {
            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            }
            if (dismissCallback == null) {
                dismissCallback = new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        Logger.debug("LockScreenActivity", "onDismissError");
                        super.onDismissError();
                    }
                    @Override
                    public void onDismissSucceeded() {
                        Logger.debug("LockScreenActivity", "onDismissSucceeded");
                        super.onDismissSucceeded();
                    }

                    @Override
                    public void onDismissCancelled() {
                        Logger.debug("LockScreenActivity", "onDismissCancelled");
                        super.onDismissCancelled();
                    }
                };
            }
            // A dismiss request is made only while the keyguard is locked; otherwise the result is
            // only logged.
            if(keyguardManager.isKeyguardLocked()){
                Logger.debug("LockScreenActivity", "onDismiss isKeyguardLocked = ture");
                keyguardManager.requestDismissKeyguard(this, dismissCallback);
            }else{
                Logger.debug("LockScreenActivity", "onDismiss isKeyguardLocked = false");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until the service is bound.
        if (playbackService != null) {
            switch (v.getId()) {
                case R.id.btn_prev:
                    // Removing before sending means fast repeated taps leave at most one pending
                    // prev or next request.
                    mainHandler.removeMessages(prevMessage);
                    mainHandler.sendEmptyMessage(prevMessage);
                    MusicAnalytics.logEventWithContext(this, "MU_026");
                    break;
                case R.id.btn_pause:
                    togglePlayPause();
                    break;
                case R.id.btn_next:
                    mainHandler.removeMessages(nextMessage);
                    mainHandler.sendEmptyMessage(nextMessage);
                    MusicAnalytics.logEventWithContext(this, "MU_027");
                    break;
            }
        }
    }

    private void togglePlayPause() {
        // The current state is read first, the tick is stopped on pause or started on play, and
        // then the service is told to change state.
        IMediaPlaybackService service = playbackService;
        try {
            if (service != null) {
                boolean isPlaying = playbackService.isPlaying();
                if (isPlaying) {
                    if (mainHandler.hasMessages(updateMessage))
                        mainHandler.removeMessages(updateMessage);
                    playbackService.pause();
                } else {
                    if (!mainHandler.hasMessages(updateMessage))
                        mainHandler.sendEmptyMessage(updateMessage);
                    playbackService.play();
                }
                // paused takes the state from before the toggle: if music was playing it is now
                // paused, and the button shows the play icon.
                paused = isPlaying;
                updatePlayButton(!paused);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the main thread, so all its cases run there; it is also handed to underView in
     * onCreate, and what 1 finishes the activity.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case prevMessage:
                    if (playbackService != null) {
                        // Both buttons are disabled around the remote call and enabled again
                        // straight after, in the same message.
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        try {
                            // The pending tick is removed before the track changes; the loop is
                            // started again when metaReceiver sees the metachanged broadcast with
                            // cmd_type 1 or 2.
                            cancelProgressUpdate();
                            playbackService.prev();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    }
                    break;
                case nextMessage:
                    if (playbackService != null) {
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        try {
                            cancelProgressUpdate();
                            playbackService.next();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    }
                    break;
                case updateMessage:
                    // Passing true makes updateProgress post the next tick, so this case keeps
                    // itself running until something removes the message or paused is set.
                    updateProgress(true);
                    break;
                case 1:
                    finish();
                    break;
            }
        }
    };

    private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("funny.song.equalizer.music.player.metachanged".equals(action)) {
                updateMetaInfo();
                // cmd_type defaults to 3 when it is absent; only 1 or 2 clear paused and start a
                // tick.
                int command = intent.getIntExtra("cmd_type", 3);
                if ((command == 1) || (command == 2)) {
                    paused = false;
                    // The message is sent without first removing a pending one, but
                    // scheduleProgressUpdate removes duplicates when the tick runs.
                    mainHandler.sendEmptyMessage(updateMessage);
                }
            } else if ("funny.song.equalizer.music.player.playstatechanged".equals(action)) {
                if (playbackService != null) {
                    try {
                        updateMetaInfo();
                        // A play-state change refreshes the texts only; it does not start or stop
                        // the tick.
                        updateDurationText(playbackService.getPosition());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * True while a finger drags the seek bar; during a drag, progress changes are neither sent to
     * the service nor overwritten by the tick.
     */
    private boolean isTracking = false;
    /**
     * -1 means no seek is in progress; while it holds a target, updateProgressAndGetDelay shows
     * that position instead of the service's position.
     */
    private long seekTarget = -1;
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user changes made outside a drag seek at once; a drag seeks once, in
            // onStopTrackingTouch.
            if (fromUser && playbackService != null && !isTracking) {
                // The bar is read as parts per thousand of duration: with duration 200000 and
                // progress 250 the target is 200000*250/1000 = 50000 ms.
                seekTarget = (duration * progress / 1000);
                try {
                    playbackService.seek(seekTarget);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The screen is redrawn once without posting another tick, so the existing loop is
                // not doubled.
                updateProgress(false);
                seekTarget = -1;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            IMediaPlaybackService service = playbackService;
            if (service != null) {
                try {
                    // Same per-mille conversion as onProgressChanged, done once with the final
                    // thumb position.
                    seekTarget = seekBar.getProgress() * duration / 1000;
                    playbackService.seek(seekTarget);
                    updateProgress(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            seekTarget = -1;
            isTracking = false;
        }
    };

    /**
     * Redraws progress now and, when asked, posts the next tick after the delay that
     * updateProgressAndGetDelay returns.
     */
    private void updateProgress(boolean queueNextTick) {
        long next = updateProgressAndGetDelay(queueNextTick);
        if (queueNextTick) {
            scheduleProgressUpdate(next);
        }
    }

    /**
     * Removing first keeps at most one tick pending; while paused nothing is posted, which ends
     * the loop.
     */
    private void scheduleProgressUpdate(long delay) {
        if (!paused) {
            mainHandler.removeMessages(updateMessage);
            mainHandler.sendEmptyMessageDelayed(updateMessage, delay);
        }
    }

    /**
     * Holds the last value from getAudioId; -1 means no track, which shows the no-duration
     * text.
     */
    private long audioId = -1;

    private void cancelProgressUpdate() {
        if (mainHandler.hasMessages(updateMessage)) {
            mainHandler.removeMessages(updateMessage);
        }
    }

    /**
     * Rewrites the total-time text only when needRefresh is set, then clears it; when it is not
     * set, only a position outside 0..duration changes the text, to the no-duration string.
     */
    private void updateDurationText(long position) {
        try {
            if (needRefresh && playbackService.isPlaying()) {
                long id = playbackService.duration();
                // needRefresh is already true in this branch, so the text is updated whenever the
                // duration value is positive.
                if ((id > 0) && ((id != duration) || needRefresh)) {
                    needRefresh = false;
                    duration = id;
                    // duration is in milliseconds and formatDuration takes seconds, hence the
                    // division by 1000.
                    String durationRemaining = MusicUtils.makeTimeString(getApplicationContext(), duration / 1000);
                    totTimeView.setText(durationRemaining);
                }
            } else if (needRefresh && !playbackService.isPlaying()) {
                needRefresh = false;
                String durationRemaining = MusicUtils.makeTimeString(getApplicationContext(), duration / 1000);
                totTimeView.setText(durationRemaining);
            } else if (position < 0 || position >= duration) {
                totTimeView.setText(getResources().getString(R.string.no_play_duraction));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the delay in ms until the next tick; 500 is used when there is no service, when
     * paused with a tick requested, when not playing, and as the default.
     */
    private long updateProgressAndGetDelay(boolean playing) {
        IMediaPlaybackService service = playbackService;
        if (service == null) {
            return 500;
        }

        if (paused) {
            if (playing) {
                return 500;
            }
        }

        try {
            long currentDuration = playbackService.duration();
            // A change in this value marks the total-time text for rewriting.
            if (duration != currentDuration) {
                needRefresh = true;
            }
            duration = currentDuration;
            long position = playbackService.getPosition();
            if (seekTarget >= 0) {
                position = seekTarget;
            }

            // Positions within 300 ms of the end are shown as the end: with duration 180000 and
            // position 179800, 180100 > 180000, so 180000 is shown.
            if (position + 300 > duration) {
                position = duration;
            }
            long id = playbackService.getAudioId();

            // A new getAudioId value is treated as a new track, so the total-time text is
            // refreshed with the position clamped to at least 0.
            if (audioId != id) {
                if (position < 0) position = 0;
                needRefresh = true;
                audioId = id;
                updateDurationText(position);
            }

            if (audioId == -1) {
                totTimeView.setText(getResources().getString(R.string.no_play_duraction));
                position = 0;
            }

            String positionString;
            boolean lrc = false;
            if (position >= 0 && duration > 0) {
                positionString = MusicUtils.makeTimeString(getApplicationContext(), position / 1000);
                curTimeView.setText(positionString);
                if (!isTracking) {
                    // Per-mille progress: position 50000 of duration 200000 gives
                    // 1000*50000/200000 = 250.
                    seekBar.setProgress((int) (1000 * position / duration));
                    if (lyricInfo != null && lyricInfo.lyrics != null) {
                        if (lyricInfo.lyrics.size() > 0) {
                            Long key = 0L;
                            long previousKey = 0;
                            //查找当前时刻歌词
                            Iterator<Long> it = lyricInfo.lyrics.keySet().iterator();
                            // Finds the last lyric time at or before position: for keys 1000,
                            // 5000, 9000 and position 6000 the loop stops at 9000 and takes 5000;
                            // for position 500 it stops at 1000 and takes 0, which is no lyric time
                            // and clears the line.
                            boolean isNext = false;
                            while (it.hasNext()) {

                                key = it.next();

                                if (key > position) { //若未遍历到最后，则key取上一行的值
                                    isNext = true;
                                    key = previousKey;
                                    break;
                                }
                                previousKey = key;//存储上一行的值
                            }
                            // When no key is past position, the last key is the current line, for
                            // example 9000 when position is 9500.
                            if (!isNext) {
                                key = previousKey;//若遍历到最后，则key取上一行的值
                            }

                            if (lyricInfo.lyrics.containsKey(key)) {
                                lrc = true;
                                // setText is called only when the text changes, so the lyric view
                                // is not redrawn on every tick.
                                if (lyricInfo.lyrics.get(key) != null && !lyricInfo.lyrics.get(key).equals(lrcView.getText().toString())) {
                                    lrcView.setText(lyricInfo.lyrics.get(key));
                                }
                            } else {
                                lrcView.setText(null);
                            }
                        }
                    }

                }
                // Nothing plays while paused, so a slow 500 ms tick is enough.
                if (!playbackService.isPlaying()) {
                    return 500;
                }
            } else {
                positionString = MusicUtils.makeTimeString(getApplicationContext(), 0);
                curTimeView.setText(positionString);
                if (!isTracking) {
                    seekBar.setProgress(0);
                }
            }

            // The lyric view is shown only when the lookup found a line on this tick, so it stays
            // hidden with no lyrics, before the first line, or while dragging.
            lrcView.setVisibility(lrc ? View.VISIBLE : View.INVISIBLE);

            // Time left to the next whole second: position 12300 gives 700.
            long remaining = 1000 - (position % 1000);
            int width = seekBar.getWidth();
            if (width == 0) {
                width = 320;
            }
            // Milliseconds per pixel of the bar, with a width of 320 used before layout; with
            // duration 600000 and width 320 it is 1875, greater than 700, so the next tick lands
            // on the next second. With a smaller rate the code falls through to 20 or 500.
            long smoothRate = duration / width;
            if (smoothRate > remaining) {
                return remaining;
            }
            if (remaining < 20) {
                return 20;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 500;

    }

    /**
     * Runs on lrcThread: it clears the previous track's lines, decodes the .lrc file and fills
     * lyricInfo.lyrics with time-in-ms to text; a missing file leaves the map empty, which hides
     * the lyric view.
     */
    public LyricInfo parseLyric(String path) {

        lyricInfo.lyrics.clear();
        BufferedReader br = null;
        InputStreamReader r = null;
        FileInputStream fs = null;
        BufferedInputStream bs = null;

        try {
            File lyricFile = new File(path);

            if (!lyricFile.exists() || !lyricFile.isFile()) {
                Logger.debug(tag, "readLyric fail null or not file");
            } else {

                fs = new FileInputStream(lyricFile);
                bs = new BufferedInputStream(fs);
                // The mark lets the stream be rewound after peeking at the first bytes, so the
                // reader still starts at byte 0.
                bs.mark(4);

                String encoding = LyricView.detectFileEncoding(lyricFile);

                // When LyricView cannot name an encoding from the file, the first three bytes are
                // read, the stream is rewound, and the encoding is taken from the byte-order mark.
                if (TextUtils.isEmpty(encoding)) {
                    bs.mark(4);
                    byte[] first3bytes = new byte[3];
                    bs.read(first3bytes);
                    bs.reset();
                    encoding = LyricView.detectCharsetFromBom(first3bytes);
                }

                r = new InputStreamReader(bs, encoding);
                br = new BufferedReader(r);
                String lrc;
                String writer;
                // Only a two-digit minute field counts as a timestamp, so tags such as "ti" or
                // "ar" are never read as times.
                Pattern pattern = Pattern.compile("\\d{2}");
                while ((lrc = br.readLine()) != null) {
                    // A byte-order mark that the decoder keeps (UTF-16LE, UTF-8) is not text.
                    if (lrc.startsWith("\uFEFF")) {
                        lrc = lrc.substring(1);
                    }

                    Log.d(tag, "lrc = " + lrc);

                    int position = lrc.lastIndexOf("]");

                    // Header tags are read from after the tag name up to the last ']': "[ti:Song]"
                    // gives title "Song".
                    if (lrc.startsWith("[offset:")) {
                        try {
                            lyricInfo.offset = Long.parseLong(lrc.substring(8, position).trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (lrc.startsWith("[ti:")) {
                        lyricInfo.title = lrc.substring(4, position).trim();
                    } else if (lrc.startsWith("[ar:")) {
                        lyricInfo.artist = lrc.substring(4, position).trim();
                    } else if (lrc.startsWith("[al:")) {
                        lyricInfo.album = lrc.substring(4, position).trim();
                    } else if (lrc.startsWith("[by:")) {
                        //作词
                    }

                    // "[01:23.45]Hello" becomes "01:23.45@Hello", and inline tags such as "<123>"
                    // are stripped; a header like "[ti:Song]" becomes "ti:Song@" and ends with
                    // '@', so it adds no line.
                    lrc = lrc.replace("[", "").replace("]", "@");
                    String regex = "<[0-9]{1,5}>";
                    lrc = lrc.replaceAll(regex, "");
                    String splitLrcs[] = lrc.split("@");
                    //空行不做处理
                    if (!lrc.endsWith("@")) {
                        // The text after the last timestamp belongs to every timestamp before it:
                        // "[00:10.00][00:20.00]Hi" stores "Hi" at 10000 and at 20000.
                        writer = splitLrcs[splitLrcs.length - 1];
                        for (int i = 0; i < splitLrcs.length - 1; i++) {
                            // Both ':' and '.' become separators, so "01:23.45" splits into "01",
                            // "23", "45".
                            String splits[] = splitLrcs[i].replace(":", ".").replace(".", "@")
                                    .split("@");
                            Matcher m = pattern.matcher(splits[0]);
                            try {
                                if (splits.length == 3 && m.matches()) {
                                    int min = Integer.parseInt(splits[0].replaceAll(" ", "").trim());
                                    int sec = Integer.parseInt(splits[1].replaceAll(" ", "").trim());
                                    int mil = Math.round(Float.parseFloat("0." + splits[2].replaceAll(" ", "").trim()) * 1000);
                                    // With those fields the time is 1*60000 + 23*1000 + 450 = 83450;
                                    // the third field is the fraction of a second.
                                    long time = min * 60 * 1000 + sec * 1000 + mil;
                                    lyricInfo.lyrics.put(time, writer);
                                } else if ((splits.length == 2 && m.matches())) {
                                    int min = Integer.parseInt(splits[0].replaceAll(" ", "").trim());
                                    int sec = Integer.parseInt(splits[1].replaceAll(" ", "").trim());
                                    long time = min * 60 * 1000 + sec * 1000;
                                    lyricInfo.lyrics.put(time, writer);
                                }
                            } catch (NumberFormatException e) {
                                // A malformed time drops this timestamp, not the lines after it.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                fs.close();
                bs.close();
                r.close();
                br.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the file stream releases the file when reading or parsing failed.
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lyricInfo;
    }

    @Override
    protected void onResume() {
        // paused is cleared before posting, because scheduleProgressUpdate posts nothing while it
        // is set.
        paused = false;
        IMediaPlaybackService service = playbackService;
        if (service != null) {
            if(mainHandler.hasMessages(5)){
                mainHandler.removeMessages(5);
            }
            mainHandler.sendEmptyMessage(updateMessage);
        }
        // Each time the screen is shown again, the slide hint plays from the start.
        onSlideStart();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Setting paused ends the loop even if a tick is already running, and pending ticks are
        // removed.
        paused = true;
        IMediaPlaybackService service = playbackService;
        if (service != null) {
            if (mainHandler.hasMessages(updateMessage)) {
                mainHandler.removeMessages(updateMessage);
            }
        }
        super.onPause();
    }

    /**
     * Filled by parseLyric; lyrics maps start time in ms to the line text, while the header fields
     * are only stored.
     */
    class LyricInfo {
        String album;
        String title;
        String artist;
        long offset;
        ConcurrentSkipListMap<Long, String> lyrics;
    }

    private void setCoverImage(Bitmap coverImg) {
        coverView.setImageDrawable(new BitmapDrawable(getResources(), coverImg));
    }

    private void setBlurredBackground(Bitmap blurImg) {
        BitmapDrawable background = new BitmapDrawable(getResources(), blurImg);
        // The color from the string is blended over the blurred art with SRC_OVER, so white text
        // stays readable on light covers.
        background.setColorFilter(Color.parseColor("#992e2c34"), PorterDuff.Mode.SRC_OVER);
        moveView.setBackground(background);
    }

    /**
     * play true shows the pause icon: the button shows the action a tap would perform.
     */
    private void updatePlayButton(boolean play) {
        int drawableResId;

        if (play) {
            drawableResId = R.drawable.lockscreen_pause;
        } else {
            drawableResId = R.drawable.lockscreen_play;
        }
        pauseButton.setImageDrawable(getResources().getDrawable(drawableResId));
    }

    private void updateMetaInfo() {
        try {
            // A getAudioId value of -1 means no track, and then the texts, cover and lyrics are
            // left as they are.
            long id = playbackService != null ? playbackService.getAudioId() : -1;
            if (id != -1) {
                songNameView.setText(playbackService.getTrackName());
                String artist = playbackService.getArtistName();
                // The service's "<unknown>" marker is replaced with the localized unknown-artist
                // text.
                if ("<unknown>".equals(artist)) {
                    artist = getResources().getString(R.string.unknow_artist);
                }
                songArtistView.setText(artist);

                // The album id and path go to the two background threads; each result arrives
                // later, on its own schedule.
                Message coverMessage = coverHandler.obtainMessage();
                coverMessage.obj = playbackService.getAlbumId();
                coverMessage.sendToTarget();

                Message lyricMessage = lrcHandler.obtainMessage();
                lyricMessage.obj = playbackService.getPath();
                lyricMessage.sendToTarget();

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the album's ALBUM_ART path in MediaStore and decodes it; with a negative id, no
     * path or a failed decode it falls back to loadArtwork. Any exception returns null, and the
     * cursor is always closed.
     */
    public Bitmap getAlbumArt(long albumId) {
        Cursor cursor = null;
        try {
            Bitmap bm = null;
            if (albumId >= 0) {
                cursor = getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaQuery.albumArtProjection,
                        MediaStore.Audio.Albums._ID + "=" + albumId, null, null);
                String path = null;
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }
                if (!TextUtils.isEmpty(path)) {
                    bm = getBitmapLoader().decodeFile(path, false);
                }
            }
            if (albumId < 0 || bm == null) {    // Try to load embedded artwork
                // The track name is passed as loadArtwork's album argument.
                bm = loadArtwork(playbackService.getArtistName(), playbackService.getTrackName(), -1);
            }
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The bundled default cover remembered for the album and artist (MusicUtils.getArtwork);
     * synchronized so a lookup and its insert are not interleaved with another call.
     */
    public synchronized Bitmap loadArtwork(String artist, String album, int index) {
        return MusicUtils.getArtwork(getBitmapLoader(), artist, album, index, true);
    }

    /**
     * Swaps the lock icon for the hint and starts a fresh chain only if none is running or waiting
     * out the 600 ms gap.
     */
    @Override
    public void onSlideStart() {
        slideLockView.setVisibility(View.GONE);
        slideHintView.setVisibility(View.VISIBLE);
        Logger.debug(tag, "lockAnimatorSet updateSlideLockHint: lockAnimatorSet.isRunning() = " + lockAnimatorSet.isRunning());
        if (!lockAnimatorSet.isRunning() && !animating) {
            slideArrowView.setTranslationX(0);
            slideArrowView.setAlpha(1.0f);
            lockAnimatorSet.cancel();
            lockAnimatorSet.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes can bring the system bars back, so the full immersive flags are applied
        // again whenever focus returns.
        super.onWindowFocusChanged(hasFocus);
        android.view.Window win = getWindow();
        if (hasFocus) {
            //noinspection deprecation
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back and Menu are consumed, so neither key can leave or cover the lock screen; other
        // keys take the default path.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                handled = true;
                break;
        }
        return handled ? handled : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Teardown unbinds the service, unregisters both receivers, empties the three handler
        // queues, flushes and clears the image cache, quits both threads, then drops the lyrics
        // and the animation listener.
        super.onDestroy();
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playbackService = null;
        }
        unregisterReceiver(metaReceiver);
        if (coverHandler != null) {
            // Queued art and lyric jobs are removed before the threads quit, so no new decode or
            // parse starts for this closed screen.
            coverHandler.removeCallbacksAndMessages(null);
            coverHandler = null;
        }
        if (lrcHandler != null) {
            lrcHandler.removeCallbacksAndMessages(null);
            lrcHandler = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        getBitmapLoader().flushCacheAsync();
        getBitmapLoader().clearCacheAsync();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(exitReceiver);
            localBroadcastManager = null;
        }
        if (coverThread != null) {
            // quitSafely lets a job that is already running finish before its looper stops.
            coverThread.quitSafely();
        }
        if (lrcThread != null) {
            lrcThread.quitSafely();
        }
        if(lyricInfo != null && lyricInfo.lyrics != null){
            lyricInfo.lyrics.clear();
            lyricInfo.lyrics = null;
        }
        if(lockAnimatorSet != null){
            // Removing the listeners stops the end callback from restarting the chain after the
            // activity is gone.
            lockAnimatorSet.removeAllListeners();
            lockAnimatorSet = null;
        }
    }

    /**
     * Finishes the activity when the exit action arrives over the local broadcast manager.
     */
    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "TimeClose: LockScreenActivity exitReceiver received");
            finish();

        }
    }


}
