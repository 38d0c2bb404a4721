/*
 * Activity that shows one list chosen by the "type" intent extra: artists (0), songs (1), folders
 * (3), or the folders named in the ignore-directory table (6). On each resume, reloadSongs
 * restarts a CursorLoader, and onCreateLoader picks the query columns, filter and sort order for
 * the type. For type 6, a FolderFilterTask first builds the filter and passes it in the loader
 * bundle. Each finished cursor goes to a SongSortTask, which converts, groups and sorts it off the
 * main thread. showSongs then refills the shared songList in place and refreshes the adapter and
 * counters. The app bar offset fades the header, and a selection layout is inflated on demand from
 * two ViewStubs.
 */
package funny.song.equalizer.music.player.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.MusicCommitRecyclerViewAdapter;
import funny.song.equalizer.music.player.model.ArtistInfoEntry;
import funny.song.equalizer.music.player.model.RemoteFolder;
import funny.song.equalizer.music.player.model.StorageData;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.ItemComparator;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MathUtil;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.MusicPlayPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * The three interfaces are the cursor loader callbacks, the click handler for the toolbar and
 * bottom buttons, and the select-all checkbox listener. listType, songList, playPanel and the
 * count and duration TextViews are not declared here, so they come from
 * DeleteFunPlayerBaseActivity.
 */
public class MusicCommonActivityFunPlayer extends DeleteFunPlayerBaseActivity implements
        LoaderManager.LoaderCallbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String logTag = "MusicCommonActivityFunPlayer";
    private AppCompatCheckBox allChoiceCheckBox;
    private MusicCommitRecyclerViewAdapter adapter;

    private CollapsingToolbarLayout collapsingToolbar;
    private ViewStub emptyViewStub;
    private ViewStub bottomViewStub;
    private View settingsButton;
    private View headerToolbarContainer;
    private ItemComparator itemSorter;
    private TextView titleText;
    private TextView titleSubText;
    private TextView typeNameText;
    private TextView typeNameTopText;
    private TextView typeNameExtraText;
    private TextView typeNameExtraTopText;
    private TextView deleteThisButton;
    private TextView addToListButton;
    private TextView playAllButton;
    private ImageView playAllSmallIcon;
    private ImageView headerLogo;
    private ImageView watermarkImage;
    private View headerTitleContainer;
    private RecyclerView recyclerView;
    /**
     * Request code used when opening the detail screen; onActivityResult reloads on RESULT_OK for
     * types 0 and 3.
     */
    private int requestCode=111;
    /**
     * The one loader id that restartLoader and destroyLoader use, so each restart replaces the
     * previous query.
     */
    private int loaderId = 1;
    private LoaderManager loaderManager;
    /**
     * Used only for type 6; kept so a running filter build can be cancelled before a new one
     * starts, and again in onDestroy.
     */
    private MusicCommonActivityFunPlayer.FolderFilterTask folderFilterTask;
    private MusicCommonActivityFunPlayer.SongSortTask songSortTask;
    /**
     * Bundle key that carries the built filter from FolderFilterTask.applyFilter to
     * onCreateLoader.
     */
    private String ignoreFileKey = "key_ignorefile";
    private AppBarLayout appBar;


    /**
     * True after every reload or removal. The first tap then hands the whole songList to
     * MusicUtils.playAll, and later taps only call playAtPosition on the queue that call set up.
     */
    private boolean firstPlayPending = true;
    /**
     * Added to appBar in onCreate and removed in onDestroy, so it never outlives the views it
     * changes.
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            MusicCommonActivityFunPlayer.this.updateHeaderOnScroll(appBarLayout, offset);
        }
    };
    /**
     * Callbacks the adapter receives through its constructor; they carry taps, long presses,
     * selection changes and menu clicks back to this activity.
     */
    private DeleteFunPlayerBaseActivity.MenuActionListener actionListener = new DeleteFunPlayerBaseActivity.MenuActionListener() {
        @Override
        public void onItemClick(Object item) {
            // The extras depend on the type: an artist sends its id, and folder types send the
            // folder path, each with a title. For type 1 the bundle stays empty.
            Bundle bundle = new Bundle();
            StorageData folder;
            if (listType == 0) {
                // The cast relies on the type 0 list holding ArtistInfoEntry objects, which
                // buildSongList gets from MediaQuery.cursorToList for that type.
                ArtistInfoEntry artist = (ArtistInfoEntry) item;
                bundle.putLong("type", 0L);
                bundle.putLong("id", artist.id);
                bundle.putString("title", artist.artist);
            } else if (listType == 3) {
                folder = (StorageData) item;
                bundle.putLong("type", 3L);
                bundle.putString("folderPath", folder.path);
                bundle.putString("title", folder.folderName);
            } else if (listType == 6) {
                folder = (StorageData) item;
                bundle.putLong("type", 6L);
                bundle.putString("folderPath", folder.path);
                bundle.putString("title", folder.folderName);
            }
            Intent i = new Intent(MusicCommonActivityFunPlayer.this, SongerAndFolderInfoActivityFunPlayer.class);
            i.putExtras(bundle);
            // The result comes back to onActivityResult, which requeries only for types 0 and 3.
            startActivityForResult(i, requestCode);
        }

        @Override
        public void onItemRemoved(Object item) {
            // Swaps the normal header for the selection header, shows the bottom action panel and
            // hides the play panel.
            MusicCommonActivityFunPlayer.this.headerToolbarContainer.setVisibility(View.GONE);
            try {
                // ViewStub.inflate succeeds only once; a second call throws because the stub is no
                // longer in the layout. The catch then only shows the view inflated the first
                // time, so the listeners are wired once.
                View view = emptyViewStub.inflate();
                if (view != null) {
                    allChoiceCheckBox = (AppCompatCheckBox) view.findViewById(R.id.all_choice);
                    allChoiceCheckBox.setOnCheckedChangeListener(MusicCommonActivityFunPlayer.this);
                    view.findViewById(R.id.ivBackSelect).setOnClickListener(MusicCommonActivityFunPlayer.this);
                }
            } catch (Exception e) {
                emptyViewStub.setVisibility(View.VISIBLE);
            }
            // Inflates the bottom panel with the same one-time pattern.
            initBottomPanel();
            playPanel.setVisibility(View.GONE);
            playAllButton.setEnabled(false);
            MusicAnalytics.logEventName("MU_041");
        }

        @Override
        public void onItemSelected(int position) {
            long list;
            // Picks the list id passed to the player: type 1 gives -5, type 0 gives -4, type 3
            // gives -3, and any other type gives -5. For example, listType 0 yields -4.
            if (listType == 1) {
                list = -5L;
            } else {
                list = listType == 0 ? -4 : listType == 3 ? -3 : -5;
            }

            // The first tap loads the whole list with this position as the start. After that only
            // the position changes, until a reload sets the flag again.
            if (MusicCommonActivityFunPlayer.this.firstPlayPending) {
                MusicUtils.playAll(AppContext.getInstance().getContext(), MusicCommonActivityFunPlayer.this.songList, position, list);
                MusicCommonActivityFunPlayer.this.firstPlayPending = false;
            } else {
                MusicUtils.playAtPosition(AppContext.getInstance().getContext(), position, list);
            }
        }

        @Override
        public void onItemLongClick(int position) {
            // Always restarts playback from this position with the full songList, using the same
            // list ids as onItemSelected; the play-all controls call it with position 0.
            long list = listType == 1 ? -5L : (listType == 0 ? -4 : (listType == 3 ? -3 : -5));
            MusicUtils.playAll(MusicCommonActivityFunPlayer.this, MusicCommonActivityFunPlayer.this.songList, position, list);
        }

        @Override
        public void onStateChanged(boolean isSelectAll, boolean hasChecked) {
            // The bottom buttons are enabled only while at least one row is checked. The null
            // checks cover the case where the bottom stub has not been inflated yet.
            if (hasChecked) {
                if (MusicCommonActivityFunPlayer.this.addToListButton != null) {
                    MusicCommonActivityFunPlayer.this.addToListButton.setEnabled(true);
                }

                if (MusicCommonActivityFunPlayer.this.deleteThisButton != null) {
                    MusicCommonActivityFunPlayer.this.deleteThisButton.setEnabled(true);
                }
            } else {
                if (MusicCommonActivityFunPlayer.this.addToListButton != null) {
                    MusicCommonActivityFunPlayer.this.addToListButton.setEnabled(false);
                }

                if (MusicCommonActivityFunPlayer.this.deleteThisButton != null) {
                    MusicCommonActivityFunPlayer.this.deleteThisButton.setEnabled(false);
                }
            }

            // Removing the listener first keeps this programmatic setChecked from reaching
            // onCheckedChanged. That call would run adapter.selectAll and overwrite the rows the
            // user picked one by one.
            MusicCommonActivityFunPlayer.this.allChoiceCheckBox.setOnCheckedChangeListener(null);
            MusicCommonActivityFunPlayer.this.allChoiceCheckBox.setChecked(isSelectAll);
            MusicCommonActivityFunPlayer.this.allChoiceCheckBox.setOnCheckedChangeListener(MusicCommonActivityFunPlayer.this);
        }

        @Override
        public void onMenuClick(View view) {
            // The clicked view's tag must hold an Integer position; any other tag fails on the
            // cast.
            int position = (Integer) view.getTag();
            // In type 6 the menu removes the ignored folder directly. Other types open the song
            // menu with an empty id array.
            if (MusicCommonActivityFunPlayer.this.listType == 6) {
                StorageData folder = (StorageData) MusicCommonActivityFunPlayer.this.songList.get(position);
                MusicCommonActivityFunPlayer.this.removeItem(folder);
            } else {
                long[] ids = new long[0];
                MusicCommonActivityFunPlayer.this.showSongMenu(view, position, ids);
            }
        }
    };


    /**
     * Every finished cursor, including one from a restart, is handed to a fresh background sort.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        startSortTask(loader, (Cursor) o);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing extra gives -1, which finishes at once without a layout; onDestroy checks
        // appBar for this case.
        listType = this.getIntent().getIntExtra("type", -1);
        if (listType == -1) {
            this.finish();
        } else {
            setContentView(R.layout.activity_music_common);
            initViews();

            // No loader starts here; onResume calls reloadSongs, so the first query and each
            // requery on return share one path.
            loaderManager = this.getLoaderManager();


            appBar.addOnOffsetChangedListener(offsetListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag keeps onStart and onStop from registering or unregistering the receiver twice.
        if (!this.playbackReceiverRegistered) {
            this.playbackReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("funny.song.equalizer.music.player.metachanged");
            filter.addAction("funny.song.equalizer.music.player.playstatechanged");
            this.registerReceiver(this.playbackReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requeries on every resume, so changes made on other screens, such as ignored folders or
        // filter preferences, show when the user comes back.
        reloadSongs();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters only if onStart registered, so a second stop does not unregister the
        // receiver again.
        if (this.playbackReceiver != null && this.playbackReceiverRegistered) {
            this.playbackReceiverRegistered = false;
            this.unregisterReceiver(this.playbackReceiver);
        }
    }

    private void reloadSongs() {
        // Type 6 has to know the ignored folder paths before it can query. A running task is
        // cancelled, and a cancelled AsyncTask skips onPostExecute, so its stale filter never
        // restarts the loader.
        if (listType == 6) {
            if (folderFilterTask != null && folderFilterTask.getStatus() == AsyncTask.Status.RUNNING) {
                folderFilterTask.cancel(true);
                folderFilterTask = null;
            }

            folderFilterTask = new MusicCommonActivityFunPlayer.FolderFilterTask();
            folderFilterTask.executeOnExecutor(AppContext.getInstance().getExecutor(), new Void[0]);
        } else {
            // Other types query straight away with no bundle; restartLoader drops the earlier
            // loader with this id and its data.
            loaderManager.restartLoader(loaderId, null, this);
        }
        Logger.info(logTag, "开始拉数据");


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode -1 is Activity.RESULT_OK.
        if ((listType == 0 || listType == 3) && resultCode == -1) {
            loaderManager.restartLoader(loaderId, null, this);
        }

    }


    /**
     * Hands the base class this activity's adapter.
     */
    @Override
    protected MusicCommitRecyclerViewAdapter getSongAdapter() {
        return adapter;
    }

    private void initViews() {
        headerToolbarContainer = findViewById(R.id.headerToolbarContainer);
        emptyViewStub = (ViewStub) findViewById(R.id.viewStub);
        headerTitleContainer = findViewById(R.id.headerTitleContainer);
        watermarkImage = (ImageView) findViewById(R.id.ivWaterMark);
        songCountBottom = (TextView) findViewById(R.id.tvCountTop);
        headerLogo = (ImageView) findViewById(R.id.ivHeaderLogo);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        // Type 6 hides the play panel further down, so the list's bottom margin is cleared here.
        MusicUtils.initRecyclerView(recyclerView);
        if (listType == 6) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
            lp.bottomMargin = 0;
            recyclerView.setLayoutParams(lp);
        }

        // The adapter keeps the same songList instance. showSongs and removeItem change that list
        // in place and then notify, so the adapter reads the new contents.
        adapter = new MusicCommitRecyclerViewAdapter(this, songList, actionListener);
        adapter.setCategory(listType);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter.setLayoutManager(layoutManager);
        recyclerView.setLayoutManager(layoutManager);
        // The cast on the next line assumes the default item animator, a SimpleItemAnimator.
        // Turning off change animations makes notifyDataSetChanged redraw rows in place without a
        // cross-fade.
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        durationTop = (TextView) findViewById(R.id.tvCountExtra);
        typeNameExtraText = (TextView) findViewById(R.id.tvTypeNameExtra);
        durationBottom = (TextView) findViewById(R.id.tvCountExtraTop);
        typeNameExtraTopText = (TextView) findViewById(R.id.tvTypeNameExtraTop);
        // For these types the extra counter holds a summed track total (see showSongs and
        // removeItem), so both of its labels get the track string.
        if (listType == 6 || listType == 3 || listType == 0) {
            typeNameExtraTopText.setText(this.getResources().getString(R.string.main_track_enter));
            typeNameExtraText.setText(this.getResources().getString(R.string.main_track_enter));
        }

        titleText = (TextView) findViewById(R.id.tvTitle);
        typeNameTopText = (TextView) findViewById(R.id.tvTypeNameTop);
        titleSubText = (TextView) findViewById(R.id.tvTitleSub);
        songCountTop = (TextView) findViewById(R.id.tvCount);
        typeNameText = (TextView) findViewById(R.id.tvTypeName);
        playAllButton = (Button) findViewById(R.id.btnPlayAll);
        // The full-size play-all button appears only for type 1; for other types it is hidden and
        // its click listener cleared.
        if (listType != 1) {
            playAllButton.setVisibility(View.GONE);
            playAllButton.setOnClickListener(null);
        } else {
            playAllButton.setOnClickListener(this);
        }

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        // The toolbar starts fixed; showSongs and onSongListChanged make it scrollable once the
        // list has items.
        setToolbarScrollable(false, collapsingToolbar);
        findViewById(R.id.ivBack).setOnClickListener(this);
        bottomViewStub = (ViewStub) findViewById(R.id.bottomContainer);
        playPanel = (MusicPlayPanel) findViewById(R.id.bottomPlayPanel);
        playAllSmallIcon = (ImageView) findViewById(R.id.ivPlayAllSmall);
        View searchIcon = findViewById(R.id.ivSearch);
        // Type 6 has no playback controls. Among the other types, only types other than 0 and 3
        // keep the small play-all icon.
        if (listType == 6) {
            playPanel.setVisibility(View.GONE);
            searchIcon.setVisibility(View.GONE);
            playAllSmallIcon.setVisibility(View.GONE);
        } else {
            playPanel.setBottomListener(this);
            searchIcon.setOnClickListener(this);
            if (listType != 0 && listType != 3) {
                playAllSmallIcon.setOnClickListener(this);
            } else {
                playAllSmallIcon.setVisibility(View.GONE);
            }
        }

        settingsButton = findViewById(R.id.ivSet);
        // The settings entry appears only in the folder list.
        if (listType == 3) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(this);
        }
        bindHeader();
    }

    /**
     * Sets the header logo, titles and watermark for the four known types; any other type keeps
     * the layout defaults.
     */
    private void bindHeader() {
        if (listType == 1) {
            headerLogo.setImageDrawable(getDrawable(R.drawable.music_list_enter_icon));
            titleText.setText(getResources().getString(R.string.main_track_enter));
            titleSubText.setText(getResources().getString(R.string.main_track_enter));
            typeNameText.setText(getResources().getString(R.string.main_track_enter));
            typeNameTopText.setText(getResources().getString(R.string.main_track_enter));
            watermarkImage.setImageDrawable(getResources().getDrawable(R.drawable.watermark_song));
        } else if (listType == 0) {
            headerLogo.setImageDrawable(getDrawable(R.drawable.music_artist_enter_icon));
            titleText.setText(getString(R.string.main_artist_enter));
            titleSubText.setText(getString(R.string.main_artist_enter));
            typeNameText.setText(getString(R.string.main_artist_enter));
            typeNameTopText.setText(getString(R.string.main_artist_enter));
            watermarkImage.setImageDrawable(getResources().getDrawable(R.drawable.water_songer));
        } else if (listType == 3) {
            headerLogo.setImageDrawable(getDrawable(R.drawable.music_folder_enter_icon));
            titleText.setText(getString(R.string.main_folder_enter));
            titleSubText.setText(getString(R.string.main_folder_enter));
            watermarkImage.setImageDrawable(getResources().getDrawable(R.drawable.watermark_folder));
            typeNameText.setText(getResources().getString(R.string.str_type_documents));
            typeNameTopText.setText(getResources().getString(R.string.str_type_documents));
        } else if (listType == 6) {
            headerLogo.setImageDrawable(getDrawable(R.drawable.music_folder_enter_icon));
            titleText.setText(getString(R.string.str_ignored_folder));
            titleSubText.setText(getString(R.string.str_ignored_folder));
            watermarkImage.setImageDrawable(getResources().getDrawable(R.drawable.watermark_folder));
            typeNameText.setText(getResources().getString(R.string.str_type_documents));
            typeNameTopText.setText(getResources().getString(R.string.str_type_documents));
        }
    }

    /**
     * offset is zero when the bar is fully open and grows in magnitude as it collapses. Over the
     * first 44 pixels the expanded header fades through setHeaderAlpha. Past 44 it stays hidden,
     * and the collapsed title container fades in over the rest of getTotalScrollRange. At exactly
     * 44 both branches run, so the handover point is computed from both sides.
     */
    private void updateHeaderOnScroll(AppBarLayout appBarLayout, int offset) {
        int absOffset = Math.abs(offset);
        if (absOffset <= 44) {
            setHeaderAlpha(1.0F - MathUtil.fraction(absOffset, 44.0F));
        } else {
            setHeaderAlpha(0.0F);
        }
        if (absOffset >= 44) {
            float alpha = MathUtil.fraction(absOffset - 44.0F, appBarLayout.getTotalScrollRange() - 44);
            headerTitleContainer.setAlpha(alpha);
            if (listType != 0 && listType != 3 && listType != 6) {
                // ImageView.setImageAlpha takes 0 to 255, so the fraction is scaled by 255; the
                // small icon follows the collapsed title only where it is visible.
                playAllSmallIcon.setImageAlpha((int) (alpha * 255.0F));
            }

        } else {
            headerTitleContainer.setAlpha(0.0F);
            if (listType != 0 && listType != 3 && listType != 6) {
                playAllSmallIcon.setImageAlpha(0);
            }
        }

    }

    /**
     * ImageViews get an integer alpha from 0 to 255 and TextViews the float directly. Every part
     * of the expanded header fades together, including the play-all button.
     */
    private void setHeaderAlpha(float alpha) {
        watermarkImage.setImageAlpha((int) (alpha * 255.0F));
        headerLogo.setImageAlpha((int) (alpha * 255.0F));
        titleSubText.setAlpha(alpha);
        songCountTop.setAlpha(alpha);
        typeNameText.setAlpha(alpha);
        durationTop.setAlpha(alpha);
        typeNameExtraText.setAlpha(alpha);
        playAllButton.setAlpha(alpha);
    }


    /**
     * With an empty list this disables play-all and fixes the toolbar. Only type 1 shows the list
     * size in both counters here; folder and artist counters are set in showSongs.
     */
    @Override
    protected void onSongListChanged() {
        if (songList != null && songList.size() == 0) {
            playAllButton.setEnabled(false);
        }

        setToolbarScrollable(songList != null && songList.size() != 0, collapsingToolbar);
        if (listType == 1) {
            songCountTop.setText(String.valueOf(songList.size()));
            songCountBottom.setText(String.valueOf(songList.size()));
        }
    }

    /**
     * Type 6 never gets a bottom panel. The inflate happens once, and later calls fall through to
     * the catch, which shows it again.
     */
    private void initBottomPanel() {
        if (listType != 6) {
            try {
                View view = bottomViewStub.inflate();
                deleteThisButton = (TextView) view.findViewById(R.id.btnDeleteFormThis);
                addToListButton = (TextView) view.findViewById(R.id.btnAdToOtherSongList);
                deleteThisButton.setOnClickListener(this);
                addToListButton.setOnClickListener(this);
                // In the folder list there is no add-to-playlist. The delete button is relabelled
                // and given the ignore-folder icon above its text.
                if (listType == 3) {
                    addToListButton.setVisibility(View.GONE);
                    deleteThisButton.setText(this.getResources().getString(R.string.str_ignore_folder));
                    Drawable drawable = this.getResources().getDrawable(R.drawable.selector_ignorefold_bg);
                    deleteThisButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
            } catch (Exception e) {
                bottomViewStub.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Used only from the type 6 menu. Removing a row shifts positions, so firstPlayPending is set
     * again to make the next tap rebuild the queue. remove uses equals and drops only the first
     * match.
     */
    private void removeItem(StorageData folder) {
        this.firstPlayPending = true;
        this.songList.remove(folder);
        this.adapter.notifyDataSetChanged();
        long duration = 0L;

        // Sums songCount over the remaining folders. For example, folders with 3 and 5 songs,
        // after removing the 3, show 5 in the extra counters and 1 in the count.
        for (int i = 0; i < songList.size(); i++) {
            duration += ((StorageData) this.songList.get(i)).songCount;
        }

        durationTop.setText(String.valueOf(duration));
        durationBottom.setText(String.valueOf(duration));
        songCountTop.setText(String.valueOf(songList.size()));
        songCountBottom.setText(String.valueOf(songList.size()));
        setToolbarScrollable(songList.size() != 0, collapsingToolbar);
        // Passes the removed folder's path to the base class's RestoreIgnoreFileTask, which runs
        // on the shared executor.
        DeleteFunPlayerBaseActivity.RestoreIgnoreFileTask task = new DeleteFunPlayerBaseActivity.RestoreIgnoreFileTask();
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new String[]{folder.path});
    }

    /**
     * Requeries when storage changes, unless the activity is already going away.
     */
    @Override
    protected void onMediaEject() {
        if (!this.isDestroyed() && !this.isFinishing()) {
            this.reloadSongs();
        }
    }


    /**
     * Every branch uses the external audio table; only the columns, the filter and the sort key
     * vary by type. For types 0, 1 and 3 the filter comes from
     * MediaQuery.getIgnoreSelection(false).
     */
    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        Logger.debug(logTag, "onCreateLoader:time:" + System.currentTimeMillis());
        String selection = null;
        String[] projection = null;
        Uri fileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder;
        switch (listType) {
            case 0:
                fileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{"_id", "_data", "artist_id", "artist", "album_id", "duration"};
                selection = MediaQuery.getIgnoreSelection(false);
                sortOrder = "artist_key";
                break;
            case 1:
                projection = new String[]{"_id", "title", "artist", "_data", "duration"};
                sortOrder = "title_key";
                selection = MediaQuery.getIgnoreSelection(false);
                break;
            case 3:
                sortOrder = "title_key";
                projection = MediaQuery.fileSizeProjection;
                selection = MediaQuery.getIgnoreSelection(false);
                break;
            case 6:
                sortOrder = "title_key";
                projection = MediaQuery.fileSizeProjection;
                // The bundle must not be null here. For type 6 the loader is restarted only from
                // applyFilter, which always supplies one.
                String folderFilter = bundle.getString(ignoreFileKey);
                if (TextUtils.isEmpty(folderFilter)) {
                    // "1=0" matches no rows, so an empty ignore table gives an empty list rather
                    // than every audio file.
                    selection = "1=0";
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" ( ").append(folderFilter).append(" ) ");
                    // A stored value of -1, or no value, means the filter is off. Otherwise its
                    // clause is joined with AND. For example, filter F with only the size
                    // preference set gives " ( F )  and " followed by MediaQuery.minSizeFilter().
                    int isFileterSize = AppContext.getInstance().getPreferences().getInt("is_filter_music_size", -1);
                    if (isFileterSize != -1) {
                        sb.append(" and ").append(MediaQuery.minSizeFilter());
                    }
                    int duraction = AppContext.getInstance().getPreferences().getInt("is_filter_music_duraction", -1);
                    if (duraction != -1) {
                        sb.append(" and ").append(MediaQuery.durationFilter());
                    }
                    selection = sb.toString();
                }
                break;
            default:
                selection = null;
                projection = null;
                sortOrder = null;
        }

        // An empty selection is passed as null. An unknown type has null columns, filter and sort,
        // so it queries every column of every row.
        return new CursorLoader(this, fileUri, projection, TextUtils.isEmpty(selection) ? null : selection, null, sortOrder);
    }

    /**
     * The cursor still belongs to the loader and is not closed here. A running sort is cancelled,
     * which skips its onPostExecute, so an older list cannot replace a newer one.
     */
    public void startSortTask(Loader<Cursor> loader, Cursor cursor) {
        if (songSortTask != null && songSortTask.getStatus() == AsyncTask.Status.RUNNING) {
            songSortTask.cancel(true);
            songSortTask = null;
        }

        songSortTask = new MusicCommonActivityFunPlayer.SongSortTask();
        songSortTask.executeOnExecutor(AppContext.getInstance().getExecutor(), new Cursor[]{cursor});
    }


    /**
     * Nothing to release: showSongs keeps converted objects in songList, not the cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * In selection mode, Back restores the normal header, unchecks select-all without firing its
     * listener and brings the play panel back. Play-all is enabled only if the list has items.
     * Otherwise Back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isSelectionMode()) {
            headerToolbarContainer.setVisibility(View.VISIBLE);
            emptyViewStub.setVisibility(View.GONE);
            adapter.exitSelectionMode();
            setToolbarScrollable(songList.size() != 0, collapsingToolbar);
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(false);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
            bottomViewStub.setVisibility(View.GONE);
            playPanel.setVisibility(View.VISIBLE);
            playAllButton.setEnabled(songList != null && songList.size() != 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both play-all controls reuse onItemLongClick(0), so they always start again from the first
     * item with the full list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 播放全部
            case R.id.btnPlayAll:
                actionListener.onItemLongClick(0);
                MusicAnalytics.logEventName("MU_008");
                break;
            // 播放全部
            case R.id.ivPlayAllSmall:
                actionListener.onItemLongClick(0);
                MusicAnalytics.logEventName("MU_008");
                break;
            case R.id.ivBack:
            case R.id.ivBackSelect: {
                onBackPressed();
                break;
            }
            case R.id.ivSearch:
                startActivity(new Intent(this, SearchActivityFunPlayer.class));
                MusicAnalytics.logEventName("MU_001");
                break;
            // 删除一项
            case R.id.btnDeleteFormThis:
                showDeleteDialog();
                MusicAnalytics.logEventWithParam("MU_011", "longpress", "1");
                break;
            case R.id.ivSet:
                startActivity(new Intent(this, SettingsActivityFunPlayer.class));
                MusicAnalytics.logEventName("MU_032");
                break;
            // 添加一项
            case R.id.btnAdToOtherSongList:
                // The arguments -1L and true are passed as they stand to the base class's dialog.
                showAddToPlaylistDialog(-1L, true);
                MusicAnalytics.logEventWithParam("MU_011", "longpress", "2");
                break;
        }

    }

    /**
     * The message depends on the type, and only type 3 sets a title; type 6 has no bottom panel to
     * open this. The positive button calls the base class's updateSongCount(true, new long[0]).
     */
    private void showDeleteDialog() {
        String title = "";
        String content = "";
        String btnLeft = this.getResources().getString(R.string.dialog_left_text);
        if (listType == 1) {
            content = this.getResources().getString(R.string.delete_song);
        } else if (listType == 0) {
            content = this.getResources().getString(R.string.delete_artist);
        } else if (listType == 3) {
            content = this.getResources().getString(R.string.str_ignore_hint);
            title = this.getResources().getString(R.string.ignore_hint);
        }

        // The setButtonMode call below applies to the dialog that showWithSubtitle returns.
        DialogButtons.showWithSubtitle(this, null, content, title, btnLeft, this.getResources().getString(R.string.dialog_right_text), null, new OverseaDialogBtnContainer.OnButtonClickListener() {
            @Override
            public void onClick() {
                MusicCommonActivityFunPlayer.this.updateSongCount(true, new long[0]);
            }
        }).setButtonMode(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs only when the user toggles the checkbox, since the code paths detach it before setting
     * it. Both buttons follow the checkbox: unchecking disables them even if some rows stay
     * selected.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isSelectAll) {
        adapter.selectAll(isSelectAll);
        if (deleteThisButton != null) {
            deleteThisButton.setEnabled(isSelectAll);
        }

        if (addToListButton != null) {
            addToListButton.setEnabled(isSelectAll);
        }

    }

    /**
     * Tears down in order: the scroll listener, the filter task, the comparator, the list's layout
     * behavior, the adapter, the sort task and then the loader. This keeps late callbacks from
     * reaching released views.
     */
    @Override
    protected void onDestroy() {
        if (appBar == null) {
            // Finished in onCreate for want of a type: no view was built.
            super.onDestroy();
            return;
        }
        appBar.removeOnOffsetChangedListener(offsetListener);
        if (folderFilterTask != null && folderFilterTask.getStatus() == AsyncTask.Status.RUNNING) {
            folderFilterTask.cancel(true);
            folderFilterTask = null;
        }

        // The setBehavior call that follows casts the list's layout params to CoordinatorLayout's
        // and detaches the behavior attached to them.
        itemSorter = null;
        ((CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams()).setBehavior(null);
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        // Cancelled whatever its status, so a pending or running sort never posts to a destroyed
        // screen.
        if (songSortTask != null) {
            songSortTask.cancel(true);
            songSortTask = null;
        }

        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
            loaderManager = null;
        }

        recyclerView = null;
        super.onDestroy();
    }

    /**
     * The conversion runs in doInBackground on the shared executor, and the result is applied to
     * views in onPostExecute on the main thread.
     */
    private class SongSortTask extends AsyncTask {
        private SongSortTask() {
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs array holds the single cursor that startSortTask passed in.
            return this.buildSongList((Cursor[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.showSongs((List) o);
        }

        /**
         * Returns null for no cursor, no rows or any exception; showSongs treats null like an
         * empty list.
         */
        protected List buildSongList(Cursor... cursors) {
            List list = null;
            if (cursors != null && cursors.length != 0) {
                try {
                    Cursor cursor = cursors[0];
                    List items = MediaQuery.cursorToList(MusicCommonActivityFunPlayer.this.listType, cursor);
                    if (items == null || items.size() == 0) {
                        return null;
                    }

                    // Created once on the first sort and reused for later loads; onDestroy clears
                    // it.
                    if (MusicCommonActivityFunPlayer.this.itemSorter == null) {
                        MusicCommonActivityFunPlayer.this.itemSorter = new ItemComparator(AppContext.getInstance().getContext(), MusicCommonActivityFunPlayer.this.listType);
                    }

                    // 是folder的话，分类排序
                    if (listType == 3) {
                        // 首先进行分组。
                        ArrayList<StorageData> folders = MediaQuery.groupByFolder((ArrayList<StorageData>) items);
                        // 置顶
                        String dataJson = AppContext.getInstance().getPreferences().getString(Constants.remoteFolderKey, null);
                        // Folders whose path equals the title of an entry in the saved
                        // remote-folder JSON are moved to a pinned list. For example, with folders
                        // A, B and C and one entry titled B, the result is B followed by A and C
                        // sorted by itemSorter.
                        List<StorageData> headerList = null;
                        ArrayList<RemoteFolder> remoteList = null;
                        if (!TextUtils.isEmpty(dataJson)) {
                            try {
                                remoteList = new Gson().fromJson(dataJson, new TypeToken<ArrayList<RemoteFolder>>() {
                                }.getType());
                                if (remoteList != null && remoteList.size() > 0) {
                                    for (int i = 0; i < remoteList.size(); i++) {
                                        RemoteFolder folder = remoteList.get(i);
                                        String folderPath = folder.title;

                                        if (!TextUtils.isEmpty(folderPath)) {
                                            ListIterator<StorageData> listIterator = folders.listIterator();
                                            while (listIterator.hasNext()) {
                                                StorageData storage = listIterator.next();
                                                // Each entry pins at most one folder, because the
                                                // loop breaks on the first match. Removing through
                                                // the iterator keeps the pinned folder out of the
                                                // normal sort.
                                                if (folderPath.equals(storage.path)) {
                                                    if (headerList == null) {
                                                        headerList = new ArrayList<StorageData>();
                                                    }
                                                    // The pinned folder takes its display name, icon and
                                                    // sort key from the entry's fileName, url and size,
                                                    // and is marked with type 1.
                                                    storage.type = 1;
                                                    storage.sort = folder.size;
                                                    storage.icon = folder.url;
                                                    storage.folderName = folder.fileName;
                                                    listIterator.remove();
                                                    headerList.add(storage);
                                                    break;
                                                }

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // If the JSON fails to parse, the catch lets any folders already pinned
                        // stay pinned, and the rest are still sorted here.
                        Collections.sort(folders, itemSorter);

                        if (headerList != null && headerList.size() > 0) {
                            // Pinned folders use StorageData's own ordering, not itemSorter, and
                            // go in front of the sorted folders.
                            Collections.sort(headerList);
                            folders.addAll(0, headerList);
                        }
                        list = folders;
                    } else if(listType==6){
                        // The type 6 query returns files; grouping turns them into folders, sorted
                        // like the others but with nothing pinned.
                        ArrayList<StorageData> classList = MediaQuery.groupByFolder((ArrayList<StorageData>) items);
                        Collections.sort(classList, itemSorter);
                        list = classList;
                    } else {
                        // Artists and songs are sorted as converted, with no grouping.
                        Collections.sort(items, itemSorter);
                        list = items;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return list;
        }

        /**
         * Skipped once the activity is finishing or destroyed, since the views may be gone.
         */
        protected void showSongs(List songs) {
            if (!MusicCommonActivityFunPlayer.this.isDestroyed() && !MusicCommonActivityFunPlayer.this.isFinishing()) {
                // Passes 0 to the adapter's setLoadState before the data changes.
                MusicCommonActivityFunPlayer.this.adapter.setLoadState(0);
                MusicCommonActivityFunPlayer.this.setToolbarScrollable(songs != null && songs.size() != 0, MusicCommonActivityFunPlayer.this.collapsingToolbar);
                MusicCommonActivityFunPlayer.this.playAllButton.setEnabled(songs != null && songs.size() != 0);
                if (songs != null && songs.size() != 0) {

                    int duration = 0;
                    // For folders the extra counter gets the sum of songCount, and for artists the
                    // sum of trackCount. For example, two artists with 4 and 6 tracks give 10,
                    // while the count shows 2. The sum is kept in an int.
                    if (listType == 3 || listType == 6) {
                        List<StorageData> folders = (List<StorageData>) songs;
                        for (StorageData storage : folders) {
                            duration = (int) (storage.songCount + duration);
                        }
                        durationTop.setText(String.valueOf(duration));
                        durationBottom.setText(String.valueOf(duration));
                    } else if (listType == 0) {
                        List<ArtistInfoEntry> infoEntries = (List<ArtistInfoEntry>) songs;
                        for (int i = 0; i < infoEntries.size(); i++) {
                            duration = (int) (duration + infoEntries.get(i).trackCount);
                        }
                        durationTop.setText(String.valueOf(duration));
                        durationBottom.setText(String.valueOf(duration));
                    }

                    // songList is cleared and refilled in place because the adapter holds this
                    // same instance; replacing the field would leave the adapter on the old list.
                    MusicCommonActivityFunPlayer.this.firstPlayPending = true;
                    MusicCommonActivityFunPlayer.this.songList.clear();
                    MusicCommonActivityFunPlayer.this.songList.addAll(songs);
                    MusicCommonActivityFunPlayer.this.songCountTop.setText(String.valueOf(MusicCommonActivityFunPlayer.this.songList.size()));
                    MusicCommonActivityFunPlayer.this.songCountBottom.setText(String.valueOf(MusicCommonActivityFunPlayer.this.songList.size()));
                    MusicCommonActivityFunPlayer.this.adapter.notifyDataSetChanged();
                } else {
                    // An empty or failed load clears the list and zeros the counters, and the next
                    // tap again rebuilds the queue.
                    MusicCommonActivityFunPlayer.this.firstPlayPending = true;
                    MusicCommonActivityFunPlayer.this.songList.clear();
                    MusicCommonActivityFunPlayer.this.adapter.notifyDataSetChanged();
                    MusicCommonActivityFunPlayer.this.songCountTop.setText(String.valueOf(MusicCommonActivityFunPlayer.this.songList.size()));
                    MusicCommonActivityFunPlayer.this.songCountBottom.setText(String.valueOf(MusicCommonActivityFunPlayer.this.songList.size()));
                    if (listType == 3 || listType == 6 || listType == 0) {
                        MusicCommonActivityFunPlayer.this.durationTop.setText(String.valueOf(0));
                        MusicCommonActivityFunPlayer.this.durationBottom.setText(String.valueOf(0));
                    }
                }

            }
        }
    }

    /**
     * Builds the type 6 filter off the main thread from the ignore-directory table, then restarts
     * the loader with it.
     */
    class FolderFilterTask extends AsyncTask {
        FolderFilterTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return this.buildFolderFilter((Void[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            this.applyFilter((String) o);
        }

        /**
         * Locking on the class makes overlapping filter builds run one at a time. Each row's first
         * column is read as a folder path.
         */
        protected String buildFolderFilter(Void... args) {
            synchronized (MusicCommonActivityFunPlayer.FolderFilterTask.class) {
                String result = null;
                Cursor cursor = null;

                try {
                    // MediaQuery.ignoreDirUri is queried with a null projection and no filter, so
                    // every row is read.
                    cursor = AppContext.getInstance().getContext().getContentResolver().query(MediaQuery.ignoreDirUri, null, null, null, null);
                    // An empty table gives null, which onCreateLoader turns into "1=0".
                    if (cursor != null && cursor.getCount() != 0) {
                        ArrayList<String> paths = new ArrayList<String>();

                        while (cursor.moveToNext()) {
                            paths.add(cursor.getString(0));
                        }

                        StringBuilder builder = new StringBuilder();

                        for (int i = 0; i < paths.size(); ++i) {
                            // 转义单引号，防止路径破坏查询语句
                            String path = paths.get(i) == null ? null : paths.get(i).replace("'", "''");
                            // Each path matches files directly inside it but not in subfolders.
                            // For example, /a/b gives "_data LIKE '/a/b/%' AND _data NOT LIKE
                            // '/a/b/%/%'", and the clauses for all paths are joined with OR. Since
                            // SQL AND binds tighter than OR, each pair stays grouped, and
                            // onCreateLoader wraps the whole string in brackets. A single quote is
                            // doubled first, so O'Neil becomes O''Neil.
                            builder.append("_data").append(" LIKE '").append(path).append("/%'").append(" AND ").append("_data").append(" NOT LIKE '").append(path).append("/%/%'");
                            // Adds OR between clauses, never after the last one.
                            if (paths.size() - 1 > i) {
                                builder.append(" OR ");
                            }
                        }

                        result = builder.toString();
                    } else {
                        // An exception also leaves the result null, and the cursor is closed in
                        // either case.
                        result = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return result;
            }
        }

        /**
         * Passes the filter through the loader bundle, which onCreateLoader reads under
         * ignoreFileKey.
         */
        protected void applyFilter(String selection) {
            super.onPostExecute(selection);
            if (!MusicCommonActivityFunPlayer.this.isDestroyed() && !MusicCommonActivityFunPlayer.this.isFinishing()) {
                // The restart is skipped if the activity is finishing or destroyed.
                Bundle bundle = new Bundle();
                bundle.putString(ignoreFileKey, selection);
                MusicCommonActivityFunPlayer.this.loaderManager.restartLoader(loaderId, bundle, MusicCommonActivityFunPlayer.this);
            }

        }
    }
}
