/*
 * Runs the full-screen now-playing view for a track served by a bound IMediaPlaybackService. The
 * screen binds in onCreate, listens for meta, queue and play-state broadcasts, and turns them into
 * messages on a main-thread handler. That handler fills two flipping MusicCardFragment cards, the
 * seek bar, the time labels and the control icons. Album art, favourite lookup and lyrics loading
 * run on a HandlerThread and post results back to the main handler, while a self-rescheduling
 * progress message keeps the bar moving while resumed. Every path checks the service reference for
 * null, because it is set only between onServiceConnected and disconnect or onDestroy.
 */
package funny.song.equalizer.music.player.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalmezo.viewsdk.dialog.BaseDialog;
import com.jalmezo.viewsdk.dialog.ChooserDialogs;
import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.InputDialogs;
import com.jalmezo.viewsdk.dialog.SingleChoiceDialogs;
import com.jalmezo.viewsdk.dialog.model.DialogItem;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.FunPlayerApplication;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.PlaylistAdapter;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.fragment.MusicCardFragment;
import funny.song.equalizer.music.player.model.AlbumInfo;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.service.JobSchedulerService;
import funny.song.equalizer.music.player.service.MediaPlaybackService;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.ImageCache;
import funny.song.equalizer.music.player.utils.ImageResizer;
import funny.song.equalizer.music.player.utils.ListenerProxyUtils;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MaxLengthFilter;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.utils.TickTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackActivityFunPlayer extends FunPlayerBaseActivity implements ServiceConnection, View.OnClickListener, MusicCardFragment.OnCardActionListener {

    /**
     * Container of the transport controls; animateBottomEnter slides and fades it in, and
     * exitWithAnimation slides and fades it out.
     */
    private View bottomControls;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView repeatButton;
    private ImageView playPauseButton;
    private ImageView playListButton;
    private SeekBar seekBar;
    private TextView curTimeText;
    private TextView totTimeText;
    private TextView eqCurrentText;
    /**
     * Bitmap handed to the front card. recycleAlbumArt recycles it before any replacement and in
     * onDestroy, so nothing else may keep drawing it after that.
     */
    private Bitmap albumArt;
    /**
     * Kept so cycleRepeatMode can cancel the previous toast and reuse its view, rather than
     * stacking toasts on repeated taps.
     */
    private Toast repeatToast;
    SharedPreferences prefs;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; every use checks it
     * for null first.
     */
    private IMediaPlaybackService playbackService;
    /**
     * Token from MusicUtils.bindToService, handed back to unbindFromService in onDestroy; the null
     * check in onCreate prevents a second bind.
     */
    private MusicUtils.MediaUtilsHandle serviceToken;
    /**
     * Background looper for album art, favourite and lyrics work, so content queries and bitmap
     * decoding stay off the main thread.
     */
    private HandlerThread albumArtThread;
    /**
     * Listener registered with ListenerProxyUtils when the equalizer screen is opened;
     * unregistered and cleared in onDestroy.
     */
    private ListenerProxyUtils.Listener eqTitleListener;

    /**
     * Card flip animations, loaded on the first skip in each direction and reused afterwards. The
     * out animations carry SkipAnimationListener and the in animations carry
     * CardSwapAnimationListener.
     */
    private Animation nextInAnimation, nextOutAnimation, prevInAnimation, prevOutAnimation;
    private PathInterpolator interpolator;

    /**
     * Message codes for uiHandler. uiHandler also handles MSG_SET_ART (3), so these values must
     * not collide with it. MSG_FAVORITE is also posted to albumArtHandler, where it runs
     * updateFavoriteState instead.
     */
    private final int MSG_NEXT = 0,
            MSG_PREV = 2,
            MSG_META_CHANGED = 4,
            MSG_PROGRESS = 5,
            MSG_QUEUE_CHANGED = 6,
            MSG_STATE_CHANGED = 8,
            MSG_FAVORITE = 10;

    /**
     * Runs on albumArtThread and handles MSG_LOAD_ART, MSG_FAVORITE and code 5 (lyrics load). Code
     * 5 on this handler is unrelated to MSG_PROGRESS on uiHandler.
     */
    private Handler albumArtHandler;
    private static final int MSG_LOAD_ART = 1, MSG_SET_ART = 3;
    /**
     * Queue popup, created on the first showPlayList and reused afterwards; its content view is
     * reinflated on every opening.
     */
    private PopupWindow playListWindow;
    private PlaylistAdapter playListAdapter;
    private PopupMenu moreMenu;
    /**
     * Sleep-timer start time (elapsedRealtime) and length in ms, read back from preferences so a
     * recreated screen can resume the countdown.
     */
    private long closeSystemTime, closeCountdownTime;
    private TickTimer sleepTimer;
    /**
     * minuteMs must stay declared above closeTimeOptions, because field initializers run in
     * declaration order and the options multiply it.
     */
    private long minuteMs = 60000L, tickInterval = 1000L;

    /**
     * Created lazily by getArtLoader and used from both the art thread and the main thread.
     */
    ImageResizer albumArtLoader;

    /**
     * durationChanged forces the total-time label to refresh, and trackingTouch stops progress
     * writes while the user drags. paused ends the progress loop. inSubActivity and inBackground
     * make track changes skip card animations. receiverReady gates broadcast handling, and
     * menuOpen lets the sleep timer update the menu title live.
     */
    private boolean durationChanged, trackingTouch, finishing, paused, inSubActivity,
            favorite, receiverReady, menuOpen, inBackground;
    /**
     * True when created without saved state. It decides whether the shared-element enter
     * transition is installed, and how back is handled before the receiver becomes ready.
     */
    private boolean firstLaunch = true;
    /**
     * duration holds the track length in ms as read from duration(). lastPlayClickTime limits
     * queue jumps from the popup list to one per 500 ms.
     */
    private long duration, lastPlayClickTime;
    /**
     * -1 means no track. playingId is the id last seen by the progress loop. addTargetId captures
     * the track to add at the moment the add-to-playlist dialog opens.
     */
    private long playingId = -1L, currentAudioId = -1L, addTargetId = -1L;
    /**
     * Margin in ms: a position within 300 ms of the end is shown as the end.
     */
    private static final long IDLE_GAP = 300L;
    /**
     * Non-negative while a seek is being applied; updateProgressInfo then shows this position
     * instead of the one the service reports.
     */
    private long seekPosition = -1;
    private int mLastRepeatState = -1;
    /**
     * cmdType comes from the "cmd_type" extra of the meta broadcast: 1 and 2 pick the next or
     * previous flip, and the default 3 refreshes without animating. cardContentId records which
     * container holds cardFragment after swapCardFragments.
     */
    private int cmdType = 3, cardContentId;
    /**
     * cardFragment receives track info, art and clicks; otherCardFragment is the other card, reset
     * after a flip. swapCardFragments exchanges the two.
     */
    private MusicCardFragment cardFragment, otherCardFragment;
    private final String TAG = "MediaPlaybackActivity";
    private Transition enterTransition;
    private Transition.TransitionListener enterTransitionListener;
    /**
     * Holds the two card containers; showNext and showPrevious move between them.
     */
    private ViewFlipper cardFlipper;
    /**
     * Main-thread handler built in the constructor, so it binds to the looper of the constructing
     * thread; nulled in onDestroy.
     */
    private Handler uiHandler;
    /**
     * Album id of the current track, set in refreshTrackInfo and read by loadAlbumArt on the art
     * thread.
     */
    private long albumId = -1L;
    /**
     * Parallel arrays built by showAddToPlaylist: slot 0 is "new playlist" with id 0, slot 1 is
     * the favourites list with id 1, and further playlists follow.
     */
    String[] playlistNames = null;
    long[] playlistIds = null;
    /**
     * hasLyrics makes the progress loop push positions to the card's lyrics; exiting blocks a
     * second back-triggered exit.
     */
    private boolean hasLyrics = false, exiting = false;
    /**
     * lrcPath is the track path with its extension replaced by lrc. timeLabel is the latest
     * sleep-timer text, or null when no countdown is running.
     */
    private String lrcPath = null, timeLabel = null;
    /**
     * Kept so the chooser callback can dismiss it before opening newPlaylistDialog, whose edit
     * text is read in its own callback.
     */
    private ChooserDialogs addToPlaylistDialog;
    private InputDialogs newPlaylistDialog;

    /**
     * Builds the main handler. Early exits return false; with a Handler.Callback, that only lets
     * the plain Handler's empty handleMessage run, so there is no further effect.
     */
    public MediaPlaybackActivityFunPlayer() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages arrive from button clicks, the status receiver, the art thread and the
                // progress loop itself.
                switch (msg.what) {
                    // A positive getQueueSize() lets the step go ahead with prev();
                    // otherwise reload() is called and nothing else changes. The card flip itself
                    // happens later, when the meta-changed broadcast arrives.
                    case MSG_PREV:
                        if (playbackService == null) {
                            return false;
                        }
                        try {
                            if (playbackService.getQueueSize() > 0) {
                                // Both arrows stay disabled until MSG_META_CHANGED's no-animation
                                // path or SkipAnimationListener's end re-enables them.
                                prevButton.setEnabled(false);
                                nextButton.setEnabled(false);
                                // Progress ticks stop during the skip; MSG_META_CHANGED schedules
                                // them again.
                                cancelProgressUpdate();
                                playbackService.prev();
                            } else {
                                playbackService.reload();
                                return false;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Logger.debug(TAG, "prev remote exception");
                        }
                        break;
                    // Pushes the favourite flag, computed on the art thread by
                    // updateFavoriteState, to the front card.
                    case MSG_FAVORITE:
                        cardFragment.setFavorite(favorite);
                        break;
                    // Same flow as MSG_PREV, but the service step issued is next().
                    case MSG_NEXT:
                        if (playbackService == null) {
                            return false;
                        }
                        try {
                            if (playbackService.getQueueSize() > 0) {
                                prevButton.setEnabled(false);
                                nextButton.setEnabled(false);
                                cancelProgressUpdate();
                                playbackService.next();
                            } else {
                                playbackService.reload();
                                return false;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Logger.debug(TAG, "next remote exception");
                        }
                        break;
                    // One tick of the progress loop: refreshProgress(true) reschedules itself with
                    // the delay that updateProgressInfo returns.
                    case MSG_PROGRESS:
                        refreshProgress(true);
                        break;
                    // Sent by loadAlbumArt with the album-art path. The bitmap already held is
                    // recycled and the art is decoded again here from that path. With no path or a
                    // failed decode, it falls back to MusicUtils.getArtwork by artist and track
                    // name, passing null names if the service is gone.
                    case MSG_SET_ART:
                        String uri = (String) msg.obj;
                        recycleAlbumArt();
                        if (!TextUtils.isEmpty(uri)) {
                            // Decoding here goes through AppContext's image loader; the fallback
                            // below goes through getArtLoader.
                            albumArt = AppContext.getInstance().getImageLoader().decodeFile(uri, true);
                        }
                        if (albumArt == null) {
                            try {
                                albumArt = MusicUtils.getArtwork(getArtLoader(),
                                        playbackService == null ? null : playbackService.getArtistName(),
                                        playbackService == null ? null : playbackService.getTrackName(),
                                        -1, true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        // Favourite is reapplied together with the art, so both land on the same
                        // card.
                        cardFragment.setAlbumArt(albumArt);
                        cardFragment.setFavorite(favorite);
                        break;
                    // Reacts to a track change. cmdType 1 or 2 flips the cards with a slide. Any
                    // other value gets no flip, and neither does a skip that arrives while a
                    // detail screen is open, the screen is off or the activity is backgrounded;
                    // the front card is refreshed directly. Example: onServiceConnected sends this
                    // with cmdType still 3, so the first fill never animates.
                    case MSG_META_CHANGED:
                        cancelProgressUpdate();
                        if (interpolator == null) {
                            interpolator = new PathInterpolator(0.33f, 0f, 0.37f, 1f);
                        }
                        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        // A skip received while the device is not interactive is refreshed without
                        // animation.
                        boolean screenOn = pm.isInteractive();
                        // Every track change restarts progress polling, even if a pause had
                        // stopped it.
                        paused = false;
                        // 1 = skipped to the next card, 2 = skipped to the previous card
                        boolean quickSkip = cmdType == 1 || cmdType == 2;
                        // No-flip path. Buttons disabled by MSG_NEXT or MSG_PREV are re-enabled
                        // here, because no SkipAnimationListener will run.
                        if (quickSkip && (inSubActivity || !(screenOn && !inBackground))) {
                            refreshTrackInfo();
                            otherCardFragment.reset();
                            uiHandler.sendEmptyMessage(MSG_PROGRESS);
                            nextButton.setEnabled(true);
                            playPauseButton.setEnabled(true);
                            prevButton.setEnabled(true);
                            return false;
                        }
                        // A new flip starts only if the in-animation never ran or the previous
                        // out-animation has ended. A second skip arriving mid-flip therefore does
                        // not restart the flip, though the info below is still refreshed.
                        if (cmdType == 1) {
                            if (nextOutAnimation == null) {
                                nextOutAnimation = AnimationUtils.loadAnimation(
                                        FunPlayerApplication.appContext, R.anim.music_card_out);
                                nextOutAnimation.setInterpolator(interpolator);
                                nextOutAnimation.setAnimationListener(new SkipAnimationListener());
                            }
                            if (nextInAnimation == null) {
                                nextInAnimation = AnimationUtils.loadAnimation(
                                        FunPlayerApplication.appContext, R.anim.music_card_in);
                                nextInAnimation.setInterpolator(interpolator);
                                nextInAnimation.setAnimationListener(new CardSwapAnimationListener());
                            }
                            if (!nextInAnimation.hasStarted() || nextOutAnimation.hasEnded()) {
                                // Swapping first points cardFragment at the fragment in the
                                // container not currently displayed, which the flip brings in.
                                // refreshTrackInfo below then writes into that card.
                                swapCardFragments();
                                cardFlipper.setInAnimation(nextInAnimation);
                                cardFlipper.setOutAnimation(nextOutAnimation);
                                cardFlipper.showNext();
                            }

                        } else if (cmdType == 2) {
                            if (prevOutAnimation == null) {
                                prevOutAnimation = AnimationUtils.loadAnimation(
                                        FunPlayerApplication.appContext, R.anim.music_card_prev_out);
                                prevOutAnimation.setInterpolator(interpolator);
                                prevOutAnimation.setAnimationListener(new SkipAnimationListener());
                            }
                            if (prevInAnimation == null) {
                                prevInAnimation = AnimationUtils.loadAnimation(
                                        FunPlayerApplication.appContext, R.anim.music_card_prev_in);
                                prevInAnimation.setInterpolator(interpolator);
                                prevInAnimation.setAnimationListener(new CardSwapAnimationListener());
                            }
                            // Same guard as the next-skip branch, applied to the reverse
                            // animations.
                            if (!prevInAnimation.hasStarted() || prevOutAnimation.hasEnded()) {
                                swapCardFragments();
                                cardFlipper.setInAnimation(prevInAnimation);
                                cardFlipper.setOutAnimation(prevOutAnimation);
                                cardFlipper.showPrevious();
                            }
                        }
                        // Reached by every path that did not return early, including cmdType 3.
                        updateControls();
                        refreshTrackInfo();
                        uiHandler.sendEmptyMessage(MSG_PROGRESS);
                        break;
                    // A non-positive getQueueSize() is treated as an empty queue, and the
                    // card is reset to the no-track state.
                    case MSG_QUEUE_CHANGED:
                        if (playbackService != null) {
                            try {
                                int playMusicSize = playbackService.getQueueSize();
                                Logger.debug(TAG, "get message refresh play size: " + playMusicSize);
                                if (playMusicSize <= 0) {
                                    showNoTrack();
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Updates the play/pause icon. If the queue popup is open, it is redrawn so
                    // its playing marker follows.
                    case MSG_STATE_CHANGED:
                        try {
                            if (playbackService != null) {
                                boolean isPlaying = playbackService.isPlaying();
                                Logger.info(TAG, "play state changed-->"+isPlaying);
                                playPauseButton.setImageDrawable(isPlaying ? getPauseDrawable() : getPlayDrawable());
                                if (playListWindow != null && playListWindow.isShowing() && playListAdapter != null) {
                                    playListAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Icon lookups for play and pause, fetched fresh on each state change.
     */
    private Drawable getPlayDrawable() {
        return getResources().getDrawable(R.drawable.ic_music_play, null);
    }

    private Drawable getPauseDrawable() {
        return getResources().getDrawable(R.drawable.ic_music_pause, null);
    }

    /**
     * Sets up the UI, binds the service and starts the art thread. cardFragment, bottomControls
     * and eqCurrentText are all assigned before createEnterTransition reads or captures them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.music_play_layout);

        // Runtime permission requests exist only from API 23, so older devices skip this.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        // Replaces the title bar with a custom view whose back and more buttons route to onClick.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View customActionBar = layoutInflater.inflate(R.layout.music_play_activity_actionbar, null);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(customActionBar);
            TextView title = (TextView) customActionBar.findViewById(R.id.action_title);
            ImageView back = (ImageView) customActionBar.findViewById(R.id.action_back);
            ImageView more = (ImageView) customActionBar.findViewById(R.id.action_more);

            title.setText(getTitle());
            back.setOnClickListener(this);
            more.setOnClickListener(this);
        }

        // Reset on each creation, so back handling and card animation start from a clean state.
        finishing = false;
        exiting = false;
        inSubActivity = false;

        // Both cards are fragments found in the layout by id. The first starts as the front card,
        // and only it shows the share text.
        cardFragment = (MusicCardFragment) getFragmentManager()
                .findFragmentById(R.id.music_card_content);
        otherCardFragment = (MusicCardFragment) getFragmentManager()
                .findFragmentById(R.id.music_card_content_2);
        cardFragment.setShareText(getResources().getString(R.string.share_bottom_str));
        otherCardFragment.setShareText("");
        cardContentId = R.id.music_card_content;
        cardFlipper = (ViewFlipper) findViewById(R.id.music_card_flipper);

        bottomControls = findViewById(R.id.bottom_controll);
        curTimeText = (TextView) findViewById(R.id.cur_time);
        totTimeText = (TextView) findViewById(R.id.tot_time);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        playPauseButton = (ImageView) findViewById(R.id.btn_pause);
        prevButton = (ImageView) findViewById(R.id.btn_prev);
        repeatButton = (ImageView) findViewById(R.id.btn_rep);
        playListButton = (ImageView) findViewById(R.id.btn_plist);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        cardFragment.setOnClickListener((View.OnClickListener) this);
        repeatButton.setOnClickListener(this);
        playListButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekListener);

        // Binding is asynchronous; playbackService stays null until onServiceConnected runs.
        if (serviceToken == null) {
            serviceToken = MusicUtils.bindToService(this, this);
        }

        // One background thread per activity instance, quit in onDestroy.
        if (albumArtThread == null) {
            albumArtThread = new HandlerThread("album_art_loader");
            albumArtThread.start();
        }
        if (albumArtHandler == null) {
            albumArtHandler = new Handler(albumArtThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_ART:
                            loadAlbumArt();
                            break;
                        case MSG_FAVORITE:
                            updateFavoriteState();
                            break;
                        // Loads lyrics from lrcPath off the main thread; posted by
                        // refreshTrackInfo and requestLyrics.
                        case 5:
                            cardFragment.loadLyrics(lrcPath);
                            break;
                    }
                }
            };
        }

        // Monitor change status
        IntentFilter intentFilter = new IntentFilter();
        // Actions handled by statusReceiver, which acts on them only once receiverReady is set.
        intentFilter.addAction("funny.song.equalizer.music.player.metachanged");
        intentFilter.addAction("funny.song.equalizer.music.player.queuechanged");
        intentFilter.addAction("funny.song.equalizer.music.player.playstatechanged");
        registerReceiver(statusReceiver, intentFilter);

        eqCurrentText = (TextView) findViewById(R.id.eq_current_text);
        findViewById(R.id.eq_current_text_parent).setOnClickListener(eqClickListener);

        // On a fresh start the card grows into place through a shared-element transition. On
        // recreation that transition is skipped, so the equalizer label is shown at once.
        firstLaunch = savedInstanceState == null;
        if (firstLaunch) {
            getWindow().setSharedElementEnterTransition(createEnterTransition());
        } else {
            eqCurrentText.setVisibility(View.VISIBLE);
        }

        prefs = AppContext.getInstance().getPreferences();

        // Both cards report their actions to this activity, whichever one is in front.
        cardFragment.setOnCardActionListener((MusicCardFragment.OnCardActionListener) this);
        otherCardFragment.setOnCardActionListener((MusicCardFragment.OnCardActionListener) this);

    }

    /**
     * Builds the art decoder once. The cache builder gets a memory size of 1024, and the target
     * size comes from R.dimen.music_card_img_scale_wh.
     */
    private ImageResizer getArtLoader() {
        if (albumArtLoader == null) {
            ImageCache.Builder artCacheBuilder = new ImageCache.Builder();
            artCacheBuilder.setMemCacheSize(1024);
            albumArtLoader = new ImageResizer(getApplicationContext(),
                    getApplicationContext().getResources().getDimensionPixelSize(
                            R.dimen.music_card_img_scale_wh));
            albumArtLoader.setCacheBuilder(artCacheBuilder);
        }
        return albumArtLoader;
    }

    /**
     * Here it only queues a lyrics load for lrcPath on the art thread.
     */
    @Override
    public void requestLyrics() {
        albumArtHandler.sendEmptyMessage(5);
    }

    /**
     * Inflates the shared-element transition for the card and keeps the card hidden while it runs.
     * receiverReady becomes true when the transition ends or is cancelled, so broadcasts are
     * dropped until the entry finishes, and back presses meanwhile take the firstLaunch path in
     * onBackPressed.
     */
    private Transition createEnterTransition() {

        enterTransition = TransitionInflater.from(getApplicationContext())
                .inflateTransition(R.transition.changebounds_enter_music_card);

        final CardView cardView = cardFragment.getCardView();
        final View cardContentView = cardFragment.getInfoView();

        enterTransitionListener = new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                cardView.setVisibility(View.INVISIBLE);
                cardContentView.setAlpha(0f);
                bottomControls.setAlpha(0f);
                eqCurrentText.setAlpha(0f);
                eqCurrentText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                animateBottomEnter(cardView, cardContentView);
                cardView.setVisibility(View.VISIBLE);
                receiverReady = true;
                // The listener detaches itself after the first end, so later runs of this
                // transition do not replay the entry animation.
                enterTransition.removeListener(enterTransitionListener);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                onTransitionEnd(transition);
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        };
        enterTransition.addListener(enterTransitionListener);
        return enterTransition;
    }

    /**
     * Plays inflated animators together. The card height follows an int animator, the card info
     * fades in, and the bottom controls slide from above their rest position while fading in. The
     * offset is translationY = -offset * (1 - v): with offset 100 px and v 0.25 the controls sit
     * at -75 px, reaching 0 at v = 1.
     */
    private void animateBottomEnter(final ViewGroup container, final View content) {
        ValueAnimator valueAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_bottom_animator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // Layout params are reassigned only when the height actually changes, avoiding a
                // layout request for repeated equal values.
                if (layoutParams.height != animatedValue) {
                    layoutParams.height = animatedValue;
                    container.setLayoutParams(layoutParams);
                }
            }
        });

        ValueAnimator valueAnimator2 = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_bottom_alpha_animator);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                content.setAlpha(animatedValue);
            }
        });

        ValueAnimator valueAnimator3 = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_controll_animator);
        final int dimensionPixelSize2 = getResources().getDimensionPixelSize(
                R.dimen.music_card_bottom_translateY);
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                bottomControls.setTranslationY(-dimensionPixelSize2 * (1f - animatedValue));
                bottomControls.setAlpha(animatedValue);
            }
        });

        ValueAnimator valueAnimator4 = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_eq_animator);
        final int dimensionPixelSize3 = getResources()
                .getDimensionPixelSize(R.dimen.music_card_eq_translateY);
        valueAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                eqCurrentText.setTranslationY(-dimensionPixelSize3 * (1f - animatedValue));
                eqCurrentText.setAlpha(animatedValue);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(valueAnimator, valueAnimator2, valueAnimator3, valueAnimator4);
        animatorSet.start();

    }

    /**
     * Reverses animateBottomEnter. The card height follows the exit animator, the info fades as 1
     * - v, and the controls and equalizer label rise by offset * v while fading. When the set
     * ends, the card's background, elevation and shadow are cleared and the base onBackPressed
     * runs once.
     */
    private void exitWithAnimation() {

        final View info = cardFragment.getInfoView();
        final CardView card = cardFragment.getCardView();

        ValueAnimator valueAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_bottom_exit_animtor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                if (layoutParams.height != animatedValue) {
                    layoutParams.height = animatedValue;
                    card.setLayoutParams(layoutParams);
                }
            }
        });

        ValueAnimator valueAnimator2 = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_bottom_alpha_exit_animator);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                info.setAlpha(1f - animatedValue);
            }
        });

        ValueAnimator valueAnimator3 = (ValueAnimator) AnimatorInflater.loadAnimator(
                FunPlayerApplication.appContext, R.animator.music_controll_exit_animator);
        final int dimensionPixelSize2 = getResources().getDimensionPixelSize(
                R.dimen.music_card_bottom_translateY);
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                bottomControls.setTranslationY(-dimensionPixelSize2 * animatedValue);
                bottomControls.setAlpha(1f - animatedValue);
                eqCurrentText.setTranslationY(-dimensionPixelSize2 * animatedValue);
                eqCurrentText.setAlpha(1f - animatedValue);
            }
        });

        // Share text is set back to the layout's starting state: the front card shows it and the
        // other card is blank.
        if (cardFragment != null) {
            cardFragment.setShareText(getResources().getString(R.string.share_bottom_str));
        }
        if (otherCardFragment != null) {
            otherCardFragment.setShareText("");
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(valueAnimator, valueAnimator2, valueAnimator3);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                try {
                    card.setCardBackgroundColor(null);
                    card.setCardElevation(0);
                    card.setShadowOffset(0, 0);

                    // Guards against a second super.onBackPressed if the end callback fires again.
                    if (!finishing) {
                        MediaPlaybackActivityFunPlayer.super.onBackPressed();
                        finishing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        animatorSet.start();
    }

    /**
     * Exchanges the roles of the two fragments according to which container the flipper shows. The
     * displayed one becomes otherCardFragment, and the hidden one becomes cardFragment and gets the
     * click listener. It is synchronized on the activity, the same lock loadAlbumArt and
     * updateFavoriteState take on the art thread, so a swap never interleaves with those jobs.
     */
    private synchronized void swapCardFragments() {
        if (cardFlipper.getCurrentView().getId() == R.id.music_card_content) {
            cardFragment = (MusicCardFragment) getFragmentManager()
                    .findFragmentById(R.id.music_card_content_2);
            otherCardFragment = (MusicCardFragment) getFragmentManager()
                    .findFragmentById(R.id.music_card_content);
            if (cardFragment != null) {
                cardFragment.setOnClickListener((View.OnClickListener) this);
            }
            cardContentId = R.id.music_card_content_2;
        } else {
            cardFragment = (MusicCardFragment) getFragmentManager()
                    .findFragmentById(R.id.music_card_content);
            otherCardFragment = (MusicCardFragment) getFragmentManager()
                    .findFragmentById(R.id.music_card_content_2);
            if (cardFragment != null) {
                cardFragment.setOnClickListener((View.OnClickListener) this);
            }
            cardContentId = R.id.music_card_content;
        }
    }

    /**
     * Runs on albumArtThread for MSG_LOAD_ART. It looks up the album-art path for albumId in
     * MediaStore, refreshes favourite state, then decodes art from that path or, without one, by
     * artist and track name. The finally block always posts MSG_SET_ART with the path (possibly
     * null) to uiHandler and closes the cursor.
     */
    private synchronized void loadAlbumArt() {
        String path = null;
        Cursor albumCursor = null;
        try {
            // albumId stays -1 until refreshTrackInfo reads a track, so no query runs before then.
            if (albumId >= 0) {
                albumCursor = getApplicationContext().getContentResolver().query
                        (MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                MediaQuery.albumArtProjection, (MediaStore.Audio.Albums._ID) + "=" + albumId, null, null);
                if (albumCursor != null) {
                    if (albumCursor.getCount() > 0) {
                        albumCursor.moveToFirst();
                        path = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    }
                }
            }
            updateFavoriteState();

            // The held bitmap may be in use on the UI thread; MSG_SET_ART recycles it there.
            if (!TextUtils.isEmpty(path)) {
                albumArt = getArtLoader().decodeFile(path, true);
            } else {
                try {
                    albumArt = MusicUtils.getArtwork(getArtLoader(),
                            playbackService.getArtistName(), playbackService.getTrackName(), -1, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // uiHandler is nulled in onDestroy, so a load finishing after destruction posts
            // nothing.
            if (uiHandler != null) {
                uiHandler.obtainMessage(MSG_SET_ART, path).sendToTarget();
            }
            if (albumCursor != null) {
                if (!albumCursor.isClosed()) {
                    albumCursor.close();
                }
            }
        }
    }

    /**
     * Runs on the art thread and reads the current audio id via getAudioId(); at -1 or below
     * nothing changes. Otherwise the track counts as favourite when a member row exists with
     * playlist id 1 and that audio id. One MSG_FAVORITE is queued on uiHandler unless one is
     * already pending, so bursts of updates collapse into a single card refresh.
     */
    private synchronized void updateFavoriteState() {

        Cursor favoriteCursor = null;
        try {
            if (playbackService != null) {
                currentAudioId = playbackService.getAudioId();
                if (currentAudioId <= -1) {
                    return;
                }
                // playlist 1 is the favorites playlist
                favoriteCursor = getApplicationContext().getContentResolver()
                        .query(MediaQuery.playlistMapUri, null,
                                MediaStore.Audio.Playlists.Members.PLAYLIST_ID + " = "
                                        + 1 +
                                        " AND " + MediaStore.Audio.Playlists.Members.AUDIO_ID
                                        + "=" + currentAudioId, null, null);
                if (favoriteCursor != null) {
                    if (favoriteCursor.getCount() > 0) {
                        favorite = true;
                    } else {
                        favorite = false;
                    }
                } else {
                    favorite = false;
                }
                if (!uiHandler.hasMessages(MSG_FAVORITE)) {
                    uiHandler.sendEmptyMessage(MSG_FAVORITE);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (favoriteCursor != null) {
                if (!favoriteCursor.isClosed()) {
                    favoriteCursor.close();
                }
            }
        }

    }

    /**
     * Drops the pending tick; the loop restarts only when MSG_PROGRESS is sent again.
     */
    private void cancelProgressUpdate() {
        if (uiHandler.hasMessages(MSG_PROGRESS)) {
            uiHandler.removeMessages(MSG_PROGRESS);
        }
    }

    /**
     * reset true is the self-scheduling tick; false, used after seeks, redraws once without
     * touching the schedule.
     */
    private void refreshProgress(boolean reset) {
        long next = updateProgressInfo(reset);
        if (reset) {
            scheduleProgress(next);
        }
    }

    /**
     * Updates the time labels and the seek bar, then returns the delay in ms until the next tick.
     * The length comes from duration() and the current id from getAudioId(). The delay
     * aims at the next whole second: at pos 12345 ms, 655 ms remain, and that is returned when one
     * bar pixel spans more, e.g. 600000 ms over 320 px = 1875 ms. Otherwise the delay is 500 ms,
     * or 20 ms when less than 20 ms remain to the second.
     */
    private long updateProgressInfo(boolean reset) {

        // 500 ms is the fallback delay for every case that cannot or should not compute a finer
        // one.
        if (playbackService == null) {
            return 500;
        }
        // Stop refreshing
        if (paused && reset) {
            return 500;
        }
        try {
            long newDuration = playbackService.duration();
            long id = playbackService.getAudioId();
            // A length change, such as a new track, makes updateDurationText rewrite the total
            // label.
            if (duration != newDuration) {
                durationChanged = true;
                duration = newDuration;
            }

            long pos = playbackService.getPosition();
            // While a seek is being applied, the requested position is shown rather than the
            // service's.
            if (seekPosition >= 0) {
                pos = seekPosition;
            }
            // Example: length 180000 ms and position 179800 ms; 179800 + 300 exceeds the length,
            // so 180000 is shown.
            if (pos + IDLE_GAP > duration) {
                pos = duration;
            }

            // On a new track id, negative positions are clamped to 0, the popup list (if open)
            // moves its playing marker, and the total label is refreshed.
            if (playingId != id) {
                playingId = id;
                if (pos < 0) {
                    pos = 0;
                }
                durationChanged = true;
                if (playListWindow != null && playListWindow.isShowing()
                        && playListAdapter != null) {
                    playListAdapter.setPlayingId(playingId);
                    playListAdapter.notifyDataSetChanged();
                }
                updateDurationText(pos);
            }

            // With no current track, the total label shows the no-duration text and the bar is
            // driven to zero.
            if (playingId == -1) {
                totTimeText.setText(getResources().getString(R.string.no_play_duraction));
                pos = 0;
            }
            if (pos >= 0 && duration > 0) {
                String posStr = MusicUtils.makeTimeString(getApplicationContext(), pos / 1000);
                curTimeText.setText(posStr);
                if (!trackingTouch) {
                    // Progress uses a 0..1000 scale: 60000 ms of 240000 ms gives 250. seekListener
                    // converts back on the same scale.
                    int pro = (int) (1000 * pos / duration);
                    seekBar.setProgress(pro);
                    if (hasLyrics) {
                        cardFragment.updateLyrics(pos);
                    }
                }
                // When not playing and mLastRepeatState is -1 or below, the loop stays at 500 ms
                // instead of aligning to whole seconds.
                if (!playbackService.isPlaying() && mLastRepeatState <= -1) {
                    return 500;
                }
            } else {
                String posStr = MusicUtils.makeTimeString(getApplicationContext(), 0);
                curTimeText.setText(posStr);
                if (!trackingTouch) {
                    seekBar.setProgress(0);
                }
            }

            long dur = 1000 - pos % 1000;

            // Before layout the bar width is 0, so 320 is used to keep the division defined.
            int width = seekBar.getWidth();
            if (width == 0) {
                width = 320;
            }
            long step = duration / width;

            if (step > dur) {
                return dur;
            } else if (dur < 20) {
                return 20;
            } else {
                return 500;
            }
        } catch (RemoteException e) {
            return 500;
        }
    }

    /**
     * Does nothing while paused, so onPause ends the loop until onResume sends MSG_PROGRESS again.
     * Removing first keeps at most one tick queued.
     */
    private void scheduleProgress(long delay) {
        if (!paused && uiHandler != null) {
            uiHandler.removeMessages(MSG_PROGRESS);
            uiHandler.sendEmptyMessageDelayed(MSG_PROGRESS, delay);
        }
    }

    /**
     * Rewrites the total-time label. While playing, it rereads the length and skips non-positive
     * values; while not playing, it shows the stored length once. With no pending change, it shows
     * the no-duration text when pos is negative or at or past the end.
     */
    private void updateDurationText(long pos) {
        try {
            if (durationChanged && playbackService.isPlaying()) {
                long newDuration = playbackService.duration();
                if (newDuration <= 0) {
                    return;
                }
                if (newDuration != duration || durationChanged) {
                    durationChanged = false;
                    duration = newDuration;
                    String totalDuration = MusicUtils.makeTimeString(getApplicationContext(), duration / 1000);
                    totTimeText.setText(totalDuration);
                }
            } else if (durationChanged && !playbackService.isPlaying()) {
                durationChanged = false;
                totTimeText.setText(MusicUtils.makeTimeString(getApplicationContext(), duration / 1000));
                Logger.debug(TAG, "not playing duration updated!");
            } else if (pos < 0 || pos >= duration) {
                totTimeText.setText(getResources().getString(R.string.no_play_duraction));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the screen as backgrounded and removes the pending tick, so no progress work runs
     * while hidden.
     */
    @Override
    protected void onPause() {
        inBackground = true;
        paused = true;
        if (playbackService != null) {
            if (uiHandler.hasMessages(MSG_PROGRESS)) {
                uiHandler.removeMessages(MSG_PROGRESS);
            }
        }
        super.onPause();
    }

    /**
     * Refreshes the equalizer label from the current preset: the string resource when its type is
     * non-zero, otherwise the stored name. It then restarts the progress loop if the service is
     * bound and restores any running sleep-timer countdown.
     */
    @Override
    protected void onResume() {
        inBackground = false;
        if (eqCurrentText != null) {
            EqualizerPreset preset = AppContext.getInstance().getCurrentPreset();
            eqCurrentText.setText(preset.type != 0 ? getString(preset.type) : preset.name);
        }
        paused = false;
        if (playbackService != null) {
            uiHandler.sendEmptyMessage(MSG_PROGRESS);
        }
        initSleepTimer();
        super.onResume();
    }

    /**
     * Does not call super, so the base class saves no view or fragment state for this screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases what the screen acquired: the equalizer listener, the transition listener, the
     * popup, the service binding, the art thread, the receiver, the bitmap and its caches, both
     * handlers and the timer callback.
     */
    @Override
    protected void onDestroy() {

        if (eqTitleListener != null) {
            ListenerProxyUtils.unregister(eqTitleListener);
            eqTitleListener = null;
        }

        super.onDestroy();
        if (enterTransition != null) {
            enterTransition.removeListener(enterTransitionListener);
            enterTransition = null;
            enterTransitionListener = null;
        }
        if (playListWindow != null && playListWindow.isShowing()) {
            playListWindow.dismiss();
        }
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playbackService = null;
        }
        if (albumArtThread != null) {
            // quitSafely lets messages already due finish; pending ones are also removed below.
            albumArtThread.quitSafely();
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        // The card stops referencing the bitmap before recycleAlbumArt recycles it.
        cardFragment.setAlbumArt((Bitmap) null);
        recycleAlbumArt();
        if (albumArtLoader != null) {
            albumArtLoader.flushCacheAsync();
            albumArtLoader.clearCacheAsync();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (albumArtHandler != null) {
            albumArtHandler.removeCallbacksAndMessages(null);
            albumArtHandler = null;
        }
        if (sleepTimer != null) {
            sleepTimer.clearCallback(sleepTimerListener);
            sleepTimer = null;
        }
        System.gc();
    }

    /**
     * Recycles and clears albumArt. A bitmap that is already recycled stays referenced and is not
     * recycled twice.
     */
    private void recycleAlbumArt() {
        if (albumArt != null && !albumArt.isRecycled()) {
            albumArt.recycle();
            albumArt = null;
        }
    }

    /**
     * Fills the front card from the service: it derives the lyrics path, sets title and summary,
     * enables card actions unless the track's folder is filtered out, and queues an art load. A
     * negative getAudioId() shows the no-track state instead, and a RemoteException leaves
     * the card as it was.
     */
    private void refreshTrackInfo() {

        String path;
        if (playbackService != null) {
            try {
                path = playbackService.getPath();
                if (path == null) {
                    lrcPath = null;
                } else if (!TextUtils.isEmpty(path)) {
                    // Example: "/music/a.mp3" becomes "/music/a.lrc". A path with no dot yields
                    // just "lrc".
                    lrcPath = path.substring(0, path.lastIndexOf('.') + 1) + "lrc";
                    hasLyrics = true;
                } else {
                    lrcPath = null;
                    hasLyrics = false;
                }

                if (cardFragment != null) {
                    CardView cardView = cardFragment.getCardView();
                    // The lyrics load is queued here only when the card view is not visible; any
                    // duplicate still pending is removed first, so one load runs.
                    if (cardView != null && cardView.getVisibility() != View.VISIBLE) {
                        if (albumArtHandler.hasMessages(5)) {
                            albumArtHandler.removeMessages(5);
                        }
                        albumArtHandler.sendEmptyMessage(5);
                    }
                }
                boolean audioSettingEnable = true;

                if (playbackService.getAudioId() >= 0) {
                    albumId = playbackService.getAlbumId();
                    currentAudioId = playbackService.getAudioId();

                    String artistName = playbackService.getArtistName();
                    // The literal "<unknown>" from the media database is replaced by localized
                    // text.
                    if ("<unknown>".equals(artistName)) {
                        artistName = getResources().getString(R.string.unknow_artist);
                    }
                    String albumName = playbackService.getAlbumName();
                    if ("<unknown>".equals(albumName)) {
                        albumName = getResources().getString(R.string.unknow_album);
                    }
                    cardFragment.setTrackInfo(playbackService.getTrackName(),
                            getResources().getString(
                                    R.string.track_summary_title, albumName, artistName));

                    // Example: the path "/sdcard/Music/a.mp3" yields the pattern
                    // '/sdcard/Music/%', quotes included. If the "filter_all" preference string
                    // contains that pattern, the folder counts as filtered and the card's actions
                    // are disabled.
                    if (!TextUtils.isEmpty(path)) {
                        String pathFilter = prefs.getString("filter_all", null);
                        String filterPath = path.substring(0, path.lastIndexOf('/'));
                        if (!TextUtils.isEmpty(filterPath)) {
                            String filterSimpleSuffixPath = "'" + filterPath + "/%'";
                            boolean existed = false;
                            if (!TextUtils.isEmpty(pathFilter)) {
                                existed = pathFilter.contains(filterSimpleSuffixPath);
                            }
                            audioSettingEnable = !existed;
                        }
                    }
                    cardFragment.setActionsEnabled(audioSettingEnable);

                    if (albumArtHandler != null) {
                        // Drops any art load still queued for an earlier track, so only the latest
                        // one runs.
                        albumArtHandler.removeMessages(MSG_LOAD_ART);
                        albumArtHandler.sendEmptyMessage(MSG_LOAD_ART);
                    }
                } else {
                    showNoTrack();
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Pauses or resumes through the service when the queue is not empty, otherwise calls
     * reload(). Pausing sets paused and removes the pending tick before the call; resuming clears
     * paused and starts the loop. The icon is swapped only when isPlaying() confirms the new
     * state; MSG_STATE_CHANGED updates it otherwise.
     */
    private void togglePlayPause() {
        try {
            if (playbackService != null) {
                Logger.debug(TAG, "doPauseResume: " + playbackService.getQueueSize());
                if (playbackService.getQueueSize() > 0) {
                    boolean isPlaying = playbackService.isPlaying();
                    Logger.debug(TAG, "doPauseResume: isPlaying = " + isPlaying);
                    if (isPlaying) {
                        paused = true;
                        if (uiHandler.hasMessages(MSG_PROGRESS)) {
                            uiHandler.removeMessages(MSG_PROGRESS);
                        }
                        playbackService.pause();
                        MusicAnalytics.logEventWithParam("MU_023", "player-status", "0");
                        if (!playbackService.isPlaying()) {
                            playPauseButton.setImageDrawable(getPlayDrawable());
                        }
                    } else {
                        paused = false;
                        if (!uiHandler.hasMessages(MSG_PROGRESS)) {
                            uiHandler.sendEmptyMessage(MSG_PROGRESS);
                        }
                        playbackService.play();
                        MusicAnalytics.logEventWithParam("MU_023", "player-status", "1");
                        if (playbackService.isPlaying()) {
                            playPauseButton.setImageDrawable(getPauseDrawable());
                        }
                    }

                } else {
                    playbackService.reload();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Logger.debug(TAG, "doPauseResume exception");
        }
    }

    /**
     * Ignored while a service is already held. On first connection it requests a full refresh
     * through MSG_META_CHANGED, with cmdType still 3 so there is no flip, and sets the play/pause
     * icon.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(iBinder);
            // The refresh runs as a separate handler message after this callback returns.
            uiHandler.sendEmptyMessage(MSG_META_CHANGED);

            try {
                if (playbackService != null) {
                    boolean isPlaying = playbackService.isPlaying();
                    playPauseButton.setImageDrawable(isPlaying ? getPauseDrawable() : getPlayDrawable());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        playbackService = null;
    }

    /**
     * Back and more work with or without the service; every other control needs a bound service
     * and is ignored otherwise. Removing a queued MSG_NEXT or MSG_PREV before sending collapses
     * taps faster than the handler into one skip.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.action_back) {
            onBackPressed();
        } else if (id == R.id.action_more) {
            showMoreMenu(v);
        }
        if (playbackService != null) {
            switch (id) {
                case R.id.btn_pause:
                    togglePlayPause();
                    break;
                case R.id.btn_next:
                    uiHandler.removeMessages(MSG_NEXT);
                    uiHandler.sendEmptyMessage(MSG_NEXT);
                    MusicAnalytics.logEventWithContext(this, "MU_025");
                    break;
                case R.id.btn_prev:
                    uiHandler.removeMessages(MSG_PREV);
                    uiHandler.sendEmptyMessage(MSG_PREV);
                    MusicAnalytics.logEventWithContext(this, "MU_024");
                    break;
                case R.id.btn_rep:
                    cycleRepeatMode();
                    break;
                // The favourite icon lives in the card; its clicks reach here because the card is
                // given this activity as its click listener.
                case R.id.favorite_icon:
                    toggleFavorite();
                    MusicAnalytics.logEventWithContext(this, "MU_022");
                    break;
                case R.id.btn_plist:
                    showPlayList();
                    MusicAnalytics.logEventWithContext(this, "MU_015");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses the id the progress loop last saw, and does nothing until a track has been seen. The
     * card toggles membership through the content resolver and returns the new state, which picks
     * the toast text.
     */
    private void toggleFavorite() {
        if (playingId < 0) {
            return;
        }
        favorite = cardFragment.toggleFavorite(playingId,
                getApplicationContext().getContentResolver(), favorite);
        AppContext.getInstance().showToast(
                getResources().getString(favorite ? R.string.toast_insert_favorite_playlist_success
                        : R.string.toast_remove_favorite_playlist_success));
    }

    /**
     * Sets the mode icon from the service: random when the shuffle mode is non-zero, repeat-one
     * when the repeat state is 1, otherwise repeat-all. Also sets the play/pause icon.
     */
    private void updateControls() {
        if (playbackService != null) {
            try {
                int shuffleMode = playbackService.getShuffleMode();
                int repeatMode = playbackService.getRepeatMode();
                boolean isPlaying = playbackService.isPlaying();
                if (shuffleMode != 0) {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_repeat_random));
                } else if (repeatMode == 1) {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_repeat_one));
                } else {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_repeat_all));
                }

                playPauseButton.setImageDrawable(isPlaying ? getPauseDrawable() : getPlayDrawable());
            } catch (RemoteException e) {
                Logger.debug(TAG, "init repeatmode error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps the play mode from the service's shuffle and repeat values. Shuffle 0 with repeat 0 or
     * 2 (all) calls setRepeatMode(1) and shows the repeat-one icon. Repeat 1 calls setRepeatMode(2)
     * and setShuffleMode(1) and shows random. Any other non-zero shuffle calls setShuffleMode(0) and
     * setRepeatMode(2) and shows repeat-all. Other combinations change nothing and show no toast.
     */
    private void cycleRepeatMode() {
        if (playbackService != null) {
            try {
                String toastContent = "";
                int shuffleMode = playbackService.getShuffleMode();
                int repeatMode = playbackService.getRepeatMode();
                if (shuffleMode == 0 && (repeatMode == 2 || repeatMode == 0)) {
                    playbackService.setRepeatMode(1);
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_music_repeat_one));
                    toastContent = getResources().getString(R.string.toast_repeat_current);
                    MusicAnalytics.logEventWithParam(
                            "MU_028", "playing-type", "1");
                } else if (repeatMode == 1) {
                    if (repeatMode != 2) {
                        playbackService.setRepeatMode(2);
                    }
                    playbackService.setShuffleMode(1);
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_music_repeat_random));
                    toastContent = getResources().getString(R.string.toast_shuffle_mode);
                    MusicAnalytics.logEventWithParam(
                            "MU_028", "playing-type", "2");
                } else if (shuffleMode != 0) {
                    playbackService.setShuffleMode(0);
                    if (repeatMode != 2) {
                        playbackService.setRepeatMode(2);
                    }
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_music_repeat_all));
                    toastContent = getResources().getString(R.string.toast_repeat_all);
                    MusicAnalytics.logEventWithParam(
                            "MU_028", "playing-type", "0");
                }
                if (!TextUtils.isEmpty(toastContent)) {
                    // The previous toast is cancelled and a new one is built on its view, so quick
                    // taps replace the message instead of queueing toasts.
                    if (repeatToast == null) {
                        repeatToast = Toast.makeText(this, toastContent, Toast.LENGTH_SHORT);
                    } else {
                        View burntToast = repeatToast.getView();
                        repeatToast.cancel();

                        repeatToast = new Toast(this);
                        repeatToast.setView(burntToast);
                        repeatToast.setDuration(Toast.LENGTH_SHORT);
                        repeatToast.setText(toastContent);
                    }
                    repeatToast.show();
                }
            } catch (RemoteException e) {
                Logger.debug(TAG, "set repeat mode error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the queue in a bottom popup. The content is reinflated on every call, so the list
     * starts without an adapter and a fresh PlaylistAdapter is created and bound. Rows are read
     * from MediaStore for the queue ids, in queue order, with the current track scrolled into
     * view; if nothing matched, the empty view is shown instead.
     */
    private void showPlayList() {

        if (playbackService != null) {

            ListView playListView;
            View emptyView;
            if (playListWindow == null) {
                View menuListView = LayoutInflater.from(this).inflate(
                        R.layout.play_list_window, null);
                playListWindow = new PopupWindow(menuListView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                playListWindow.setContentView(menuListView);
                playListWindow.setFocusable(true);
                playListWindow.setBackgroundDrawable(new BitmapDrawable());
                playListWindow.setOutsideTouchable(true);
                playListWindow.setAnimationStyle(R.style.PopuWindowAnimStyle);
                playListView = (ListView) menuListView.findViewById(R.id.list);
                emptyView = (View) menuListView.findViewById(R.id.empty_title);
            } else {
                View menuListView = LayoutInflater.from(this).inflate(
                        R.layout.play_list_window, null);
                playListWindow.setContentView(menuListView);
                playListView = (ListView) menuListView.findViewById(R.id.list);
                emptyView = (View) menuListView.findViewById(R.id.empty_title);
            }

            // Tapping a row finds its id in the queue. The playing track toggles pause and play;
            // any other track is jumped to with setQueuePosition, unless the last jump was under
            // 500 ms ago. The lock on MediaPlaybackService.class is shared with any code
            // synchronized on that class object.
            playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    synchronized (MediaPlaybackService.class) {
                        if (playbackService != null) {
                            try {
                                long[] playList = playbackService.getQueue();
                                if (playList == null) {
                                    return;
                                }

                                MusicAnalytics.logEventWithContext(
                                        MediaPlaybackActivityFunPlayer.this, "MU_016");

                                PlaylistAdapter adapter = (PlaylistAdapter) parent.getAdapter();
                                AlbumInfo album = (AlbumInfo) adapter.getItem(position);

                                // Current audio id, compared with the tapped row to choose between
                                // toggling and jumping.
                                long currentId = playbackService.getAudioId();

                                for (int k = 0; k < playList.length; k++) {
                                    if (album.id == playList[k]) {
                                        if (currentId == playList[k]) {
                                            if (playbackService.isPlaying()) {
                                                playbackService.pause();
                                            } else {
                                                playbackService.play();
                                            }
                                        } else {
                                            if (System.currentTimeMillis() - lastPlayClickTime > 500L) {
                                                lastPlayClickTime = System.currentTimeMillis();
                                                playbackService.setQueuePosition(k);
                                            }
                                        }
                                        adapter.setPlayingId(playbackService.getAudioId());
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            playListAdapter = (PlaylistAdapter) playListView.getAdapter();

            if (playListAdapter == null) {
                playListAdapter = new PlaylistAdapter(this);
                playListAdapter.setDisplayMode(5);
                playListAdapter.setPlaybackService(playbackService);
                playListView.setAdapter(playListAdapter);
            }

            Cursor listCursor = null;
            try {
                // Example: the queue [7, 3, 9] gives the clause "_id IN (7,3,9)". The sort key
                // instr(',7,3,9,', ','||_id||',') is the position of ",id," in that string: 1 for
                // 7, 3 for 3 and 5 for 9, so rows come back as 7, 3, 9.
                long[] playList = playbackService.getQueue();
                StringBuilder where = new StringBuilder();
                int length = playList.length;
                for (int k = 0; k < length; k++) {
                    where.append(playList[k]);
                    if (k != length - 1) {
                        where.append(',');
                    }
                }
                String idList = where.toString();

                // Sort the rows in queue order
                listCursor = getApplicationContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaQuery.songSizeProjection,
                        MediaStore.Audio.Media._ID + " IN ("
                                + idList + ")", null, "instr('," + idList
                                + ",',','||_id||',')");
                int ind = 0;
                if (listCursor != null) {
                    List<MediaEntry> songsList = new ArrayList<MediaEntry>();
                    while (listCursor.moveToNext()) {
                        AlbumInfo albumInfo = new AlbumInfo();

                        String album = listCursor.getString(listCursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String artist = listCursor.getString(listCursor
                                .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        if ("<unknown>".equals(album)) {
                            album = getResources().getString(R.string.unknow_album);
                        }
                        if ("<unknown>".equals(artist)) {
                            artist = getResources().getString(R.string.unknow_artist);
                        }
                        albumInfo.id = listCursor.getLong(listCursor
                                .getColumnIndex(MediaStore.Audio.Media._ID));
                        albumInfo.coverUrl = getResources().getString(
                                R.string.track_summary_title, album,
                                artist);
                        albumInfo.artist = listCursor.getString(listCursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE));
                        if (!songsList.contains(albumInfo)) {
                            songsList.add(albumInfo);
                        }
                        // ind ends as the index of the playing track and is used to scroll the
                        // list to it; it stays 0 when the track is absent.
                        if (albumInfo.id == playingId) {
                            ind = songsList.size() - 1;
                        }
                    }

                    if (songsList != null && songsList.size() > 0) {
                        playListAdapter.setPlayingId(playbackService.getAudioId());
                        playListAdapter.setSongs(songsList);
                        playListAdapter.notifyDataSetChanged();
                        playListView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        playListWindow.showAtLocation(playListButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        playListView.setSelection(ind);
                    } else {
                        playListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        playListWindow.showAtLocation(playListButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "show current playlist exception");
                e.printStackTrace();
            } finally {
                if (listCursor != null) {
                    listCursor.close();
                }
            }
        }

    }

    /**
     * Enables the overflow items for the current track. A folder pattern found in the "filter_all"
     * preference disables album, artist and add-to-playlist. Album and artist also need a real
     * name, share needs a non-null getPath(), delete needs a path, and add needs
     * getAudioId() of 0 or more.
     */
    public void updateMenuState(Menu menu) {
        try {
            boolean disableBtn = false;
            String path = null;
            if (playbackService != null) {
                path = playbackService.getPath();
            }
            if (!TextUtils.isEmpty(path)) {
                String pathFilter = prefs.getString("filter_all", null);
                String filterPath = path.substring(0, path.lastIndexOf('/'));
                if (!TextUtils.isEmpty(filterPath)) {
                    String filterSimpleSuffixPath = "'" + filterPath + "/%'";
                    if (!TextUtils.isEmpty(pathFilter)) {
                        disableBtn = pathFilter.contains(filterSimpleSuffixPath);
                    }
                    Logger.debug(TAG, "current path:" + filterSimpleSuffixPath + " : " + disableBtn);
                }
            }

            MenuItem albumMenuItem = menu.findItem(R.id.menu_ablum_detail);
            if (albumMenuItem != null && playbackService != null) {
                String albumName = playbackService.getAlbumName();
                if (disableBtn || "<unknown>".equals(albumName) || TextUtils.isEmpty(albumName)) {
                    albumMenuItem.setEnabled(false);
                } else {
                    albumMenuItem.setEnabled(true);
                }
            }
            MenuItem artistMenuItem = menu.findItem(R.id.menu_artist_detail);
            if (artistMenuItem != null && playbackService != null) {
                String artistName = playbackService.getArtistName();
                if (disableBtn || "<unknown>".equals(artistName) || TextUtils.isEmpty(artistName)) {
                    artistMenuItem.setEnabled(false);
                } else {
                    artistMenuItem.setEnabled(true);
                }
            }

            MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (shareItem != null && playbackService != null) {
                if (playbackService.getPath() == null) {
                    shareItem.setEnabled(false);
                } else {
                    shareItem.setEnabled(true);
                }
            }
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            if (deleteItem != null && playbackService != null) {
                if (playbackService.getPath() == null) {
                    deleteItem.setEnabled(false);
                } else {
                    deleteItem.setEnabled(true);
                }
            }

            MenuItem addToPlaylistButton = menu.findItem(R.id.menu_add_to_playlist);
            if (addToPlaylistButton != null && playbackService != null) {
                if (playbackService.getAudioId() >= 0 && !disableBtn) {
                    addToPlaylistButton.setEnabled(true);
                } else {
                    addToPlaylistButton.setEnabled(false);
                }
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "onPrepareOptionsMenu fail");
            e.printStackTrace();
        }
    }

    /**
     * Takes the shared countdown back (another screen may have configured it meanwhile) and
     * resumes a saved one: remaining = saved length -
     * (now - saved start), all in elapsedRealtime ms. Example: a 900000 ms timer started at
     * 1000000, with now at 1300000, leaves 600000 ms, so it restarts for 10 minutes. Nothing
     * starts when either saved value is -1 or the remainder is not positive.
     */
    private void initSleepTimer() {
        // Configured with a total of 525600 minutes and 1 s ticks; setInterval then sets the
        // actual countdown length.
        sleepTimer = TickTimer.configure(525600L * minuteMs, tickInterval, sleepTimerListener);

        closeSystemTime = prefs.getLong("timeCloseSystemTime", -1L);
        closeCountdownTime = prefs.getLong("timeCloseCountDownTime", -1L);
        if (closeSystemTime != -1 && closeCountdownTime != -1) {
            long live = closeCountdownTime - (SystemClock.elapsedRealtime() - closeSystemTime);
            if (live > 0) {
                sleepTimer.setInterval(live);
                sleepTimer.start();
            }
        }
    }

    /**
     * Formats the remaining ms as minutes and zero-padded seconds. Example: 605000 ms is 605 s,
     * giving "10 : 05". The open overflow menu updates its title live, and onFinish clears the
     * label.
     */
    private TickTimer.TickListener sleepTimerListener = new TickTimer.TickListener() {

        @Override
        public void onTick(long remaining) {
            if ((remaining / tickInterval % 60) < 10) {
                timeLabel = "" + (remaining / tickInterval / 60) + " : 0"
                        + (remaining / tickInterval % 60);
            } else {
                timeLabel = "" + (remaining / tickInterval / 60) + " : "
                        + (remaining / tickInterval % 60);
            }

            if (menuOpen) {
                updateSleepTimerTitle(timeLabel);
            }
        }

        @Override
        public void onFinish() {
            timeLabel = null;
            if (menuOpen) {
                updateSleepTimerTitle(null);
            }
        }

    };

    /**
     * Appends the label in parentheses to the sleep-timer item, or nothing when the label is null.
     * For languages ending in "ar" or "ur" the two halves are swapped, so "10 : 05" becomes "05 :
     * 10". Any exception leaves the title unchanged.
     */
    private void updateSleepTimerTitle(String timerLabel) {
        PopupMenu timerMenu = moreMenu;
        try {
            if (timerMenu != null) {
                MenuItem item = moreMenu.getMenu().findItem(R.id.menu_set_close_time);
                String language = getResources().getConfiguration().locale.getLanguage();
                if ((language.endsWith("ar") || language.endsWith("ur")) && !TextUtils.isEmpty(timerLabel)
                        && timerLabel.contains(":")) {
                    String[] times = timerLabel.split(":");
                    timerLabel = times[1].trim() + " : " + times[0].trim();
                }
                item.setTitle(getResources().getString(R.string.menu_set_close_time)
                        + (timerLabel == null ? "" : "  (" + timerLabel + ")"));
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Attached to the outgoing card's animation. It disables the three transport buttons while the
     * card slides; on end it calls play() on the service, re-enables the buttons and resets the
     * outgoing card.
     */
    class SkipAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            if (playPauseButton != null) {
                playPauseButton.setEnabled(false);
            }
            if (prevButton != null) {
                prevButton.setEnabled(false);
            }
            if (nextButton != null) {
                nextButton.setEnabled(false);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            try {
                if (playbackService != null) {
                    playbackService.play();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (playPauseButton != null) {
                playPauseButton.setEnabled(true);
            }
            if (prevButton != null) {
                prevButton.setEnabled(true);
            }
            if (nextButton != null) {
                nextButton.setEnabled(true);
            }

            // After swapCardFragments ran for this flip, otherCardFragment is the card that slid out.
            otherCardFragment.reset();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Attached to the incoming card's animation. On start it resets the fragment whose container
     * id matches the flipper's displayed child, whichever of the two fields currently holds it.
     */
    class CardSwapAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            if (cardFlipper == null || cardFlipper.getCurrentView() == null) {
                return;
            }
            if (cardFlipper.getCurrentView().getId() == R.id.music_card_content) {
                if (cardFragment.getId() == R.id.music_card_content) {
                    cardFragment.reset();
                } else {
                    otherCardFragment.reset();
                }
            } else {
                if (cardFragment.getId() == R.id.music_card_content_2) {
                    cardFragment.reset();
                } else {
                    otherCardFragment.reset();
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * When the enter transition is done, no card animation is running and no exit is under way,
     * the card's exit animation plays first and exitWithAnimation follows when it ends. Otherwise,
     * a first-launch screen goes straight to exitWithAnimation and a recreated one finishes at
     * once. Once exiting is set, later presses do nothing.
     */
    @Override
    public void onBackPressed() {
        if (receiverReady && !cardFragment.isAnimating() && !exiting) {
            exiting = true;
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    exitWithAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };
            cardFragment.playExitAnimation(listener);
        } else if (!exiting) {
            if (firstLaunch) {
                exiting = true;
                exitWithAnimation();
            } else {
                finish();
            }
        }

    }

    /**
     * Resets the front card and labels to the idle state: default art, app name and hint, no
     * duration, zero time and bar, not favourite, actions disabled and lyrics cleared. Also closes
     * the queue popup.
     */
    private void showNoTrack() {

        if (playListWindow != null && playListWindow.isShowing()) {
            playListWindow.dismiss();
        }

        Bitmap nologoAlbum = MusicUtils.getDefaultArtwork();
        cardFragment.setAlbumArt(nologoAlbum);
        cardFragment.setTrackInfo(getResources().getString(R.string.app_name),
                getResources().getString(R.string.main_artist_enter));
        totTimeText.setText(getResources().getString(R.string.no_play_duraction));
        curTimeText.setText(MusicUtils.makeTimeString(getApplicationContext(), 0));
        cardFragment.setFavorite(false);
        cardFragment.setActionsEnabled(false);
        if (hasLyrics) {
            cardFragment.loadLyrics((String) null);
            hasLyrics = false;
        }
        seekBar.setProgress(0);
    }

    /**
     * Shares using the current audio id from getAudioId().
     */
    private void shareTrack() {
        try {
            if (playbackService != null) {
                MusicUtils.shareSong(this, playbackService.getAudioId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a path, a positive playingId and an existing file before asking for confirmation.
     * The confirm callback checks the file again and deletes by the id captured when the dialog
     * opened. It toasts success when deleteTracks reports more than zero rows.
     */
    private void deleteTrack() {
        try {
            if (playbackService != null) {
                final String path = playbackService.getPath();
                final long musicId = playingId;
                if (path == null || musicId <= 0) {
                    Logger.error(TAG, "deleteMusic error:" + (path == null)
                            + " : " + musicId);
                    return;
                }
                final File file = new File(path);
                if (!file.exists()) {
                    Logger.error(TAG, "deleteMusic error file no exist");
                    return;
                }
                DialogButtons
                        .show(this,
                                null,
                                getResources().getString(
                                R.string.delete_menu_dialog_str),
                                getResources().getString(R.string.dialog_left_text),
                                getResources().getString(R.string.dialog_right_text),
                                null, new OverseaDialogBtnContainer.OnButtonClickListener() {

                                    @Override
                                    public void onClick() {
                                        if (file.exists() && file.isFile()) {
                                            try {
                                                int res = MusicUtils.deleteTracks(AppContext.getInstance()
                                                        .getContext(), new long[]{musicId});
                                                AppContext.getInstance().showToast(
                                                        getResources().getString(res > 0 ?
                                                                R.string.delete_success :
                                                                R.string.delete_fail));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                }).setButtonMode(DialogInterface.BUTTON_POSITIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail screen in album mode (type 2, title = album name) with request code 2.
     * inSubActivity stays true until that result arrives, so track changes meanwhile update
     * without animation.
     */
    private void openAlbumDetail() {
        try {
            if (playbackService != null) {
                String albumName = playbackService.getAlbumName();
                if (TextUtils.isEmpty(albumName)) {
                    return;
                }
                Intent albumIntent = new Intent();
                albumIntent.setClass(MediaPlaybackActivityFunPlayer.this, SongerAndFolderInfoActivityFunPlayer.class);
                Bundle albumBundle = new Bundle();
                albumBundle.putLong("type", 2L);
                albumBundle.putString("title", albumName);
                albumIntent.putExtras(albumBundle);
                startActivityForResult(albumIntent, 2);
                inSubActivity = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Artist mode: type 0 with the artist id and name, request code 3; an id of 0 or below opens
     * nothing.
     */
    private void openArtistDetail() {
        try {
            if (playbackService != null) {
                long artistId = playbackService.getArtistId();
                String title = playbackService.getArtistName();
                if (artistId <= 0) {
                    return;
                }
                Intent artistIntent = new Intent();
                artistIntent.setClass(MediaPlaybackActivityFunPlayer.this, SongerAndFolderInfoActivityFunPlayer.class);
                Bundle artistBundle = new Bundle();
                artistBundle.putLong("type", 0L);
                artistBundle.putLong("id", artistId);
                artistBundle.putString("title", title);

                artistIntent.putExtras(artistBundle);
                startActivityForResult(artistIntent, 3);
                inSubActivity = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 2 and 3 clear inSubActivity and queue a favourite re-check on the art thread; code 4
     * refreshes the equalizer label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                inSubActivity = false;
                break;
            case 3:
                inSubActivity = false;
                break;
            case 4:
                if (eqCurrentText != null) {
                    EqualizerPreset preset = AppContext.getInstance().getCurrentPreset();
                    eqCurrentText.setText(preset.type != 0 ? getString(preset.type) : preset.name);
                }
                break;
            default:
                break;
        }

        if (requestCode == 2 || requestCode == 3) {
            inSubActivity = false;
            if (albumArtHandler != null && !albumArtHandler.hasMessages(MSG_FAVORITE)) {
                albumArtHandler.sendEmptyMessage(MSG_FAVORITE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns service broadcasts into uiHandler messages, dropping every broadcast until
     * receiverReady is true. On a recreated screen, which has no enter transition, the first
     * broadcast only sets receiverReady, so handling starts with the next one. The meta action
     * also carries cmdType in "cmd_type", defaulting to 3.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Logger.debug(TAG, "status listener: " + (action == null ? null : action) + " : " + receiverReady);

            if (action != null && receiverReady) {

                if (action.equals("funny.song.equalizer.music.player.metachanged")) {
                    cmdType = intent.getIntExtra("cmd_type", 3);
                    uiHandler.sendEmptyMessage(MSG_META_CHANGED);
                } else if (action.equals("funny.song.equalizer.music.player.queuechanged")) {
                    uiHandler.sendEmptyMessage(MSG_QUEUE_CHANGED);
                } else if (action.equals("funny.song.equalizer.music.player.playstatechanged")) {
                    uiHandler.sendEmptyMessage(MSG_STATE_CHANGED);
                }
            } else if (!receiverReady && !firstLaunch) {
                receiverReady = true;
            }
        }
    };

    /**
     * Builds the chooser from the playlist table. Slot 0 is "new playlist" and slot 1 is the
     * favourites list with id 1. The cursor's first row is never read; rows 1 to n-1 fill slots 2
     * to n, so 3 rows give arrays of 4. The track is captured in addTargetId now, so a track
     * change while the dialog is open still adds the original one.
     */
    private void showAddToPlaylist() {

        Cursor cursor = null;
        ContentResolver resolver = getApplicationContext().getContentResolver();
        playlistNames = null;
        playlistIds = null;
        try {
            cursor = resolver.query(MediaQuery.playlistsUri,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                playlistNames = new String[cursor.getCount() + 1];
                playlistIds = new long[cursor.getCount() + 1];
                // Add new playlist
                playlistNames[0] = getResources().getString(R.string.add_new_song_list);
                playlistIds[0] = 0;
                // Favorite playlist
                playlistNames[1] = getResources()
                        .getString(R.string.favorite_music_playlist);
                playlistIds[1] = 1;

                cursor.moveToFirst();

                while (cursor.moveToNext()) {
                    playlistNames[cursor.getPosition() + 1] = cursor
                            .getString(cursor
                            .getColumnIndex("title"));

                    playlistIds[cursor.getPosition() + 1] = cursor
                            .getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Playlists._ID));

                }
            } else {
                playlistNames = new String[1];
                playlistIds = new long[1];
                playlistNames[0] = getResources().getString(R.string.add_new_song_list);
                playlistIds[0] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        addTargetId = playingId;
        ArrayList<DialogItem> items = new ArrayList<>();
        for (int i = 0; i < playlistIds.length; i++) {
            if (i == 0) {
                items.add(new DialogItem(R.drawable.def_album_new,
                        getResources().getString(R.string.add_new_song_list), null, false));
            } else if (i == 1) {
                items.add(new DialogItem(R.drawable.def_album_heart,
                        getResources().getString(R.string.favorite_music_playlist),
                        null, false));
            } else {
                items.add(new DialogItem(R.drawable.def_album_songlist, playlistNames[i], null, false));
            }
        }
        addToPlaylistDialog = ChooserDialogs.show(this, items, -1,
                getResources().getString(R.string.menu_add_to_playlist), new BaseDialog.OnItemChosenListener<DialogItem>() {

                    @Override
                    public void onItemSelected(int index, DialogItem chooseItemStr) {
                        Logger.debug("test", "Click index = " + index + ", chooseItemStr = " + chooseItemStr);
                        // Index 0 opens the name dialog, which is refused with a toast once there
                        // are 26 or more entries. Any other index adds addTargetId to that
                        // playlist. Adding to id 1 while the same track still plays also marks the
                        // card as favourite.
                        if (index != 0) {
                            if (addTargetId > 0) {
                                MusicUtils.addToPlaylist(MediaPlaybackActivityFunPlayer.this, playlistIds[index],
                                        addTargetId);
                                if (playlistIds[index] == 1L
                                        && addTargetId == playingId) {
                                    cardFragment.setFavorite(true);
                                    favorite = true;
                                }
                                AppContext
                                        .getInstance()
                                        .showToast(
                                                getResources()
                                                        .getString(
                                                                R.string.toast_insert_play_list_success,
                                                        playlistNames[index]));
                            }
                        } else {
                            addToPlaylistDialog.dismiss();
                            if (playlistIds.length >= 26) {
                                AppContext.getInstance().showToast(getResources()
                                        .getString(R.string.toast_over_play_num));
                            } else {
                                showNewPlaylistDialog();
                            }
                        }
                    }

                });
    }

    /**
     * On confirm it reads the trimmed name, and blank input does nothing. The name goes through
     * makePlaylistName, the playlist is created, and addTargetId is added using the id from the
     * last segment of the returned uri. A null uri shows the failure toast.
     */
    private void showNewPlaylistDialog() {
        newPlaylistDialog = InputDialogs
                .show(this,
                        null,
                        getResources().getString(R.string.add_song_list_hint),
                        getResources().getString(R.string.add_new_song_list),
                        getResources().getString(android.R.string.cancel),
                        getResources().getString(android.R.string.ok),
                        null, new OverseaDialogBtnContainer.OnButtonClickListener() {

                            @Override
                            public void onClick() {

                                String message = newPlaylistDialog.getEditText().getText().toString();

                                if (TextUtils.isEmpty(message) || TextUtils.isEmpty(message.trim())) {
                                    return;
                                }
                                message = message.trim();

                                String newplaylist = MusicUtils.uniquePlaylistName(MediaPlaybackActivityFunPlayer.this,
                                        message);

                                Uri uri = MusicUtils.createPlaylist(MediaPlaybackActivityFunPlayer.this,
                                        newplaylist);

                                if (uri != null) {
                                    long id = Long.valueOf(uri.getLastPathSegment());
                                    MusicUtils.addToPlaylist(MediaPlaybackActivityFunPlayer.this, id,
                                            addTargetId);

                                    AppContext
                                            .getInstance()
                                            .showToast(
                                                    getResources()
                                                            .getString(
                                                                    R.string.toast_insert_play_list_success,
                                                            newplaylist));
                                } else {
                                    AppContext
                                            .getInstance()
                                            .showToast(
                                                    getResources()
                                                            .getString(
                                                                    R.string.toast_insert_play_list_fail));
                                }
                            }

                        });
        // Input length is capped by MaxLengthFilter at Constants.sizeLimit.
        newPlaylistDialog.getEditText().setFilters(new InputFilter[]{new MaxLengthFilter(this, Constants.sizeLimit)});
    }


    /**
     * Builds the overflow menu once and reuses it. Each opening recomputes item states and the
     * sleep-timer title, and menuOpen stays true until dismissal so timer ticks keep the title
     * current. Each action dismisses the menu before it starts.
     */
    private void showMoreMenu(View anchor) {
        if (moreMenu == null) {
            moreMenu = new PopupMenu(this, anchor);
            moreMenu.getMenuInflater().inflate(R.menu.music_more_menu, moreMenu.getMenu());
            moreMenu.setGravity(Gravity.END);
            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_add_to_playlist:
                            moreMenu.dismiss();
                            showAddToPlaylist();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "1");
                            break;
                        case R.id.menu_set_close_time:
                            moreMenu.dismiss();
                            showSleepTimerDialog();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "2");
                            break;
                        case R.id.menu_share:
                            moreMenu.dismiss();
                            shareTrack();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "3");
                            break;
                        case R.id.menu_delete:
                            moreMenu.dismiss();
                            deleteTrack();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "6");
                            break;
                        case R.id.menu_artist_detail:
                            moreMenu.dismiss();
                            openArtistDetail();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "4");
                            break;
                        case R.id.menu_ablum_detail:
                            moreMenu.dismiss();
                            openAlbumDetail();
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "5");
                            break;
                        case R.id.menu_set_ringtone:
                            moreMenu.dismiss();
                            try {
                                MusicUtils.setRingtone(MediaPlaybackActivityFunPlayer.this, playbackService.getAudioId());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            MusicAnalytics.logEventWithParam("MU_017", "player-more", "0");
                            break;
                    }
                    return true;
                }
            });

            moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    menuOpen = false;
                }
            });

        }
        updateMenuState(moreMenu.getMenu());
        updateSleepTimerTitle(timeLabel);
        menuOpen = true;
        moreMenu.show();
    }

    /**
     * Stops or creates the timer, cancels the scheduled close job, then applies option which from
     * closeTimeOptions. Option 0 (-1) turns the countdown off and clears the saved start and
     * length. Any other option schedules the close job, restarts the countdown and saves start and
     * length so initSleepTimer can resume it; e.g. which 2 gives 30 * 60000 = 1800000 ms.
     */
    private void showSleepTimerDialog() {
        SingleChoiceDialogs
                .show(this,
                        getResources().getTextArray(R.array.time_close_array),
                        getString(R.string.time_close_title), prefs.getInt("timeCloseIndex", 0),
                        new BaseDialog.OnItemChosenListener<String>() {
                            @Override
                            public void onItemSelected(int which, String chooseItemStr) {
                                SharedPreferences.Editor editor = prefs.edit();
                                if (sleepTimer != null) {
                                    sleepTimer.stop();
                                } else {
                                    sleepTimer = TickTimer.configure(525600L * minuteMs,
                                            tickInterval, sleepTimerListener);
                                }
                                AppContext.getInstance().cancelJob(JobSchedulerService.TIME_CLOSE_JOB_ID);
                                long spendTime = closeTimeOptions[which];
                                editor.putInt("timeCloseIndex", which);
                                if (spendTime == -1) {
                                    sleepTimerListener.onFinish();
                                    editor.putLong("timeCloseSystemTime", -1);
                                    editor.putLong("timeCloseCountDownTime", -1);
                                } else {
                                    AppContext.getInstance().scheduleJob(JobSchedulerService.TIME_CLOSE_JOB_ID,
                                            spendTime);
                                    sleepTimer.setInterval(spendTime);
                                    sleepTimer.start();
                                    editor.putLong("timeCloseSystemTime",
                                            SystemClock.elapsedRealtime());
                                    editor.putLong("timeCloseCountDownTime", spendTime);
                                }
                                editor.apply();
                                MusicAnalytics.logEventWithParam(
                                        "MU_031", "time-off",
                                        MusicUtils.getCloseTimeLabel());
                            }
                        });
    }

    /**
     * Converts bar progress back to a position on the 0..1000 scale: progress 500 of a 240000 ms
     * track seeks to 120000 ms. User changes outside a drag are applied at once, and a drag seeks
     * once on release. seekPosition holds the target for that single refresh, so the labels show
     * it, then returns to -1.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (!fromUser || playbackService == null || trackingTouch) {
                return;
            }
            seekPosition = duration * progress / 1000;
            try {
                playbackService.seek(seekPosition);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            refreshProgress(false);
            seekPosition = -1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            trackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            if (playbackService != null) {
                try {
                    seekPosition = seekBar.getProgress() * duration / 1000;
                    playbackService.seek(seekPosition);
                    refreshProgress(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            seekPosition = -1;
            trackingTouch = false;
        }
    };

    /**
     * Index 0 (-1) means off; the others are 15, 30, 45 and 60 minutes in ms. They are correct
     * only because minuteMs is initialized earlier in declaration order.
     */
    private long[] closeTimeOptions = new long[]{
            -1, 15 * minuteMs, 30 * minuteMs,
            45 * minuteMs, 60 * minuteMs};

    /**
     * Opens the equalizer screen only when MusicUtils reports support, with a scene transition
     * that maps eqCurrentText under two shared names. A listener registered with
     * ListenerProxyUtils is passed under the "name" extra, letting that screen set this label's
     * text.
     */
    private View.OnClickListener eqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MusicUtils.isEqualizerSupported() && eqCurrentText != null) {
                Intent intent = new Intent(MediaPlaybackActivityFunPlayer.this, EqualizerDialogActivityFunPlayer.class);
                Pair<View, String> gridPair = new Pair<View, String>(eqCurrentText,
                        getString(R.string.eq_transition_gridview));
                Pair<View, String> textPair = new Pair<View, String>(eqCurrentText,
                        getString(R.string.eq_transition_textview));

                eqTitleListener = new ListenerProxyUtils.Listener() {
                    @Override
                    public void action(String s) {
                        if (eqCurrentText != null) {
                            eqCurrentText.setText(s);
                        }
                    }
                };
                intent.putExtra("name", ListenerProxyUtils.register(eqTitleListener));

                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                        MediaPlaybackActivityFunPlayer.this, gridPair, textPair);
                startActivity(intent, options.toBundle());

                MusicAnalytics.logEventWithContext(
                        MediaPlaybackActivityFunPlayer.this, "MU_018");
            }
        }

    };

}
