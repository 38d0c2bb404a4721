/*
 * Home screen of the player: it gets storage permission, then shows shortcut cards, a grid of user
 * playlists and the counts on each card, and keeps them current. Queries run off the UI thread:
 * sendDbMessage posts numbered requests to a HandlerThread handler, which runs each query there or
 * hands it to the app executor, writes the result into a count field and posts the same number to
 * uiHandler to update the view. The ContentObserver, two broadcast receivers and onResume all feed
 * that path. On first window focus the bottom MusicPlayPanel is inflated and the playback service
 * is bound; once it connects, the launch intent goes to the db thread so an opened audio file can
 * be played.
 */
package funny.song.equalizer.music.player.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmezo.viewsdk.dialog.InputDialogs;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.PlaylistGridAdapter;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.AlbumInfo;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.GridImageLoader;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MaxLengthFilter;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicPanelClickListener;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.MusicPlayPanel;
import funny.song.equalizer.music.player.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivityFunPlayer extends FunPlayerBaseActivity
        implements ServiceConnection, View.OnClickListener, AdapterView.OnItemClickListener, MusicPanelClickListener {

    /**
     * Static, so the value outlives a single instance. After setupMainContent returns it is true
     * only if the receivers were registered, and onDestroy relies on that to decide whether to
     * unregister them.
     */
    private static boolean hasStoragePermission = false;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static int storagePermissionRequest = 1;
    private static int otherPermissionRequest = 2;
    /**
     * Background thread and its handler, which run count and playlist requests one at a time. Both
     * are created lazily in refreshLibrary, so until then sendDbMessage drops every request.
     */
    private HandlerThread dbThread;
    private Handler dbHandler;
    private GridView playlistGrid;
    private PlaylistGridAdapter playlistGridAdapter;
    private TextView artistEnterView, trackEnterView, folderEnterView;
    private View myFavoriteCard, newPlaylistButton, playHistoryCard, recentAddCard;
    /**
     * Badge texts filled by uiHandler from the count fields below, after a background query has
     * stored a new value.
     */
    private TextView myFavoriteNumView, recentAddNumView, recentAddTotalView, playHistoryNumView;
    private ImageView settingsButton;

    // Views hidden while a shared element transition runs
    private View transitionView;
    /**
     * Set by onBottomClick and onImageClick to the parent of the tapped panel view. The transition
     * listener shows it again and drops the reference when the transition ends or is cancelled.
     */
    private View bottomParentView;

    /**
     * Written by executor or db-thread code and read on the UI thread when uiHandler handles the
     * matching message.
     */
    private int favoriteCount = 0;
    private int recentAddCount = 0;
    private int recentAddTotalCount = 0;
    private int playHistoryCount = 0;
    /**
     * Mirrors the grid adapter's item count after each playlist load; onClick refuses to create a
     * new playlist once it reaches 24.
     */
    private int playlistCount = 0;

    /**
     * Binder proxy set on the first onServiceConnected and cleared on disconnect or destroy. Every
     * panel update checks it for null first.
     */
    private IMediaPlaybackService playbackService;
    /**
     * Token from bindToService; when non-null, onDestroy must unbind with it.
     */
    private MusicUtils.MediaUtilsHandle serviceToken;

    /**
     * Lazily fetched shared loader, used to redraw a single playlist cover and to clear the image
     * cache in onDestroy.
     */
    GridImageLoader albumLoader;

    /**
     * Inflated from the stub only on the first window focus, so it is null before that. onResume
     * dereferences it only once needsInitialFocus is false.
     */
    private MusicPlayPanel playPanel;
    private ViewStub bottomPanelStub;

    /**
     * Rebuilt on every loadPlaylists run and handed to the grid adapter. Duplicates are skipped
     * through AlbumInfo's contains check.
     */
    private List<MediaEntry> deletablePlaylists;

    /**
     * Static pause flag, read by playbackReceiver to decide whether a track-change update is
     * delayed.
     */
    public static boolean paused = false;
    private final int defaultMode = 2;

    /**
     * Read once in onCreate. When true, setupMainContent shows a toast and finishes the activity
     * instead of building the screen.
     */
    private boolean dataSizeFull = false;
    /**
     * Kept in a field so the positive-click listener can read the typed name from its edit text.
     */
    private InputDialogs newPlaylistDialog;

    /**
     * Guards launchActivity against opening a second screen before onResume clears it, for example
     * after a quick double tap.
     */
    private boolean launching = false;

    // Applies on the UI thread the results computed on the db thread
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message numbers follow the db handler's numbering: 1 redraws the grid, 2 the
            // recent-added badges, 3 favorites, 6 history, 4 reloads the panel's track and button,
            // 5 only the button, 9 shows the unsupported-file toast and 10 re-queries after a
            // storage change.
            switch (msg.what) {
                case 1:
                    if (playlistGridAdapter != null) {
                        playlistGridAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (recentAddNumView != null) {
                        // The badge for newly added songs is hidden at zero. For example, a count
                        // of 0 makes it GONE, while 12 shows the formatted text.
                        if (recentAddCount > 0) {
                            recentAddNumView.setText(getResources().getString(
                                    R.string.main_list_recent_num, recentAddCount));
                            recentAddNumView.setVisibility(View.VISIBLE);
                        } else {
                            recentAddNumView.setVisibility(View.GONE);
                        }
                    }
                    if (recentAddTotalView != null) {
                        recentAddTotalView.setText(getResources().getString(R.string.main_list_num, recentAddTotalCount));
                    }
                    break;
                case 3:
                    if (myFavoriteNumView != null) {
                        myFavoriteNumView.setText(getResources().getString(R.string.main_list_num, favoriteCount));
                    }
                    break;
                case 4:
                    // Both panel cases wait until the service is bound and the panel is inflated.
                    // If either is missing, the update is simply skipped.
                    if (playbackService != null && playPanel != null) {
                        playPanel.loadCurrentTrack(playbackService);
                        playPanel.setPauseBtnImg(playbackService);
                    }
                    break;
                case 5:
                    if (playbackService != null && playPanel != null) {
                        playPanel.setPauseBtnImg(playbackService);
                    }
                    break;
                case 6:
                    if (playHistoryNumView != null) {
                        playHistoryNumView.setText(getResources().getString(R.string.main_list_num,
                                playHistoryCount));
                    }
                    break;
                case 9:
                    AppContext.getInstance().showToast(getResources().getString(R.string.toast_main_no_support_data));
                    break;
                case 10:
                    // Case 10 comes from mediaMountReceiver after its 500 ms debounce. It reloads
                    // the playlists, the recent-added counts and the history count on the db
                    // thread, and sendDbMessage drops any of these already queued.
                    sendDbMessage(7);
                    sendDbMessage(2);
                    sendDbMessage(6);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Built on uiHandler, so onChange runs on the main thread; its only work is to pick which db
     * requests the changed URI needs.
     */
    private ContentObserver mediaObserver = new ContentObserver(uiHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A value of -1 means no specific playlist was named. sendDbMessageWithId drops
            // negative ids, so a map change whose last segment is not numeric triggers no refresh.
            long playlistId = -1L;
            // An exact match on the playlists table posts 7 with no id, which reloads the whole
            // grid.
            if (uri.compareTo(MediaQuery.playlistsUri) == 0) {
                sendDbMessage(7);
            } else if (uri.toString().startsWith(MediaQuery.playlistMapUri.toString())) {
                try {
                    String lastPathSegment = uri.getLastPathSegment();
                    Logger.debug("MainActivityFunPlayer", "playlist map get uri change: " + uri + " : -1 : "
                            + TextUtils.isDigitsOnly(lastPathSegment));
                    // The segment is checked for digits before parsing. A digit string too long
                    // for a long still throws NumberFormatException, which is caught below and
                    // leaves the id at -1.
                    if (!TextUtils.isEmpty(lastPathSegment) && TextUtils.isDigitsOnly(lastPathSegment)) {
                        playlistId = Long.valueOf(uri.getLastPathSegment());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                sendDbMessageWithId(7, playlistId);
            } else if (uri.compareTo(MediaQuery.ignoreDirUri) == 0) {
                // A change to the ignored folders alters which songs count, so all three counts
                // are queried again.
                sendDbMessage(2);
                sendDbMessage(7);
                sendDbMessage(6);
            } else if (uri.compareTo(MediaQuery.recentPlayUri) == 0) {
                sendDbMessage(6);
            }
            super.onChange(selfChange, uri);
        }
    };

    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("funny.song.equalizer.music.player.metachanged".equals(action)) {
                    // Only the newest track-change update survives: a pending 4 is removed first.
                    // While the screen is visible the update waits 500 ms, and while it is paused
                    // the update runs at once.
                    if (uiHandler.hasMessages(4)) {
                        uiHandler.removeMessages(4);
                    }
                    if (!paused) {
                        uiHandler.sendEmptyMessageDelayed(4, 500L);
                    } else {
                        uiHandler.sendEmptyMessage(4);
                    }
                }
                if ("funny.song.equalizer.music.player.playstatechanged".equals(action)) {
                    // A play-state change only needs the pause/play icon, not the track info.
                    uiHandler.sendEmptyMessage(5);
                }
            }
        }
    };

    private BroadcastReceiver mediaMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("MainActivityFunPlayer", "on UmountReceiver: " + action);
            // The filter's "file" scheme means these broadcasts carry a data URI. A non-empty path
            // is still required before anything is refreshed.
            if ((Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
                    && !TextUtils.isEmpty(intent.getData().getPath())) {
                // Repeated mount or scan broadcasts within 500 ms collapse into a single case-10
                // refresh.
                if (uiHandler.hasMessages(10)) {
                    uiHandler.removeMessages(10);
                }
                uiHandler.sendEmptyMessageDelayed(10, 500L);
            }
        }
    };

    // Dims a card slightly while it is pressed
    private View.OnTouchListener touchAlphaListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.9F);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
                view.setAlpha(1.0F);
            }
            // Returning false leaves the event unconsumed, so the card's click listener still
            // fires after the alpha change.
            return false;
        }
    };

    /**
     * Stays true until the first focus gain inflates the panel and binds the service; onResume
     * uses it to know whether playPanel exists.
     */
    boolean needsInitialFocus = true;

    /**
     * Attached to the shared element enter transition, which is also set as the reenter
     * transition, in setupTransitions, and removed in onDestroy. It hides the source views while a
     * transition runs and restores them afterwards.
     */
    private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {
            if (transitionView != null) {
                transitionView.setVisibility(View.INVISIBLE);
            }
            if (bottomParentView != null) {
                bottomParentView.setVisibility(View.INVISIBLE);
            }
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.INVISIBLE);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            if (transitionView != null) {
                transitionView.setVisibility(View.VISIBLE);
            }
            // The reference is cleared so that a later transition cannot show an outdated view
            // again; the next launch sets a fresh one.
            transitionView = null;
            if (bottomParentView != null) {
                bottomParentView.setVisibility(View.VISIBLE);
            }
            bottomParentView = null;
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.VISIBLE);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            if (transitionView != null) {
                transitionView.setVisibility(View.VISIBLE);
            }
            transitionView = null;
            if (bottomParentView != null) {
                bottomParentView.setVisibility(View.VISIBLE);
            }
            bottomParentView = null;
            if (playPanel != null) {
                playPanel.setVisibilityBottomShadow(View.VISIBLE);
            }
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // dataSizeFull must be read before setupMainContent runs, because that method checks it.
        // The content view must also exist before setupTransitions uses the window.
        super.onCreate(savedInstanceState);
        dataSizeFull = MusicUtils.isDataSizeFull();
        Logger.debug("MainActivityFunPlayer", "oncrtea isDataSizeFull: "+dataSizeFull);
        setLightStatusBar(false);
        setContentView(R.layout.main_activity);
        setupTransitions();

        // On Android M and newer without write access, the screen is built only later, in
        // onRequestPermissionsResult after the user grants it. On older versions it is built
        // immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            hasStoragePermission = false;
        } else {
            hasStoragePermission = true;
            setupMainContent();
        }

        // The card icons are set whatever the permission result, since these views come from the
        // layout itself.
        setViewShadow(R.id.my_favorite_icon, R.drawable.album_img_red);
        setViewShadow(R.id.history_icon, R.drawable.album_img_green);
        setViewShadow(R.id.recent_add_icon, R.drawable.album_img_blue);

        // Deferred start-up work runs 5 s later through uiHandler. The removeCallbacksAndMessages
        // call in onDestroy stops it from running after the activity is destroyed.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicUtils.runDelayedInit();
            }
        }, 5000);
    }

    /**
     * Changes only the light-status-bar bit and keeps the other visibility flags; below Android M
     * it does nothing. Passing false, as onCreate does, clears the bit so the status bar icons are
     * drawn light.
     */
    protected void setLightStatusBar(boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            if (decor != null) {
                int flags = decor.getSystemUiVisibility();
                if (light) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decor.setSystemUiVisibility(flags);
            }
        }
    }

    @Override
    protected void onResume() {
        // After the first focus the panel exists, and it is shown again here if something hid it
        // while another screen was on top.
        if (!needsInitialFocus) {
            if (!playPanel.isShown()) {
                playPanel.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
        paused = false;
        // Clearing launching lets launchActivity open a screen again once the user is back on this
        // one.
        launching = false;
        // Counts are refreshed on every return only after setup has run, because before that
        // neither the handler nor the views exist.
        if (hasStoragePermission) {
            refreshCounts();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == otherPermissionRequest) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        } else if (requestCode == storagePermissionRequest) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant, the same setup that onCreate skipped runs now. On a denial the
                // activity finishes, since the screen cannot work without storage access.
                hasStoragePermission = true;
                setupMainContent();
                Logger.debug("MainActivityFunPlayer", "request write permission success");
            } else {
                finish();
                Logger.debug("MainActivityFunPlayer", "request write permission fail");
            }
        }
    }

    private void setupMainContent() {
        // When storage is full, the screen is closed with a toast before anything is registered.
        // The flag is set back to false so onDestroy does not unregister receivers that were never
        // added.
        if(dataSizeFull){
            hasStoragePermission = false;
            AppContext.getInstance().showToast(getResources().getString(R.string.toast_main_no_available_data_size));
            finish();
            return;
        }
        // Counts are reset before the db thread starts, so badges never show values left from an
        // earlier run.
        favoriteCount = 0;
        recentAddCount = 0;
        recentAddTotalCount = 0;

        // Starts the db thread and queues the first full load of playlists, recent-added and
        // history, which fills the adapter.
        playlistGridAdapter = new PlaylistGridAdapter(this);
        refreshLibrary();
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        artistEnterView = (TextView) findViewById(R.id.main_artist_enter);
        trackEnterView = (TextView) findViewById(R.id.main_track_enter);
        folderEnterView = (TextView) findViewById(R.id.main_folder_enter);
        myFavoriteCard = findViewById(R.id.main_my_favorite_card);
        newPlaylistButton = findViewById(R.id.new_play_list);
        playHistoryCard = findViewById(R.id.main_play_history_card);
        recentAddCard = findViewById(R.id.main_recent_add_card);
        myFavoriteNumView = (TextView) findViewById(R.id.my_favorite_num);
        recentAddNumView = (TextView) findViewById(R.id.recent_add_num);
        recentAddTotalView = (TextView) findViewById(R.id.recent_add_num_total);
        playHistoryNumView = (TextView) findViewById(R.id.play_history_num);
        playlistGrid = (GridView) findViewById(R.id.song_grid);
        settingsButton = (ImageView) findViewById(R.id.main_settings);

        playlistGrid.setAdapter(playlistGridAdapter);
        playlistGrid.setOnItemClickListener(this);

        artistEnterView.setOnClickListener(this);
        trackEnterView.setOnClickListener(this);
        folderEnterView.setOnClickListener(this);
        newPlaylistButton.setOnClickListener(this);
        playHistoryCard.setOnClickListener(this);
        myFavoriteCard.setOnClickListener(this);
        recentAddCard.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        View searchView = findViewById(R.id.search_edit);
        searchView.setOnClickListener(this);
        // The search field only opens the search screen on click. Requesting focus here keeps
        // focus on it.
        searchView.requestFocus();

        IntentFilter filter = new IntentFilter();
        filter.addAction("funny.song.equalizer.music.player.metachanged");
        filter.addAction("funny.song.equalizer.music.player.playstatechanged");
        // Both receivers are registered only here, and onDestroy unregisters them only when
        // hasStoragePermission is true.
        registerReceiver(playbackReceiver, filter);

        IntentFilter filterMedia = new IntentFilter();
        filterMedia.addAction(Intent.ACTION_MEDIA_EJECT);
        filterMedia.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media eject and scan broadcasts carry file data URIs; without the "file" scheme this
        // filter would match none of them.
        filterMedia.addDataScheme("file");
        registerReceiver(mediaMountReceiver, filterMedia);

        myFavoriteCard.setOnTouchListener(touchAlphaListener);
        playHistoryCard.setOnTouchListener(touchAlphaListener);
        recentAddCard.setOnTouchListener(touchAlphaListener);
        newPlaylistButton.setOnTouchListener(touchAlphaListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain. The panel is inflated hidden and is shown by
        // onServiceConnected, and the service is bound once.
        if (hasFocus && needsInitialFocus) {
            needsInitialFocus = false;
            if (playPanel == null) {
                bottomPanelStub = (ViewStub) findViewById(R.id.music_play_bottom_panel_viewstub);
                playPanel = (MusicPlayPanel) bottomPanelStub.inflate();
                playPanel.setBottomListener(this);
                playPanel.setVisibility(View.GONE);
            }
            if (serviceToken == null) {
                serviceToken = MusicUtils.bindToService(this, this);
            }

            ContentResolver resolver = getContentResolver();
            // notifyForDescendants is true, so changes to child URIs, such as a playlist map URI
            // with an id appended, also reach onChange.
            resolver.registerContentObserver(MediaQuery.playlistsUri, true, mediaObserver);
            resolver.registerContentObserver(MediaQuery.playlistMapUri, true, mediaObserver);
            resolver.registerContentObserver(MediaQuery.ignoreDirUri, true, mediaObserver);
            resolver.registerContentObserver(MediaQuery.recentPlayUri, true, mediaObserver);
        }
    }

    private void setupTransitions() {
        getWindow().setAllowReturnTransitionOverlap(true);
        getWindow().setAllowEnterTransitionOverlap(true);
        try {
            // The listener goes on the shared element enter transition, and that same transition
            // is reused as the reenter transition so views are hidden and restored on return too.
            // Any exception, such as from a null transition, is logged and ignored.
            Transition changeTransform = getWindow().getSharedElementEnterTransition().addListener(transitionListener);
            getWindow().setReenterTransition(changeTransform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("MainActivityFunPlayer", "onNewIntent: " + (playbackService != null) + " : " + (intent != null) );
        // A new intent is handed to the db thread only once the service is connected. If an intent
        // request is already queued, the newer one is dropped.
        if(playbackService != null && intent != null){
            if(dbHandler != null && !dbHandler.hasMessages(8)){
                Message msg = dbHandler.obtainMessage(8);
                msg.obj = intent;
                dbHandler.sendMessage(msg);
            }
        }
        super.onNewIntent(intent);
    }

    private void refreshCounts() {
        // The grid is reloaded only when it already holds items; an empty grid keeps the load
        // queued by refreshLibrary. The panel refresh is queued only if none is pending.
        sendDbMessage(3);
        sendDbMessage(2);
        sendDbMessage(6);
        if(playlistGridAdapter != null && playlistGridAdapter.getCount() > 0){
            sendDbMessage(7);
        }
        if(!uiHandler.hasMessages(4)){
            uiHandler.sendEmptyMessage(4);
        }
    }

    private void refreshLibrary() {
        // Thread and handler are created once and reused, so calling this again only queues
        // another full load.
        if (dbThread == null) {
            dbThread = new HandlerThread("music_db_thread");
            dbThread.start();
        }
        if (dbHandler == null) {
            dbHandler = new Handler(dbThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Case 1 loads the playlist grid, the recent-added counts and the history
                        // count. The first two run on the app executor, while the history count
                        // runs directly on this db thread.
                        case 1:
                            loadPlaylists();
                            countRecentAdd();
                            countPlayHistory();
                            break;
                        case 2:
                            countRecentAdd();
                            break;
                        case 3:
                            countFavorites();
                            break;
                        case 6:
                            countPlayHistory();
                            break;
                        case 7:
                            synchronized (this) {
                                // A non-null obj is the boxed playlist id set by
                                // sendDbMessageWithId, and only that cover is redrawn. Without it
                                // the whole grid reloads.
                                if (msg.obj != null) {
                                    long refreshId = (long) msg.obj;
                                    refreshGridItem(refreshId);
                                } else {
                                    loadPlaylists();
                                }
                                break;
                            }
                        case 8:
                            // msg.obj carries the intent from onNewIntent or onServiceConnected;
                            // handleIncomingIntent then plays the file it names.
                            if(msg.obj != null && msg.obj instanceof Intent){
                                Intent msgIntent = (Intent) msg.obj;
                                handleIncomingIntent(msgIntent);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        dbHandler.sendEmptyMessage(1);
    }

    private void sendDbMessage(int what) {
        // A request is dropped when the handler is not yet created or already destroyed, or when
        // the same number is still queued. For example, three quick calls with 2 produce one
        // recent-added query.
        if (dbHandler == null || dbHandler.hasMessages(what)) {
            return;
        }
        dbHandler.sendEmptyMessage(what);
    }

    private void sendDbMessageWithId(int what, long playlistId) {
        // Any pending 7 blocks this one, whether it carries an id or not, so a second playlist
        // change queued meanwhile is dropped.
        if (dbHandler == null || dbHandler.hasMessages(what) || playlistId < 0) {
            return;
        }
        // Playlist 1 is the one countFavorites reads, so a change to its members recounts
        // favorites instead of redrawing a grid cover.
        if (playlistId == 1) {
            sendDbMessage(3);
        } else {
            Message msg = dbHandler.obtainMessage();
            msg.what = what;
            msg.obj = playlistId;
            dbHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        if (dbThread != null) {
            // quitSafely lets messages that are already due finish and then stops the looper, so
            // no new db work starts afterwards.
            dbThread.quitSafely();
        }
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
            playbackService = null;
        }
        // The observer and receivers are unregistered only when setupMainContent registered them.
        if (hasStoragePermission) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
            unregisterReceiver(playbackReceiver);
            unregisterReceiver(mediaMountReceiver);
        }
        // If no cover has been redrawn yet, the loader is fetched just to clear its cache, and
        // only when the grid had items.
        if (albumLoader == null) {
            if(playlistGridAdapter != null && playlistGridAdapter.getCount() > 0){
                albumLoader = GridImageLoader.getInstance();
                albumLoader.clearCache();
            }
        } else {
            albumLoader.clearCache();
        }
        if (playPanel != null) {
            playPanel.release();
        }
        super.onDestroy();
        // Handlers are nulled after clearing their queues. The executor tasks in countFavorites
        // and countRecentAdd check uiHandler for null before posting, so late results are dropped.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (dbHandler != null) {
            dbHandler.removeCallbacksAndMessages(null);
            dbHandler = null;
        }

        try {
            getWindow().getSharedElementEnterTransition().removeListener(transitionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        transitionListener = null;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_play_list:
                // The 24-playlist limit uses playlistCount, which reflects the grid as of the last
                // completed loadPlaylists.
                if(playlistCount < 24){
                    showNewPlaylistDialog();
                }else{
                    AppContext.getInstance().showToast(getResources().getString(R.string.toast_over_play_num));
                }
                break;
            case R.id.main_artist_enter:
            case R.id.main_track_enter:
            case R.id.main_folder_enter:
                // The three list shortcuts share one target activity; the "type" extra tells it
                // which list to show: 0 for artist, 1 for tracks, 3 for folders.
                int type;
                if (v.getId() == R.id.main_artist_enter) {
                    type = 0;
                } else if (v.getId() == R.id.main_track_enter) {
                    type = 1;
                } else {
                    type = 3;
                }
                Intent musicIntent = new Intent(this, MusicCommonActivityFunPlayer.class);
                musicIntent.putExtra("type", type);
                startActivity(musicIntent);
                if (v.getId() == R.id.main_folder_enter) {
                    MusicAnalytics.logEventWithContext(this, "MU_004");
                } else if (v.getId() == R.id.main_artist_enter) {
                    MusicAnalytics.logEventWithContext(this, "MU_035");
                } else if (v.getId() == R.id.main_track_enter) {
                    MusicAnalytics.logEventWithContext(this, "MU_034");
                }
                break;
            case R.id.main_my_favorite_card:
                // The cards pass -1 as the image resource, which openSongListWithName ignores for
                // these request numbers. The list id and request number go into the bundle as they
                // stand.
                openSongList(-1, 1, 1, myFavoriteCard.findViewById(R.id.my_favorite_icon));
                MusicAnalytics.logEventWithContext(this, "MU_036");
                break;
            case R.id.main_play_history_card:
                openSongList(-1, -2L, 3, playHistoryCard.findViewById(R.id.history_icon));
                MusicAnalytics.logEventWithContext(this, "MU_038");
                break;
            case R.id.main_recent_add_card:
                openSongList(-1, -6L, 2, recentAddCard.findViewById(R.id.recent_add_icon));
                MusicAnalytics.logEventWithContext(this, "MU_037");
                break;
            case R.id.main_settings:
                startActivity(new Intent(this, SettingsActivityFunPlayer.class));
                MusicAnalytics.logEventWithContext(this, "MU_032");
                break;
            case R.id.search_edit:
                startActivity(new Intent(this, SearchActivityFunPlayer.class));
                MusicAnalytics.logEventWithContext(this, "MU_001");
                MusicAnalytics.logEventWithContext(this, "MU_033");

                break;
            default:
        }
    }

    private synchronized void launchActivity(Intent intent, int requestType, @NonNull Pair optionPair) {
        // Only the first call gets through until onResume clears the flag. Request 5, the bottom
        // panel, starts with a scene transition built from the pair; all other requests start
        // plainly.
        if (launching)
            return;
        launching = true;
        if (5 == requestType) {
            startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, optionPair).toBundle());
        } else {
            findViewById(android.R.id.statusBarBackground);
            startActivity(intent);

        }
    }

    private synchronized void loadPlaylists() {
        // Runs on the app executor, not on the db thread. It rebuilds the list from playlists with
        // delete_able = 1, putting each row's _id into id and title into artist.
        AppContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    if(deletablePlaylists == null){
                        deletablePlaylists = new ArrayList<>();
                    } else {
                        deletablePlaylists.clear();
                    }
                    try {
                        cursor = getContentResolver().query(MediaQuery.playlistsUri, null,
                                "delete_able= 1", null,null);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                AlbumInfo infoPlay = new AlbumInfo();
                                infoPlay.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                                infoPlay.artist = cursor
                                        .getString(cursor.getColumnIndex("title"));
                                // contains relies on AlbumInfo equality, so a row matching one
                                // already listed is skipped.
                                if (!deletablePlaylists.contains(infoPlay)) {
                                    deletablePlaylists.add(infoPlay);
                                }
                            }
                        }
                        // Each grid load also recounts favorites, since favorites membership lives
                        // in the playlist map.
                        countFavorites();
                        playlistGridAdapter.setPlaylists(deletablePlaylists);
                        // playlistCount is taken from the adapter right after the new list is set;
                        // the grid itself is redrawn only when uiHandler handles message 1.
                        playlistCount = playlistGridAdapter.getCount();
                        uiHandler.sendEmptyMessage(1);
                    }catch (Exception e){
                        Logger.debug("MainActivityFunPlayer", "query play list fail");
                        e.printStackTrace();
                    }
                }finally {
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
    }

    private void refreshGridItem(long id) {
        Logger.debug("MainActivityFunPlayer", "refreshChangeGrid: "+id+" : " + (playlistGrid != null) + " : " + (playlistGrid.findViewWithTag(id) != null));
        // Grid covers are tagged with their boxed playlist id. Only a cover that is currently
        // attached and is a RoundRectImageView gets redrawn; otherwise nothing happens.
        if(playlistGrid != null && playlistGrid.findViewWithTag(id) != null && playlistGrid.findViewWithTag(id) instanceof RoundRectImageView){
            RoundRectImageView target = (RoundRectImageView) playlistGrid.findViewWithTag(id);
            if (albumLoader == null) {
                albumLoader = GridImageLoader.getInstance();
            }
            // The playlist id is passed as both arguments to the loader.
            albumLoader.displayAlbumArt(target, id, id);
        }
    }

    private void countFavorites() {
        // Counts favorites in two queries. The first collects the audio ids of playlist 1's
        // members; the second counts the media rows with those ids that also pass the ignore
        // filter.
        AppContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    ContentResolver resolver = getContentResolver();
                    cursor = resolver.query(MediaQuery.playlistMapUri, MediaQuery.playlistMapProjection,
                            "playlist_id=" + 1, null, null);
                    String selection = null;
                    if (cursor != null && cursor.getCount() > 0) {
                        StringBuilder ids = new StringBuilder();
                        int length = cursor.getCount() ;
                        int fordId = 0;
                        while (cursor.moveToNext()) {
                            ids.append(cursor.getLong(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                            // A comma is added after every id but the last. For example, three
                            // members 4, 9 and 15 give "4,9,15", and the selection becomes "_id IN
                            // (4,9,15 )".
                            if (fordId < length - 1) {
                                ids.append(',');
                            }
                            fordId++;
                        }
                        selection = MediaQuery.getIgnoreSelection(false);
                        if(!TextUtils.isEmpty(selection)){
                            selection = selection + " AND _id IN (" + ids.toString() + " )";
                        } else {
                            selection = "_id IN (" + ids.toString() + " )";
                        }
                        Cursor cursorTwo = null;
                        try{
                            cursorTwo = resolver.query(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaQuery.fileDurationProjection, selection, null,
                                    null, null);
                            if(cursorTwo != null && cursorTwo.getCount() > 0){
                                favoriteCount = cursorTwo.getCount();
                            } else {
                                favoriteCount = 0;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        } finally {
                            if (cursorTwo != null) {
                                cursorTwo.close();
                            }
                        }
                    } else {
                        // With no members the count is 0. A failed query also resets it to 0
                        // rather than keeping the old value.
                        favoriteCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    favoriteCount = 0;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // Message 3 is posted in finally, so the badge updates on success and on
                    // failure alike, unless one is already pending.
                    if(uiHandler != null && !uiHandler.hasMessages(3)){
                        uiHandler.sendEmptyMessage(3);
                    }
                }
            }
        });
    }

    private void countRecentAdd() {
        AppContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                // The stored time is the lower bound on date_added for "recently added"; it
                // defaults to 0 when nothing is stored.
                long lastIds = AppContext.getInstance().getPreferences().getLong("last_recent_add_time",0);
                String ignoreSelection = MediaQuery.getIgnoreSelection(false);
                String recentSelection;
                if(!TextUtils.isEmpty(ignoreSelection)){
                    recentSelection = ignoreSelection + " AND date_added > " + lastIds;
                }else{
                    recentSelection = "date_added > " + lastIds;
                }
                Cursor infoList = null;
                try {
                    infoList = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQuery.fileInfoProjection,
                            recentSelection, null, null);
                    if (infoList != null) {
                        recentAddCount = infoList.getCount();
                        // The recent count is capped at 300. For example, 450 matching rows show
                        // as 300.
                        if(recentAddCount > 300){
                            recentAddCount = 300;
                        }
                    } else {
                        recentAddCount = 0;
                    }
                }catch (Exception e){
                    Logger.error("MainActivityFunPlayer", "refreshRecentAdd exception");
                    e.printStackTrace();
                }finally {
                    if (infoList != null) {
                        infoList.close();
                    }
                }
                String selection = MediaQuery.getIgnoreSelection(false);
                if (TextUtils.isEmpty(selection)) {
                    selection = null;
                }
                try {
                    cursor = getApplicationContext().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQuery.fileInfoProjection,
                            selection, null, "date_added DESC LIMIT 300");
                    if (cursor != null) {
                        recentAddTotalCount = cursor.getCount();
                    } else {
                        recentAddTotalCount = 0;
                    }
                } catch (Exception e) {
                    Logger.error("MainActivityFunPlayer", "refreshRecentAdd total exception");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Message 2 is posted whether the queries failed or not, so the badges always
                    // show the latest stored values.
                    if(uiHandler != null){
                        uiHandler.sendEmptyMessage(2);
                    }
                }
            }
        });
    }

    private void countPlayHistory() {
        // Unlike the other counts, this runs synchronously on the calling thread, which is the db
        // thread for cases 1 and 6.
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursor = null;
        Cursor cursorTwo = null;
        try{
            cursor = resolver.query(MediaQuery.recentPlayUri, null,null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                StringBuilder ids = new StringBuilder();
                int length = cursor.getCount();
                int fordId = 0;
                while (cursor.moveToNext()) {
                    // The recent-play rows' _id values are used as audio ids in the media query,
                    // joined with commas in the same way as in countFavorites.
                    ids.append(cursor.getLong(cursor
                            .getColumnIndexOrThrow(BaseColumns._ID)));
                    if (fordId < length - 1) {
                        ids.append(',');
                    }
                    fordId++;
                }
                String selection = MediaQuery.getIgnoreSelection(false);
                if(!TextUtils.isEmpty(selection)){
                    selection = "_id IN (" + ids.toString() + ") AND " + selection;
                } else {
                    selection = "_id IN (" + ids.toString() + ")";
                }
                cursorTwo = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQuery.fileDurationProjection,selection, null, null);
                if (cursorTwo == null || cursorTwo.getCount() <= 0) {
                    playHistoryCount = 0;
                } else {
                    playHistoryCount = cursorTwo.getCount();
                }
            } else {
                playHistoryCount = 0;
            }
            // Message 6 is posted only when no exception occurred; after a failure the history
            // badge keeps showing its old text.
            uiHandler.sendEmptyMessage(6);
        }catch (Exception e){
            Logger.debug("MainActivityFunPlayer", "refresh history num fail");
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursorTwo != null) {
                cursorTwo.close();
            }
        }
    }

    private void showNewPlaylistDialog() {
        // On OK the keyboard is hidden first, then blank or whitespace-only names are ignored. The
        // trimmed name goes through resolvePlaylistName before createPlaylist is called.
        newPlaylistDialog = InputDialogs.show(this,
                null,
                getResources().getString(R.string.add_song_list_hint),
                getResources().getString(R.string.add_new_song_list),
                getResources().getString(android.R.string.cancel),
                getResources().getString(android.R.string.ok),
                null,
                new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        String newPlaylistName = newPlaylistDialog.getEditText().getText().toString();
                        InputMethodManager imm = (InputMethodManager) MainActivityFunPlayer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newPlaylistDialog.getEditText().getWindowToken(), 0);
                        if (TextUtils.isEmpty(newPlaylistName) || TextUtils.isEmpty(newPlaylistName.trim())) {
                            return;
                        }
                        newPlaylistName = newPlaylistName.trim();
                        String name = MusicUtils.uniquePlaylistName(MainActivityFunPlayer.this, newPlaylistName);
                        Uri newUri = MusicUtils.createPlaylist(MainActivityFunPlayer.this, name);
                        if (newUri != null) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivityFunPlayer.this, MultiSelectActivityFunPlayer.class);
                            intent.putExtra("title", name);
                            // The new playlist's id is parsed from the last segment of the
                            // returned URI and passed on with the final name, so the multi-select
                            // screen can add songs to it.
                            intent.putExtra("playlist_id", Long.valueOf(newUri.getLastPathSegment()));
                            MainActivityFunPlayer.this.startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_insert_play_list_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Typed names are limited to Constants.sizeLimit by MaxLengthFilter.
        newPlaylistDialog.getEditText().setFilters(new InputFilter[]{new MaxLengthFilter(this, Constants.sizeLimit)});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each grid item is an AlbumInfo whose artist field holds the playlist title, as
        // loadPlaylists fills it.
        AlbumInfo info = (AlbumInfo) playlistGridAdapter.getItem(position);
        if(info != null){
            View clickView = view.findViewById(R.id.playlist_album);
            // The cover view is used as the shared element when the cell has one, and the whole
            // cell otherwise. The image resource comes from the playlist id cast to int.
            openSongListWithName(MusicUtils.getDefaultAlbumResId((int)info.id, true), info.id, 4, info.artist, clickView == null ? view : clickView);
            MusicAnalytics.logEventWithContext(this, "MU_039");
        }
    }

    private void openSongList(int imageResId, long songListId, int requestType, View sharedView) {
        openSongListWithName(imageResId, songListId, requestType, null, sharedView);
    }

    private void openSongListWithName(int imageResId, long songListId, int requestType, String title, View sharedView) {
        Intent intent = new Intent();
        intent.setClass(this, SongListActivityFunPlayer.class);
        Bundle bundle = new Bundle();
        // The image resource and playlist name are sent only for user playlists (request 4); the
        // other card requests send just the id and request number.
        if(requestType == 4){
            bundle.putInt("image_res_id", imageResId);
            bundle.putString("play_list_name", title);
        }
        bundle.putLong("id", songListId);
        bundle.putInt("shared_name", requestType);
        intent.putExtras(bundle);
        launchActivity(intent, requestType, createSharedElementPair(requestType, sharedView));
    }

    private Pair createSharedElementPair(int requestType, View sharedView){
        Pair pair = null;
        // Requests 1 to 4 share the image transition name and request 5 uses the bottom-panel
        // name. Any other number returns null; every shown caller passes 1 to 5.
        switch (requestType){
            case 1:
            case 2:
            case 3:
            case 4:
                pair = new Pair<>(sharedView, getResources().getString(R.string.share_img_str));
                break;
            case 5:
                pair = new Pair<>(sharedView, getResources().getString(R.string.share_bottom_str));
                break;
        }

        return pair;
    }

    private void handleIncomingIntent(Intent incomingIntent) {
        // Runs on the db thread through case 8, and handles only ACTION_VIEW with an audio/ or
        // application/ MIME type. A VIEW intent that matches no supported form triggers the toast;
        // other actions are ignored silently.
        if (incomingIntent != null) {
            String action = incomingIntent.getAction();
            Logger.debug("MainActivityFunPlayer", "getIntent action : " + action + " : " + incomingIntent.getDataString() + " : " + incomingIntent.getType() );
            boolean fileNoSupport = true;
            if (Intent.ACTION_VIEW.equals(action)) {
                if (incomingIntent.getType() != null &&
                        (incomingIntent.getType().startsWith("audio/") || incomingIntent.getType().startsWith("application/"))) {
                    Uri dataUri = incomingIntent.getData();
                    String dataPath = incomingIntent.getDataString();
                    Logger.debug("MainActivityFunPlayer", "on intent uri: " + (dataUri != null ? dataUri.getAuthority() : null));
                    // A URI with the "media" authority and a numeric last segment is played
                    // directly by that media id, as a one-item queue.
                    if (dataUri != null && dataUri.getAuthority().equals("media")) {
                        String lastPath = dataUri.getLastPathSegment();
                        if (TextUtils.isDigitsOnly(lastPath)) {
                            long idAudio = Long.valueOf(lastPath);
                            Logger.debug("MainActivityFunPlayer", "lastpath: " +idAudio);
                            long[] ids = new long[1];
                            ids[0] = idAudio;
                            MusicUtils.playAll(getApplicationContext(), ids, 0, false, -7);
                            fileNoSupport = false;
                        }
                    } else if(!TextUtils.isEmpty(dataPath) && dataPath.startsWith(ContentResolver.SCHEME_FILE + "://")){
                        dataPath = Uri.decode(dataPath);
                        dataPath = dataPath.substring(ContentResolver.SCHEME_FILE.length() + 3);
                        Logger.debug("MainActivityFunPlayer", "on intent dataPath: " +dataPath);
                        try{
                            if(playFileAtPath(dataPath)){
                                fileNoSupport = false;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if(!TextUtils.isEmpty(dataPath) && dataPath.contains(".fileprovider")){
                        try {
                            String path = Uri.decode(dataPath);
                            Logger.debug("MainActivityFunPlayer", "get external fileprovider: " + path);
                            int indexStorage = path.indexOf("/storage/");
                            if(indexStorage >= 0){
                                String fileNewStorage = path.substring(indexStorage);
                                Logger.debug("MainActivityFunPlayer", "get external fileprovider media: " + fileNewStorage);
                                if(playFileAtPath(fileNewStorage)){
                                    fileNoSupport = false;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                Logger.debug("MainActivityFunPlayer", "fileNosupport: " + fileNoSupport );
                // The toast is queued at most once while one is still pending.
                if(fileNoSupport && !uiHandler.hasMessages(9)){
                    uiHandler.sendEmptyMessage(9);
                }
            }
        }
    }

    private boolean playFileAtPath(String dataPath) {
        // Looks up the media row whose DATA column equals the path exactly, and plays the first
        // match when its id is positive. It returns false when there is no match, when the id is
        // not positive, or when an exception occurs.
        Cursor cursor = null;
        try {
            cursor = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID, MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.DATA + " = ?",
                    new String[]{dataPath}, null);
            Logger.debug("MainActivityFunPlayer", "on intent dataPath cursor: " + (cursor != null ? cursor.getCount() : null));
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long idAudio = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                Logger.debug("MainActivityFunPlayer", "get external id: " + idAudio);
                if (idAudio > 0) {
                    long[] ids = new long[1];
                    ids[0] = idAudio;
                    MusicUtils.playAll(getApplicationContext(), ids, 0, false, -7);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first connection is handled, because playbackService stays non-null until a
        // disconnect.
        if (playbackService == null) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);

            if (playbackService != null) {
                // The launch intent is sent to the db thread only now, so a file opened from
                // another app starts playing once the service can accept it.
                if(dbHandler != null && !dbHandler.hasMessages(8)) {
                    Message msg = dbHandler.obtainMessage(8);
                    msg.obj = getIntent();
                    dbHandler.sendMessage(msg);
                }
                if (playPanel != null) {
                    playPanel.setPauseBtnImg(playbackService);
                    playPanel.loadCurrentTrack(playbackService);
                    playPanel.setVisibility(View.VISIBLE);
                    // The panel slides up from one own height below to its place over 250 ms.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0
                    );
                    animation.setDuration(250);
                    playPanel.startAnimation(animation);
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playbackService = null;
    }

    @Override
    public void onPlayClick() {
        try{
            Logger.debug("MainActivityFunPlayer", "on Bottom Pause Btn Click: " + (playbackService != null));
            // Taps before the service connects do nothing. Remote failures are logged and
            // swallowed.
            if(playbackService == null){
                return;
            }
            // When getQueueSize is positive and isCurrentTrackPlayable is true, play and pause are
            // toggled and the state is logged as "0" or "1". When isCurrentTrackPlayable is false, the item
            // at the current queue position is removed. Otherwise reload is called.
            if(playbackService.getQueueSize() > 0){
                if(playbackService.isCurrentTrackPlayable()){
                    if(playbackService.isPlaying()){
                        playbackService.pause();
                        MusicAnalytics.logEventWithParam("MU_003", "fastplayer-status", "0");
                    } else {
                        playbackService.play();
                        MusicAnalytics.logEventWithParam("MU_003", "fastplayer-status", "1");
                    }
                    // The icon is refreshed through message 5 right away, without waiting for the
                    // play-state broadcast.
                    uiHandler.sendEmptyMessage(5);
                } else {
                    playbackService.removeQueueItem(playbackService.getQueuePosition());
                }
            } else {
                playbackService.reload();
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNextClick() {
        try{
            Logger.debug("MainActivityFunPlayer", "on Bottom Next Btn Click: " + (playbackService != null));
            if(playbackService == null){
                return;
            }
            // next is called only when getQueueSize is positive; otherwise reload is called
            // instead.
            if(playbackService.getQueueSize() > 0){
                playbackService.next();
            } else {
                playbackService.reload();
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBottomClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MediaPlaybackActivityFunPlayer.class);
        // The panel's parent is hidden before launch; the transition listener shows it again when
        // the transition ends or is cancelled.
        bottomParentView = (View) v.getParent();
        if(bottomParentView != null){
            bottomParentView.setVisibility(View.INVISIBLE);
        }
        launchActivity(intent, 5, createSharedElementPair(5, v));
    }

    @Override
    public void onImageClick(View v) {
        Intent intent = new Intent();
        // Same launch path as onBottomClick: the parent is hidden and the screen opens as request
        // 5 with the tapped view as the shared element.
        bottomParentView = (View) v.getParent();
        if(bottomParentView != null){
            bottomParentView.setVisibility(View.INVISIBLE);
        }
        intent.setClass(this, MediaPlaybackActivityFunPlayer.class);
        launchActivity(intent, 5, createSharedElementPair(5, v));
    }
}
