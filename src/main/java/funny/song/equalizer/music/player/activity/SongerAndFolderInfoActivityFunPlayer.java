/*
 * Lists the songs of one artist, album or folder, chosen by the "type" extra, by loading them from
 * MediaStore through a CursorLoader into a RecyclerView adapter shared with the delete-capable
 * base activity. onCreate checks the extra and finishes for unknown types, builds the views and
 * registers a playback receiver on the application context, which onDestroy unregisters. onResume
 * restarts the loader, so filter changes made in settings show up on return. Long-pressing an item
 * inflates ViewStubs for a select-all header and a delete and add bar, and onBackPressed leaves
 * that mode before it closes the screen. The adapter reports check changes through onStateChanged,
 * which keeps the buttons and the select-all box in step.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.MusicCommitRecyclerViewAdapter;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.ItemComparator;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.MusicPlayPanel;

import java.util.Collections;
import java.util.List;

public class SongerAndFolderInfoActivityFunPlayer extends DeleteFunPlayerBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeleteFunPlayerBaseActivity.MenuActionListener {
    private AppCompatCheckBox allChoiceCheckBox;
    private LoaderManager loaderManager;
    private RecyclerView recyclerView;
    private long artistId;
    /**
     * Read as a long extra; only 0, 2, 3 and 6 are accepted, and onCreateLoader and several click
     * paths branch on it.
     */
    private long type;
    private String folderPath;
    private View headerToolbarContainer;
    private ItemComparator songComparator;
    private ViewStub selectedHeaderStub;
    private ViewStub editContainerStub;
    private TextView deleteButton;
    private TextView addToListButton;
    private ImageButton playAllButton;
    private MusicCommitRecyclerViewAdapter songAdapter;
    private TextView titleText;
    private String title;
    /**
     * Set only after the receiver is registered, so onDestroy does not unregister when onCreate
     * finished early.
     */
    private boolean isRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            type = intent.getLongExtra("type", -1);
            // Type 0 needs an artist id, type 2 uses the title as the album name, and types 3 and
            // 6 need folderPath.
            if (type == 0) {
                artistId = intent.getLongExtra("id", -1);
            } else if (type == 2) {
                // 专辑：按标题查询，无需额外参数
            } else if (type == 3 || type == 6) {
                folderPath = intent.getStringExtra("folderPath");
            } else {
                // Returns before setContentView and before the receiver is registered, so
                // isRegistered stays false.
                finish();
                return;
            }
            title = intent.getStringExtra("title");
            listType = 1;
            setContentView(R.layout.activity_songer_and_folder_info);
            loaderManager = getLoaderManager();
            initViews();
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("funny.song.equalizer.music.player.metachanged");
            iFilter.addAction("funny.song.equalizer.music.player.playstatechanged");
            // Registered on the application context, so it has to be unregistered on that same
            // context in onDestroy.
            getApplicationContext().registerReceiver(playbackReceiver, iFilter);
            isRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restartLoader rather than initLoader, so the cursor is queried again on every resume and
        // picks up changed filter preferences or deletions.
        loaderManager.restartLoader(1, null, this);
    }

    /**
     * 初始化界面视图和列表
     */
    private void initViews() {
        titleText = findViewById(R.id.tvTitle);
        // "<unknown>" is MediaStore's placeholder for a missing artist, so it is replaced with a
        // localized label.
        titleText.setText("<unknown>".equals(title) ? getString(R.string.unknow_artist) : title);
        songCountTop = findViewById(R.id.tvCountTop);
        recyclerView = findViewById(R.id.recycleView);
        // The adapter keeps a reference to songList; showSongs changes that list in place, so
        // calling notifyDataSetChanged is enough to redraw.
        songAdapter = new MusicCommitRecyclerViewAdapter(this, songList, this);
        songAdapter.setCategory(1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(songAdapter);
        playPanel = findViewById(R.id.bottomPlayPanel);
        playPanel.setBottomListener(this);
        selectedHeaderStub = findViewById(R.id.viewStubSelectedHeader);
        editContainerStub = findViewById(R.id.viewStubEditContainer);
        headerToolbarContainer = findViewById(R.id.headerToolbarContainer);
        findViewById(R.id.ivBack).setOnClickListener(this);
        View searchButton = findViewById(R.id.ivSearch);
        // For type 6 the search button is made INVISIBLE instead of GONE, so the toolbar layout
        // does not move.
        if (type != 6) {
            searchButton.setOnClickListener(this);
        } else {
            searchButton.setVisibility(View.INVISIBLE);
        }
        playAllButton = findViewById(R.id.ivPlayAllSmall);
        playAllButton.setOnClickListener(this);
    }

    /**
     * 界面相应事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdToOtherSongList: {
                showAddToPlaylistDialog(-1, true);
                MusicAnalytics.logEventWithParam("MU_011","longpress","2");
            }
            break;
            case R.id.btnDeleteFormThis: {
                confirmDeleteSelected();
                MusicAnalytics.logEventWithParam("MU_011","longpress","1");
            }
            break;
            case R.id.ivSet: {
                startActivity(new Intent(this, SettingsActivityFunPlayer.class));
                MusicAnalytics.logEventName("MU_032");
            }
            break;
            case R.id.ivSearch: {
                startActivity(new Intent(this, SearchActivityFunPlayer.class));
                MusicAnalytics.logEventName("MU_001");
            }
            break;
            case R.id.ivBack:
            case R.id.ivBackSelect: {
                onBackPressed();
            }
            break;
            case R.id.ivPlayAllSmall: {
                // Playing everything from position 0 goes through onItemLongClick, which calls
                // playAllFrom on the whole list.
                onItemLongClick(0);
                MusicAnalytics.logEventName("MU_008");
            }
            break;
        }
    }

    /**
     * 确认删除所选歌曲
     */
    private void confirmDeleteSelected() {
        // The callback that removes the selected songs is attached to the dialog's listener only,
        // so nothing is deleted unless the user confirms.
        DialogButtons.show(this, null, getResources().getString(R.string.delete_song), getResources().getString(R.string.dialog_left_text),
                getResources().getString(R.string.dialog_right_text), null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        updateSongCount(true);
                    }
                }).setButtonMode(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * 开启多选模式全选监听
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isAllChoice) {
        // Select-all enables the delete and add buttons exactly when everything is checked; the
        // buttons are null until the edit bar has been inflated.
        songAdapter.selectAll(isAllChoice);
        if (deleteButton != null) {
            deleteButton.setEnabled(isAllChoice);
        }
        if (addToListButton != null) {
            addToListButton.setEnabled(isAllChoice);
        }
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getSongAdapter() {
        return songAdapter;
    }

    /**
     * 处理返回键
     */
    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves the mode and restores the play panel and toolbar;
        // play-all is enabled again only if the list has songs.
        if (songAdapter.isSelectionMode()) {
            songAdapter.exitSelectionMode();
            playPanel.setVisibility(View.VISIBLE);
            selectedHeaderStub.setVisibility(View.GONE);
            editContainerStub.setVisibility(View.GONE);
            headerToolbarContainer.setVisibility(View.VISIBLE);
            playAllButton.setEnabled(songList != null ? songList.size() > 0 : false);
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    /**
     * 异步等待加载数据
     *
     * @return Loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An empty ignore selection becomes "1=1", so appending " and " still gives valid SQL.
        String selection = MediaQuery.getIgnoreSelection(false);
        if (TextUtils.isEmpty(selection)) {
            selection = "1=1";
        }

        StringBuilder selectBuilder = new StringBuilder();
        String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION};
        if (type == 0) {
            selectBuilder.append(MediaStore.Audio.Media.ARTIST_ID).append("=").append(artistId).append(" and ").append(selection);
        } else if (type == 2) {
            String albumName = title;
            // Single quotes are doubled to escape the SQL literal; for example Rock 'n' Roll
            // becomes 'Rock ''n'' Roll'.
            if (albumName.contains("'")) {
                albumName = albumName.replaceAll("'", "''");
            }
            selectBuilder.append(MediaStore.Audio.Media.ALBUM).append("=").append("'")
                    .append(albumName).append("'").append(" and ").append(selection);
        } else if (type == 3 || type == 6) {
            String folder = folderPath;
            if (folder != null && folder.contains("'")) {
                folder = folder.replaceAll("'", "''");
            }
            // Matches files directly inside the folder only; for folder /music, /music/a.mp3
            // matches but /music/sub/b.mp3 is excluded by the not-like pattern. This branch does
            // not append the ignore selection and instead adds the size and duration filters from
            // preferences.
            selectBuilder.append(MediaStore.Audio.Media.DATA).append(" like '").append(folder).append("/%'").append(" and ")
                    .append(MediaStore.Audio.Media.DATA).append(" not like '").append(folder).append("/%/%'");
            int filterBySize = AppContext.getInstance().getPreferences().getInt("is_filter_music_size", -1);
            int filterBytime = AppContext.getInstance().getPreferences().getInt("is_filter_music_duraction", -1);
            if (filterBySize != -1) {
                selectBuilder.append(" and ").append(MediaQuery.minSizeFilter());
            }
            if (filterBytime != -1) {
                selectBuilder.append(" and ").append(MediaQuery.durationFilter());
            }
        }
        // MediaStore returns rows ordered by ARTIST_KEY, and showSongs sorts them again with
        // ItemComparator.
        return new CursorLoader(this, baseUri, columns, selectBuilder.toString(), null, MediaStore.Audio.Media.ARTIST_KEY);
    }

    /**
     * 加载完成后显示歌曲列表
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showSongs(loader, data);
    }

    public void showSongs(Loader<Cursor> loader, Cursor data) {
        try {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            List songs = MediaQuery.cursorToList(1, data);
            // The list is cleared first, so an empty or null result shows an empty list with a
            // count of 0.
            songList.clear();
            if (songs != null && songs.size() > 0) {
                // The comparator is created once and reused on every reload.
                if (songComparator == null) {
                    songComparator = new ItemComparator(getApplicationContext(), 1);
                }
                Collections.sort(songs, songComparator);
                songList.addAll(songs);
            }
            songCountTop.setText(getResources().getString(R.string.str_totle_songs, songList.size()));
            playAllButton.setEnabled(songList != null ? songList.size() > 0 : false);
            songAdapter.setLoadState(0);
            songAdapter.notifyDataSetChanged();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(Object object) {
    }

    /**
     * 进入多选模式，显示全选栏和编辑栏
     */
    @Override
    public void onItemRemoved(Object object) {
        try {
            // A ViewStub can be inflated only once; on the next entry into selection mode inflate
            // throws, and the catch just shows the views inflated earlier.
            View topHeader = selectedHeaderStub.inflate();
            if (topHeader != null) {
                allChoiceCheckBox = topHeader.findViewById(R.id.all_choice);
                allChoiceCheckBox.setOnCheckedChangeListener(this);
                topHeader.findViewById(R.id.ivBackSelect).setOnClickListener(this);
            }
        } catch (Exception exception) {
            selectedHeaderStub.setVisibility(View.VISIBLE);
        }
        try {
            View menuView = editContainerStub.inflate();
            deleteButton = menuView.findViewById(R.id.btnDeleteFormThis);
            deleteButton.setOnClickListener(this);
            addToListButton = menuView.findViewById(R.id.btnAdToOtherSongList);
            // Type 6 lists cannot be added to another playlist, so the add button is removed.
            if (type == 6) {
                addToListButton.setVisibility(View.GONE);
            } else {
                addToListButton.setOnClickListener(this);
            }
        } catch (Exception exception) {
            editContainerStub.setVisibility(View.VISIBLE);
        }
        playPanel.setVisibility(View.GONE);
        headerToolbarContainer.setVisibility(View.GONE);
        MusicAnalytics.logEventName("MU_041");
    }

    /**
     * 界面单击监听
     */
    @Override
    public void onItemSelected(int position) {
        MusicUtils.playAll(getApplicationContext(), songList, position, -3);
    }

    @Override
    public void onItemLongClick(int position) {
        MusicUtils.playAll(getApplicationContext(), songList, position, -3);
    }

    /**
     * 切换界面勾选状态监听
     */
    @Override
    public void onStateChanged(boolean isChecked, boolean isCheckedListZero) {
        // The delete and add buttons are enabled exactly when the adapter passes true as the
        // second argument.
        if (isCheckedListZero) {
            if (addToListButton != null) {
                addToListButton.setEnabled(true);
            }
            if (deleteButton != null) {
                deleteButton.setEnabled(true);
            }
        } else {
            if (addToListButton != null) {
                addToListButton.setEnabled(false);
            }
            if (deleteButton != null) {
                deleteButton.setEnabled(false);
            }
        }
        if (allChoiceCheckBox != null) {
            // The listener is detached while syncing the box, otherwise setChecked would call
            // onCheckedChanged and select or clear every item.
            allChoiceCheckBox.setOnCheckedChangeListener(null);
            allChoiceCheckBox.setChecked(isChecked);
            allChoiceCheckBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * 单击事件更多按钮
     */
    @Override
    public void onMenuClick(View menuView) {
        // The menu view's tag carries the item position as an Integer, and it is unboxed here.
        int pos = (int) menuView.getTag();
        if (type == 6) {
            // Type 6 passes 6L so the base menu can use its folder variant for this list.
            showSongMenu(menuView, pos, 6L);
        } else {
            showSongMenu(menuView, pos);
        }
    }

    @Override
    protected void onSongListChanged() {
        playAllButton.setEnabled(songList != null ? songList.size() > 0 : false);
        // Uses a different string resource than showSongs to show the count after songs are
        // removed from the list.
        songCountTop.setText(String.valueOf(getString(R.string.songTotalNumber, songList.size())));
    }

    @Override
    protected void onMediaEject() {
        // When media is ejected, the list is loaded again from MediaStore.
        loaderManager.restartLoader(1, null, this);
    }

    @Override
    protected void onDestroy() {
        if (playbackReceiver != null && isRegistered) {
            getApplicationContext().unregisterReceiver(playbackReceiver);
        }
        if (songAdapter != null) {
            // The adapter is released before super.onDestroy.
            songAdapter.release();
        }
        super.onDestroy();
    }
}
