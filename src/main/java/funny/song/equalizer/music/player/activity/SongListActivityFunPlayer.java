/*
 * Shows the songs of one playlist (favorites, recently added, recently played or a custom list),
 * chosen by the intent's id and shared_name extras, and lets the user play, multi-select, remove,
 * rename or delete it. Every resume reloads the list. The recently added kind restarts a
 * CursorLoader on MediaStore directly, while the other kinds first run SongIdQueryTask on the app
 * executor to turn the stored song ids into a selection and an instr-based sort order, which
 * refreshList hands to the loader. onCursorLoaded passes each non-empty cursor to SongLoadTask,
 * which reads rows off the main thread and then refills the shared songList before notifying the
 * adapter. onItemRemoved enters selection mode and onBackPressed leaves it, swapping the header
 * and bottom stubs and dimming the top-card buttons.
 */
package funny.song.equalizer.music.player.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmezo.viewsdk.dialog.CheckBoxDialog;
import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.InputDialogs;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.MusicCommitRecyclerViewAdapter;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.RecentMusicItem;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.GridImageLoader;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MaxLengthFilter;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.MusicPlayPanel;
import funny.song.equalizer.music.player.view.SongListHeaderBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌单详情页：收藏、最近添加、最近播放和自定义歌单都通过这里展示
 */
public class SongListActivityFunPlayer extends DeleteFunPlayerBaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeleteFunPlayerBaseActivity.MenuActionListener {

    private final String tag = "SongListActivityFunPlayer";
    private ImageView searchButton;//搜索按钮
    private ImageView backButton;//后退按钮
    private ImageView addButton;//添加歌曲按钮
    private ImageView deleteListButton;//删除歌曲列表按钮，收藏、最新添加和最近播放无效
    private ImageView editButton;//编辑歌曲列表名称按钮，收藏、最新添加和最近播放无效
    private ImageView coverImage;//歌单的封面
    private View playAllView;//全部播放按钮
    private CardView topCard;//最上面的歌单信息卡片
    private View titleContent;
    private TextView nameText;//歌单的名字
    private TextView subTitleText;//标题上面的歌单名称
    private TextView titleText;//标题
    private TextView deleteFromThisButton;//移除按钮
    private TextView addToOtherButton;//添加到其他列表按钮
    private AppCompatCheckBox allChoiceCheckBox;//全选按钮
    private RecyclerView songRecycler;//歌曲列表
    private ViewStub headerSelectedStub;//header在多选模式下面的布局，在需要的时候调用
    private ViewStub bottomStub;//底部按钮，在多选模式下可见
    private InputDialogs renameDialog;
    private CheckBoxDialog removeDialog;
    /**
     * Holds seconds read from preferences, and only for kind 2; it stays 0 for other kinds and is
     * handed to the adapter as its divider boundary.
     */
    private long recentAddTime;//上次浏览最近添加的时间
    private SongListHeaderBehavior headerBehavior;
    private long playlistId;//歌单id
    private String playlistName;//歌单名称
    /**
     * Cached grid cover, set only in updateCover's kind 4 case; onDestroy recycles it when it is
     * not already recycled.
     */
    private Bitmap coverBitmap = null;

    /**
     * Latest background reader; a running one is cancelled before a new cursor starts another, and
     * onDestroy cancels whatever remains.
     */
    private SongLoadTask songLoadTask;
    private MusicCommitRecyclerViewAdapter adapter;
    private LoaderManager loaderManager;
    /**
     * One id shared by every restartLoader call and by destroyLoader, so each restart replaces the
     * same loader rather than adding one.
     */
    private int loaderId = 1;//loader 的id
    private int lastPosition = -1;
    private int playlistKind;//歌曲列表类型,上个页面传递过来
    private boolean selectionMode = false;//是否进入多选模式
    private boolean hasLoaded = false;
    private boolean freshStart = false;
    private boolean emptyListShown = false;
    /**
     * Reset to true whenever the list is replaced, so the next tap rebuilds the whole queue
     * through playAll instead of only jumping to a position.
     */
    private boolean firstPlayPending = true;//是否是第一次点击item进入队列播放


    /**
     * LoaderCallbacks is used raw, so the data arrives as Object; onCreateLoader only ever builds
     * a CursorLoader, which is why the cast to Cursor holds.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader, (Cursor) cursor);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        hasLoaded = false;
        // A missing extra gives -1, which ends the activity a few lines below.
        playlistId = intent.getLongExtra("id", -1);
        // playlistKind values used in this class are: 1 favorites, 2 recently added, 3 recently
        // played, and 4 (the default) a custom playlist.
        playlistKind = intent.getIntExtra("shared_name", 4);
        playlistName = intent.getStringExtra("play_list_name");
        Logger.debug(tag, " playlist id = " + playlistId);
        if (playlistId == -1) {
            finish();
        }
        // listType is a base-class field: recently played maps to 4 and every other kind to 1, and
        // onClick's add button acts only when it is 1.
        if (playlistKind == 3) {
            listType = 4;
        } else {
            listType = 1;
        }
        setContentView(R.layout.activity_song_list_other);
        // Kept in a field so reloadSongs, refreshList and onDestroy all work through the same
        // manager.
        loaderManager = getLoaderManager();
        AppContext appContext = AppContext.getInstance();
        SharedPreferences sharedPreferences = appContext.getPreferences();
        if (playlistKind == 2) {
            // The previous visit time is only needed for the recently-added list, where it becomes
            // the adapter's divider boundary in initViews. It must be read before
            // initViews runs.
            this.recentAddTime = sharedPreferences.getLong("last_recent_add_time", 0);
        }
        // initViews binds every view field, so it must run before coverImage is used on the
        // next lines and before any loader callback arrives.
        initViews();
        // True only on a first launch, not when the activity is recreated from saved state.
        freshStart = savedInstanceState == null;
        coverImage.setVisibility(View.VISIBLE);
        // Listens for the player's metadata and play-state broadcasts with the base-class
        // playbackReceiver, which onDestroy unregisters and nulls.
        IntentFilter filter = new IntentFilter();
        filter.addAction("funny.song.equalizer.music.player.metachanged");
        filter.addAction("funny.song.equalizer.music.player.playstatechanged");
        registerReceiver(playbackReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time is stored in seconds (currentTimeMillis / 1000) to match MediaStore's
        // DATE_ADDED. The read of this value in onCreate happens before this write, so the divider
        // reflects the previous visit. Only the recently added list marks a visit.
        if (playlistKind == 2) {
            AppContext.getInstance().getPreferences().edit().putLong("last_recent_add_time", System.currentTimeMillis() / 1000).apply();
        }
        // Runs on every resume, the first one included, so loading starts here rather than in
        // onCreate.
        reloadSongs();
    }


    /**
     * Kind 2 needs no id lookup, because onCreateLoader builds its whole query with null args. The
     * other kinds read selection and sortOrder from args, so they must first pass through
     * SongIdQueryTask and refreshList, which supply a bundle. onMediaEject reuses this same path.
     */
    private void reloadSongs() {
        //重新加载列表数据：最近添加直接重启loader，其他列表先查询歌曲id
        if (playlistKind == 2) {
            loaderManager.restartLoader(loaderId, null, this);
        } else {
            //查询歌单id对应的歌曲id 并创建查询语句
            new SongIdQueryTask().executeOnExecutor(AppContext.getInstance().getExecutor(), new Long[]{playlistId});
        }
    }

    /**
     * Kinds 1, 3 and 4 get a dialog whose delete-source checkbox state is passed to removeSong
     * together with this playlist id; kind 2 and any other value fall back to the base-class
     * confirmation.
     */
    @Override
    protected void confirmDeleteSong(final MusicItem item) {
        //最新添加移除的时候不提供是否要删除源文件的选项，其他的歌单会提供是否要删除源文件的选项
        if (playlistKind == 1 || playlistKind == 4 || playlistKind == 3) {
            removeDialog = CheckBoxDialog.create(this, getString(R.string.remove_from_songlist), null,
                    false, getResources().getString(R.string.delete_source_also),
                    null, getString(R.string.dialog_left_text), getString(R.string.dialog_right_text),
                    null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                        @Override
                        public void onClick() {
                            // The dialog is kept in a field so this callback can read its checkbox
                            // state at the moment of the click.
                            removeSong(removeDialog.getCheckBox().isChecked(), item, playlistId);

                        }
                    });
            removeDialog.setButtonMode(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
            removeDialog.show();
        } else {
            super.confirmDeleteSong(item);
        }
    }


    /**
     * In selection mode, back undoes everything onItemRemoved changed: it restores the toolbar,
     * hides both stubs, shows the play panel and brings the dimmed buttons back to full alpha and
     * clickability. Outside selection mode the screen closes normally.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isSelectionMode()) {
            //退出多选模式
            boolean change = songList != null && songList.size() != 0;
            headerBehavior.setScrollEnabled(change);
            if (!change) {
                headerBehavior.expandHeader();
            }
            playAllView.setEnabled(change);
            adapter.exitSelectionMode();
            backButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            headerSelectedStub.setVisibility(View.GONE);
            // The listener is detached while unchecking, so this reset does not reach
            // onCheckedChanged, which would call adapter.selectAll(false).
            if (allChoiceCheckBox != null) {
                allChoiceCheckBox.setOnCheckedChangeListener(null);
                allChoiceCheckBox.setChecked(false);
                allChoiceCheckBox.setOnCheckedChangeListener(this);
            }
            bottomStub.setVisibility(View.GONE);
            playPanel.setVisibility(View.VISIBLE);
            addButton.setClickable(true);
            deleteListButton.setClickable(true);
            editButton.setClickable(true);
            addButton.setImageAlpha(255);
            deleteListButton.setImageAlpha(255);
            editButton.setImageAlpha(255);
            playAllView.setAlpha(1f);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds every view, picks the adapter category and button visibility by kind, and finds the
     * header behavior; onCreate runs it before any loader or receiver callback can touch these
     * fields.
     */
    private void initViews() {
        playPanel = (MusicPlayPanel) findViewById(R.id.bottomPlayPanel);
        playPanel.setBottomListener(this);
        bottomStub = (ViewStub) findViewById(R.id.bottomContainer);
        headerSelectedStub = (ViewStub) findViewById(R.id.headerSelectedContainer);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        topCard = (CardView) findViewById(R.id.songlistTop);
        titleContent = findViewById(R.id.title_content);
        playAllView = findViewById(R.id.tvPlayAll);
        playAllView.setOnClickListener(this);
        deleteListButton = (ImageView) findViewById(R.id.ivDeleteSongList);
        deleteListButton.setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tvTitle);
        addButton = (ImageView) findViewById(R.id.ivAdd);
        editButton = (ImageView) findViewById(R.id.ivEdit);
        editButton.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.songlistName);
        subTitleText = (TextView) findViewById(R.id.tvSubTitle);
        songCountFooter = (TextView) findViewById(R.id.tvCount);
        // Placeholder text until a load writes the real total.
        songCountFooter.setText(getResources().getString(R.string.songTotalNumber_empty));
        songCountHeader = (TextView) findViewById(R.id.ivSubCount);
        // For built-in kinds updateTitle replaces playlistName with a fixed string, so the add
        // screen title and the rename comparison later see the shown name.
        updateTitle();
        addButton.setOnClickListener(this);
        updateCover();
        songRecycler = (RecyclerView) findViewById(R.id.recycleViewSongList);
        MusicUtils.initRecyclerView(songRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        songRecycler.setLayoutManager(linearLayoutManager);
        // The adapter is built over songList, and every reload clears and refills that list before
        // calling notifyDataSetChanged.
        adapter = new MusicCommitRecyclerViewAdapter(this, songList, this);
        adapter.setLayoutManager(linearLayoutManager);
        adapter.setLoadState(0);
        // Recently added uses category 5 and the previous-visit time as divider boundary; every
        // other kind uses category 4.
        if (playlistKind == 2) {
            adapter.setCategory(5);
            adapter.setDividerBoundary(recentAddTime);
            //最近添加隐藏添加、删除和编辑按钮
            addButton.setVisibility(View.GONE);
            deleteListButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else if (playlistKind == 1) {
            //设置收藏音乐图标
            adapter.setCategory(4);
            // Favorites keep the add button with a favorite icon. Delete and edit are INVISIBLE
            // rather than GONE, so they keep their layout space, while kinds 2 and 3 remove all
            // three buttons.
            Drawable drawable = getResources().getDrawable(
                    R.drawable.ic_add_favorite);
            addButton.setImageDrawable(drawable);
            deleteListButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        } else if (playlistKind == 3) {
            addButton.setVisibility(View.GONE);
            deleteListButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            adapter.setCategory(4);
        } else {
            adapter.setCategory(4);
        }
        // A blank TextView of fixed height acts as the list header and leaves space above the
        // first song.
        TextView tv = new TextView(this);
        tv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.divider_header_30dp)));
        adapter.setHeaderView(tv);
        songRecycler.setAdapter(adapter);
        // Header scrolling starts disabled and is turned on only once a load finds songs;
        // headerBehavior stays null when the card's behavior is not a SongListHeaderBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) topCard.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof SongListHeaderBehavior) {
            headerBehavior = (SongListHeaderBehavior) behavior;
            headerBehavior.setScrollEnabled(false);
        }

    }

    /**
     * Only kind 4 shows the name from the intent; kinds 1 to 3 overwrite playlistName with a
     * string resource, and any other value leaves both texts unset.
     */
    private void updateTitle() {
        if (playlistKind == 4) {
            nameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (playlistKind == 1) {
            playlistName = getResources().getString(R.string.favorite_music_playlist);
            nameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (playlistKind == 2) {
            playlistName = getResources().getString(R.string.recent_add_list);
            nameText.setText(playlistName);
            subTitleText.setText(playlistName);
        } else if (playlistKind == 3) {
            playlistName = getResources().getString(R.string.recent_play_list);
            nameText.setText(playlistName);
            subTitleText.setText(playlistName);
        }
    }

    /**
     * Built-in kinds get a fixed drawable. A custom list first tries GridImageLoader's cached
     * bitmap for its id and, if that is missing or recycled, falls back to the intent's
     * image_res_id extra, or to the history drawable when that extra is absent. Any other kind
     * leaves the cover unset.
     */
    private void updateCover() {
        //根据列表类型来显示封面
        AppContext appContext = AppContext.getInstance();
        switch (playlistKind) {
            case 1:
                coverImage
                        .setImageBitmap(appContext.loadRawResourceBitmap(R.drawable.album_img_red_favorite));
                break;
            case 2:
                coverImage
                        .setImageBitmap(appContext.loadRawResourceBitmap(R.drawable.album_img_blue_recent));
                break;
            case 3:
                coverImage
                        .setImageBitmap(appContext.loadRawResourceBitmap(R.drawable.album_img_green_history));
                break;
            case 4:
                coverBitmap = GridImageLoader.getInstance().getCachedBitmap(playlistId);
                if (coverBitmap == null || coverBitmap.isRecycled()) {
                    int resId = getIntent().getIntExtra("image_res_id", R.drawable.album_img_green_history);
                    coverImage.setImageBitmap(appContext.loadRawResourceBitmap(resId));
                } else {
                    coverImage.setImageBitmap(coverBitmap);
                }
                break;
            default:
                break;
        }
        // Applied for every kind, after the bitmap has been set.
        this.applyCardShadow(R.id.iv_cover);
    }


    /**
     * Gives the base class this screen's adapter.
     */
    @Override
    protected MusicCommitRecyclerViewAdapter getSongAdapter() {
        return adapter;
    }


    @Override
    public void onItemClick(Object object) {

    }


    /**
     * Enters selection mode. ViewStub.inflate works only once, so on a later entry it throws; the
     * catch then only makes the stub's inflated view visible again, and the listeners wired on the
     * first entry stay in place.
     */
    @Override
    public void onItemRemoved(Object object) {
        try {
            View selectHeader = headerSelectedStub.inflate();
            selectHeader.findViewById(R.id.ivBackSelect).setOnClickListener(this);
            allChoiceCheckBox = (AppCompatCheckBox) selectHeader.findViewById(R.id.all_choice);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            headerSelectedStub.setVisibility(View.VISIBLE);
        }

        try {
            View bottom = bottomStub.inflate();
            addToOtherButton = (TextView) bottom.findViewById(R.id.btnAdToOtherSongList);
            deleteFromThisButton = (TextView) bottom.findViewById(R.id.btnDeleteFormThis);
            if (playlistKind == 2) {
                //最近添加状态下没有移除选项
                deleteFromThisButton.setVisibility(View.GONE);
            } else {
                deleteFromThisButton.setText(getResources().getString(R.string.remove));
                deleteFromThisButton.setOnClickListener(this);
            }
            addToOtherButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            bottomStub.setVisibility(View.VISIBLE);
        }

        // The top buttons are dimmed to alpha 76 out of 255, about 30 percent, and made
        // unclickable; onBackPressed restores 255 and clickability.
        playPanel.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        addButton.setImageAlpha(76);
        deleteListButton.setImageAlpha(76);
        editButton.setImageAlpha(76);
        playAllView.setAlpha(0.6f);
        addButton.setClickable(false);
        deleteListButton.setClickable(false);
        editButton.setClickable(false);
        playAllView.setEnabled(false);
        MusicAnalytics.logEventName("MU_041");
    }


    /**
     * The first tap after any reload queues the whole songList, starting at the tapped position.
     * Later taps only jump within the queue already sent, until a reload sets firstPlayPending
     * again.
     */
    @Override
    public void onItemSelected(int position) {
        if (firstPlayPending) {
            MusicUtils.playAll(this, songList, position, playlistId);
            firstPlayPending = false;
        } else {
            MusicUtils.playAtPosition(this, position, playlistId);
        }
    }

    /**
     * Always rebuilds the queue from songList starting at position and leaves firstPlayPending
     * unchanged; play-all calls this with position 0.
     */
    @Override
    public void onItemLongClick(int position) {
        MusicUtils.playAll(this, songList, position, playlistId);
    }


    /**
     * The bottom buttons are null until selection mode first inflates them, hence the checks. The
     * check-box listener is detached while syncing, so setChecked does not loop back into
     * adapter.selectAll.
     */
    @Override
    public void onStateChanged(boolean allChecked, boolean hasChecked) {
        if (hasChecked) {
            if (addToOtherButton != null) {
                addToOtherButton.setEnabled(true);
            }
            if (deleteFromThisButton != null) {
                deleteFromThisButton.setEnabled(true);
            }
        } else {
            if (addToOtherButton != null) {
                addToOtherButton.setEnabled(false);
            }
            if (deleteFromThisButton != null) {
                deleteFromThisButton.setEnabled(false);
            }
        }
        if (allChoiceCheckBox != null) {
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(allChecked);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
        }

    }

    /**
     * Runs after the base class changes songList and recomputes play-all, header scrolling and
     * both counts; this method only disables play-all and never re-enables it. With 12 songs, both
     * header and footer show songTotalNumber formatted with 12.
     */
    @Override
    protected void onSongListChanged() {
        if (songList != null && songList.size() == 0) {
            playAllView.setEnabled(false);
        }
        boolean change = songList != null && songList.size() != 0;
        headerBehavior.setScrollEnabled(change);
        if (!change) {
            headerBehavior.expandHeader();
        }
        songCountHeader.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
        songCountFooter.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
    }

    /**
     * The clicked view's tag carries the row position, and an empty id array is passed along with
     * it.
     */
    @Override
    public void onMenuClick(View v) {
        showSongMenu(v, (Integer) v.getTag(), new long[0]);
    }


    /**
     * Reloads through the same path as onResume.
     */
    @Override
    protected void onMediaEject() {
        reloadSongs();
    }

    /**
     * Kinds 1, 3 and 4 take selection and sortOrder from args, which SongIdQueryTask built, so
     * args must be non-null for them. Kind 2 queries all audio with the ignore filter, a null
     * projection (all columns, date_added among them) and newest-added order. Any other kind gets
     * an unfiltered, unsorted query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //根据列表类型来创建loader cursor 的查询条件
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = MediaQuery.songSizeProjection;
        String selection = null;
        String sort = null;
        if (playlistKind == 4 || playlistKind == 1) {
            selection = args.getString("selection");
            sort = args.getString("sortOrder");
        } else if (playlistKind == 2) {
            String ignoreSelection = MediaQuery.getIgnoreSelection(false);
            // An empty filter becomes 1=1, so the selection is always a valid condition that is
            // always true.
            if (TextUtils.isEmpty(ignoreSelection)) {
                ignoreSelection = "1=1";
            }
            selection = ignoreSelection;
            projection = null;
            // The sort string goes into the ORDER BY clause, so the appended LIMIT caps the result
            // at the 300 most recently added rows.
            sort = "date_added DESC LIMIT 300";
        } else if (playlistKind == 3) {
            selection = args.getString("selection");
            sort = args.getString("sortOrder");
        }

        return new CursorLoader(this,
                uri, projection, selection,
                null, sort);

    }

    /**
     * No cursor is held here; the cursor is either closed in onCursorLoaded or closed by
     * SongLoadTask after reading.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }


    /**
     * A null cursor is ignored. An empty one clears the list right here and is closed, while a
     * non-empty one is handed to SongLoadTask, which closes it after reading. Any exception is
     * only printed.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        //加载完成，展示歌单详情
        try {
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    firstPlayPending = true;
                    songList.clear();
                    // change is always false after the clear, so scrolling is disabled, the header
                    // expanded and play-all disabled.
                    boolean change = songList != null && songList.size() != 0;
                    headerBehavior.setScrollEnabled(change);
                    if (!change) {
                        headerBehavior.expandHeader();
                    }
                    //当前状态为空的时候也要进行相应的操作
                    if (songRecycler.getVisibility() != View.VISIBLE) {
                        songRecycler.setVisibility(View.VISIBLE);
                    }
                    adapter.setLoadState(0);
                    adapter.notifyDataSetChanged();
                    emptyListShown = true;
                    songCountHeader.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
                    songCountFooter.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
                    playAllView.setEnabled(change);
                    cursor.close();
                    return;
                }
                // Only a task in the RUNNING state is cancelled; a PENDING one is left queued
                // while the field is overwritten.
                if (songLoadTask != null && songLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    songLoadTask.cancel(true);
                    songLoadTask = null;
                }
                songLoadTask = new SongLoadTask();
                songLoadTask.executeOnExecutor(AppContext.getInstance().getExecutor(), new Cursor[]{cursor});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the select-all box reaches this, because every programmatic update detaches the
     * listener first. It selects or clears every row and sets both bottom buttons to match.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        adapter.selectAll(b);
        if (deleteFromThisButton != null) {
            deleteFromThisButton.setEnabled(b);
        }
        if (addToOtherButton != null) {
            addToOtherButton.setEnabled(b);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The toolbar back icon and the selection header's back icon both go through
            // onBackPressed, so in selection mode either one leaves selection mode first.
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.ivSearch:
                Intent searchIntent = new Intent(SongListActivityFunPlayer.this, SearchActivityFunPlayer.class);
                startActivity(searchIntent);
                MusicAnalytics.logEventName("MU_001");
                break;
            case R.id.ivAdd:
                //只有自定义歌单可以直接添加歌曲
                if (listType == 1) {
                    Intent intent = new Intent(this, MultiSelectActivityFunPlayer.class);
                    Bundle bundle = new Bundle();
                    // Builds a NOT IN clause of the ids already in this list and passes it as
                    // audio_id. For ids 5, 8 and 13 it reads " NOT IN (5,8,13 )", and an empty
                    // list gives " NOT IN ( )".
                    StringBuilder builder = null;
                    if (songList != null) {
                        builder = new StringBuilder();
                        builder.append(" NOT IN (");
                        int size = songList.size();
                        for (int i = 0; i < size; i++) {
                            builder.append(((MusicItem) songList.get(i)).id);
                            if (i < size - 1) {
                                builder.append(',');
                            }
                        }
                        builder.append(" )");
                    }
                    bundle.putLong("playlist_id", playlistId);
                    bundle.putString("title", playlistName);
                    if (builder != null) {
                        bundle.putString("audio_id", builder.toString());
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                    MusicAnalytics.logEventName("MU_044");
                }
                break;
            case R.id.ivBackSelect:
                onBackPressed();
                break;
            case R.id.tvPlayAll:
                // Play all is a long click on position 0, so it always rebuilds the queue from the
                // top.
                onItemLongClick(0);
                MusicAnalytics.logEventName("MU_008");
                break;
            case R.id.btnAdToOtherSongList:
                showAddToPlaylistDialog(-1, true);
                MusicAnalytics.logEventWithParam("MU_011", "longpress","2");
                break;
            case R.id.btnDeleteFormThis:
                removeSelected();
                MusicAnalytics.logEventWithParam("MU_011", "longpress","1");
                break;
            // Edit and delete act only while their buttons are visible and clickable; selection
            // mode makes them unclickable.
            case R.id.ivEdit:
                showRenameDialog();
                MusicAnalytics.logEventName("MU_010");
                break;
            case R.id.ivDeleteSongList:
                confirmDeleteList();
                break;
            default:
                break;
        }
    }


    /**
     * The dialog opens with the current name, the cursor at its end, and input capped by
     * MaxLengthFilter at Constants.sizeLimit. OK starts RenamePlaylistTask only when the text is
     * non-empty, differs from playlistName and is not blank after trimming. The comparison uses
     * the untrimmed text, while the trimmed name is the one sent.
     */
    private void showRenameDialog() {
        renameDialog = InputDialogs.show(this, null,
                getResources().getString(R.string.add_song_list_hint),
                getResources().getString(R.string.str_rename_songlist_title),
                getResources().getString(android.R.string.cancel),
                getResources().getString(android.R.string.ok), null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        String text = renameDialog.getEditText().getText().toString();
                        if (!TextUtils.isEmpty(text) && !text.equals(playlistName) && !TextUtils.isEmpty(text)) {
                            String name = text.trim();
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            new RenamePlaylistTask(SongListActivityFunPlayer.this, playlistId, name, playlistName, renameCallback).executeOnExecutor(AppContext.getInstance().getExecutor(), new Void[0]);
                        }
                    }
                });
        EditText ev = renameDialog.getEditText();
        ev.setText(nameText.getText());
        ev.setSelection(nameText.getText().length());
        InputFilter filter = new MaxLengthFilter(this, Constants.sizeLimit);
        ev.setFilters(new InputFilter[]{filter});
    }

    /**
     * Passed to RenamePlaylistTask; when invoked, it keeps playlistName in step with both title
     * views.
     */
    private OnNameChangedListener renameCallback = new OnNameChangedListener() {
        @Override
        public void onNameChanged(String name) {
            playlistName = name;
            nameText.setText(name);
            subTitleText.setText(name);
        }
    };


    /**
     * Reached only from the delete button, which initViews hides for kinds 1, 2 and 3; confirming
     * starts PlaylistDeleteTask.
     */
    private void confirmDeleteList() {
        //收藏和最新添加不可以删除
        DialogButtons.show(this, null, getResources().getString(R.string.delete_song_list),
                getResources().getString(R.string.dialog_left_text)
                , getResources().getString(R.string.dialog_right_text), null,
                new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        deletePlaylist();
                    }
                }).setButtonMode(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * 删除已经选中的歌曲
     */
    private void removeSelected() {
        // The checked rows are removed through the base-class updateSongCount, which receives the
        // checkbox state and this playlist's id in a one-element array.
        removeDialog = CheckBoxDialog.create(this, getString(R.string.remove_from_songlist), null,
                false, getResources().getString(R.string.delete_source_also),
                null, getString(R.string.dialog_left_text), getString(R.string.dialog_right_text),
                null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        //歌单中移除
                        updateSongCount(removeDialog.getCheckBox().isChecked(),
                                new long[]{playlistId});

                    }
                });
        removeDialog.setButtonMode(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
        removeDialog.show();
    }


    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(tag, "recycle:" + songRecycler + "__coord:" + topCard);
    }

    /**
     * playbackReceiver and loaderManager are nulled after use, so a repeated teardown skips
     * unregisterReceiver and destroyLoader. The pending load is cancelled and header animations
     * stopped before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        ((CoordinatorLayout.LayoutParams) songRecycler.getLayoutParams()).setBehavior(null);
        ((CoordinatorLayout.LayoutParams) topCard.getLayoutParams()).setBehavior(null);
        adapter.release();
        if (songLoadTask != null) {
            songLoadTask.cancel(true);
            songLoadTask = null;
        }
        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
            loaderManager = null;
        }
        if (headerBehavior != null) {
            headerBehavior.cancelAnimations();
        }

        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Deletion runs on the app executor, off the main thread.
     */
    private void deletePlaylist() {
        new PlaylistDeleteTask(this).executeOnExecutor(AppContext.getInstance().getExecutor(), new Long[]{playlistId});
    }

    /**
     * 内部异步数据库操作
     */
    class SongLoadTask extends AsyncTask {


        /**
         * Runs on the app executor; the cursor arrives as the only element of the params array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return readSongs((Cursor[]) params);
        }

        @Override
        protected void onPostExecute(Object songs) {
            showSongs((List<RecentMusicItem>) songs);
        }

        /**
         * Column sets differ by kind: recently played also reads path and album, recently added
         * reads date_added into addedTime, and the others read only id, title and artist. The
         * cursor is closed in finally, and a read error returns the rows collected up to that
         * point.
         */
        protected List<RecentMusicItem> readSongs(Cursor... cursor) {
            Cursor data = cursor[0];
            ArrayList<RecentMusicItem> songs = new ArrayList<>();
            try {
                if (data != null) {
                    if (playlistKind == 3) {
                        while (data.moveToNext()) {
                            RecentMusicItem item = new RecentMusicItem();
                            long id = data.getLong(data.getColumnIndex(BaseColumns._ID));
                            item.id = id;
                            String title = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                            item.title = title;
                            String path = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA));
                            item.path = path;
                            String album = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                            item.album = album;
                            String artist = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                            item.artist = artist;
                            songs.add(item);
                        }
                    } else if (playlistKind == 2) {
                        while (data.moveToNext()) {
                            RecentMusicItem item = new RecentMusicItem();
                            long id = data.getLong(data.getColumnIndex(BaseColumns._ID));
                            item.id = id;
                            String title = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                            item.title = title;
                            String artist = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                            item.artist = artist;
                            // 添加时间
                            long dateAdded = data.getLong(data.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));
                            item.addedTime = dateAdded;
                            songs.add(item);
                        }

                    } else {
                        while (data.moveToNext()) {
                            RecentMusicItem item = new RecentMusicItem();
                            long id = data.getLong(data.getColumnIndex(BaseColumns._ID));
                            item.id = id;
                            String title = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                            item.title = title;
                            String artist = data.getString(data.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                            item.artist = artist;
                            songs.add(item);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (data != null)
                    data.close();
            }
            return songs;
        }

        /**
         * Runs on the main thread and does nothing once the activity is finishing or destroyed. It
         * replaces songList wholesale and resets firstPlayPending, so the next tap queues the new
         * list.
         */
        protected void showSongs(List<RecentMusicItem> songs) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            firstPlayPending = true;
            songList.clear();
            songList.addAll(songs);
            boolean change = songList != null && songList.size() != 0;
            headerBehavior.setScrollEnabled(change);
            if (!change) {
                headerBehavior.expandHeader();
            }
            if (songRecycler.getVisibility() != View.VISIBLE) {
                songRecycler.setVisibility(View.VISIBLE);
            }
            adapter.setLoadState(0);
            adapter.notifyDataSetChanged();
            emptyListShown = true;
            songCountHeader.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
            songCountFooter.setText(getResources().getString(R.string.songTotalNumber, songList.size()));
            playAllView.setEnabled(change);
        }

    }


    /**
     * 查询歌单中的歌曲id并生成查询条件的任务
     */
    class SongIdQueryTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist id arrives as the only element of the Long array.
            return buildQuery((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object bundle) {
            onQueryBuilt((Bundle) bundle);
        }

        /**
         * Returns a bundle with selection and sortOrder for onCreateLoader, or null when the id
         * array is empty, the source table has no rows or a query throws; refreshList treats null
         * as an empty list. Only ids[0] is read.
         */
        protected Bundle buildQuery(Long... ids) {
            Cursor cursor = null;
            try {
                if (ids != null && ids.length != 0) {
                    Bundle data = new Bundle();
                    StringBuilder where = new StringBuilder();
                    StringBuilder orderBy = new StringBuilder();
                    // The ignore filter is ANDed onto the id list; after the 1=1 fallback it is
                    // never empty, so the isEmpty checks below always pass.
                    String ignore = MediaQuery.getIgnoreSelection(false);
                    if (TextUtils.isEmpty(ignore)) {
                        ignore = "1=1";
                    }
                    if (playlistKind == 3) {
                        //最近播放歌曲
                        cursor = getContentResolver().query(MediaQuery.recentPlayUri, null
                                , null, null, "date_play DESC");
                        if (cursor != null && cursor.getCount() > 0) {
                            List<Long> recentIds = new ArrayList<>();
                            int idIndex = -1;
                            while (cursor.moveToNext()) {
                                // The column index is looked up once, on the first row, and reused
                                // for the rest.
                                if (idIndex == -1) {
                                    //最近播放歌曲id所在的列
                                    idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                                }
                                recentIds.add(cursor.getLong(idIndex));
                            }
                            where.append(MediaStore.Audio.Media._ID).append(" in ( ");
                            // The sort clause orders rows by where each id, set between separators,
                            // appears inside one quoted, comma-separated string of ids, so rows
                            // come back in the order the ids were read from the recent-play table
                            // (newest play first). For ids 42, 7 and 130 the clause is instr ( ' ,
                            // 42 , 7 , 130 , ', ' , ' || _id || ' , ' ) and returns 1, 6 and 10,
                            // which sorts them in that order; 2 is not found inside 42.
                            orderBy.append("instr ( ' , ");
                            // Each id goes into both clauses in the same pass. For 42, 7 and 130
                            // the selection becomes _id in ( 42 , 7 , 130 ) followed by and and
                            // the ignore filter.
                            for (int i = 0; i < recentIds.size(); i++) {
                                where.append(recentIds.get(i));
                                orderBy.append(recentIds.get(i));
                                if (i < recentIds.size() - 1) {
                                    where.append(" , ");
                                    orderBy.append(" , ");
                                }
                            }
                            where.append(" ) ");
                            orderBy.append(" , ', ' , ' || ").append(MediaStore.Audio.Media._ID).append(" || ' , ' ) ");
                            if (!TextUtils.isEmpty(ignore)) {
                                where.append(" and ").append(ignore);
                            }
                            data.putString("selection", where.toString());
                            data.putString("sortOrder", orderBy.toString());
                            return data;
                        }
                    } else {
                        //收藏的歌曲和自定义歌单
                        cursor = getContentResolver().query(MediaQuery.playlistMapUri,
                                null, "playlist_id = ?", new String[]{ids[0] + ""}, MediaStore.Audio.Media._ID + " DESC");
                        // Members come from MediaQuery.playlistMapUri for playlist_id equal to
                        // ids[0], ordered by _id descending; with a null cursor or no members the
                        // method falls through to return null.
                        if (cursor != null && cursor.getCount() > 0) {
                            List<Long> songIds = new ArrayList<>();
                            int columnIndex = -1;
                            while (cursor.moveToNext()) {
                                if (columnIndex == -1) {
                                    //歌曲id所在的列
                                    columnIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                                }
                                songIds.add(cursor.getLong(columnIndex));
                            }
                            // playlistKind of 3 never reaches this branch, because the outer if sends
                            // it down the recent-play path. In practice only 4, 1 and anything
                            // else pass through here, and for any other value the bundle is
                            // returned with no selection.
                            if (playlistKind == 4 || playlistKind == 1 || playlistKind == 3) {
                                where.append(MediaStore.Audio.Media._ID).append(" in ( ");
                                // Same instr ordering as the recent-play branch, so rows follow
                                // the order the playlist map returned the ids (highest _id first).
                                // For ids 9 and 15 the clause is instr ( ' , 9 , 15 , ', ' , ' ||
                                // _id || ' , ' ), giving 1 and 5.
                                orderBy.append("instr ( ' , ");
                                // For ids 9 and 15 the selection becomes _id in ( 9 , 15 )
                                // followed by and and the ignore filter.
                                for (int i = 0; i < songIds.size(); i++) {
                                    where.append(songIds.get(i));
                                    orderBy.append(songIds.get(i));
                                    if (i < songIds.size() - 1) {
                                        where.append(" , ");
                                        orderBy.append(" , ");
                                    }
                                }
                                where.append(" ) ");
                                orderBy.append(" , ', ' , ' || ").append(MediaStore.Audio.Media._ID).append(" || ' , ' ) ");
                                if (!TextUtils.isEmpty(ignore)) {
                                    where.append(" and ").append(ignore);
                                }
                                data.putString("selection", where.toString());
                                data.putString("sortOrder", orderBy.toString());
                            }
                            return data;
                        }
                    }
                }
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
         * Ignored once the activity is finishing or destroyed; otherwise a null bundle empties the
         * screen and a built one restarts the loader.
         */
        protected void onQueryBuilt(Bundle query) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            refreshList(query);
        }


    }


    /**
     * 删除列表的task
     */
    class PlaylistDeleteTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist id arrives as the only element of the Long array.
            return deletePlaylistRow((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlaylistDeleted((Boolean) result);
        }

        public PlaylistDeleteTask(Context c){
        }

        /**
         * Ids of 1 or less are refused with false and never touch the provider. Otherwise the
         * playlists row with that _id is deleted, and the result is true only when at least one
         * row was affected.
         */
        protected Boolean deletePlaylistRow(Long... listId) {
            if (listId != null && listId.length != 0){
                if(listId[0] <= 1){
                    return false;
                }
                return getContentResolver().delete(MediaQuery.playlistsUri, " " + MediaStore.Audio.Playlists._ID + " = " + listId[0], null) > 0 ? true : false;
            }
            return false;
        }

        /**
         * Runs on the main thread through onPostExecute; a false result leaves the screen open and
         * shows no message.
         */
        protected void onPlaylistDeleted(Boolean deleted) {
            super.onPostExecute(deleted);
            // The screen closes with the success toast only when a playlist row was removed.
            if (deleted) {
                // finish is skipped when the activity is already destroyed, but the toast still
                // shows.
                if (!isDestroyed()) {
                    finish();
                }
                Toast.makeText(SongListActivityFunPlayer.this, getResources().getString(R.string.songlist_delete_success), Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * A null condition means no songs were found or the lookup failed: the list is cleared and the
     * header, play-all and both counts reset to zero without touching the loader. Otherwise the
     * loader restarts with the bundle, from which onCreateLoader reads selection and sortOrder.
     */
    private void refreshList(Bundle condition) {
        if (condition == null) {
            if (songRecycler.getVisibility() != View.VISIBLE) {
                songRecycler.setVisibility(View.VISIBLE);
            }
            //列表中没有歌曲，清空并重置界面
            firstPlayPending = true;
            songList.clear();
            playAllView.setEnabled(false);
            adapter.setLoadState(0);
            adapter.notifyDataSetChanged();
            headerBehavior.setScrollEnabled(false);
            headerBehavior.expandHeader();
            songCountFooter.setText(getResources().getString(R.string.songTotalNumber, 0));
            songCountHeader.setText(getResources().getString(R.string.songTotalNumber, 0));
            return;
        }
        loaderManager.restartLoader(loaderId, condition, this);
    }

}
