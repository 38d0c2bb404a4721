/*
 * Shared base for the music player's list screens. It binds to the playback service and keeps the
 * mini play panel in step with playback broadcasts. It also turns the adapter's selected positions
 * into edits of the in-memory songList, plus background MediaStore and playlist work. Subclasses
 * supply the adapter through getSongAdapter, fill songList and set listType, which fixes both the
 * element type of songList and the removal path updateSongCount takes. Each batch removal resolves
 * positions to items, drops them from songList, calls onBackPressed, then starts an AsyncTask on
 * the application's shared executor whose onPostExecute shows a result toast. Menus and dialogs
 * for adding to, creating and renaming playlists feed the same task classes.
 */
package funny.song.equalizer.music.player.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmezo.viewsdk.dialog.BaseDialog;
import com.jalmezo.viewsdk.dialog.ChooserDialogs;
import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.InputDialogs;
import com.jalmezo.viewsdk.dialog.model.DialogItem;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.MusicCommitRecyclerViewAdapter;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.ArtistInfoEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.StorageData;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.FolderFilterTask;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MaxLengthFilter;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicPanelClickListener;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.utils.MusicUtils.MediaUtilsHandle;
import funny.song.equalizer.music.player.view.MusicPlayPanel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 封装 FunPlayerBaseActivity 常用方法
 */
public abstract class DeleteFunPlayerBaseActivity extends FunPlayerBaseActivity implements ServiceConnection, MusicPanelClickListener {



    /**
     * Tag for the Logger calls made here and inside the inner task classes.
     */
    private String TAG = "DeleteFunPlayerBaseActivity";


    //MediaPlaybackService
    protected IMediaPlaybackService mediaService;

    //列表歌曲数目与总数显示
    protected TextView songCountTop;
    /**
     * Any of these views may stay null. updateSongCount and updateDurationText null-check each
     * one, so a subclass assigns only the ones its layout has.
     */
    protected TextView songCountBottom;
    protected TextView songCountHeader;
    protected TextView songCountFooter;
    /**
     * updateSongCount writes a summed track or song count into durationTop and durationBottom, not
     * a time.
     */
    protected TextView durationTop;
    protected TextView durationBottom;


    /**
     * Kept as a field so the chooser's item listener can dismiss it before opening the
     * create-playlist dialog.
     */
    private ChooserDialogs dialog;
    /**
     * Held so onConfirm can read the typed name back from its EditText.
     */
    private InputDialogs inputDialog;
    /**
     * Blocks a second launch of the playback screen from onBottomClick or onImageClick until
     * onResume clears it, so a double tap opens one activity.
     */
    private boolean clickLocked = false;
    /**
     * Every message, whatever its what value, first calls syncPlayingPosition. Then what 1 reloads the
     * current track and the play button, and what 2 refreshes only the button. Messages come from
     * playbackReceiver and onPlayClick.
     */
    protected Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            syncPlayingPosition();
            switch (msg.what) {
                case 1:
                    // The service may not be connected yet and a subclass may have no panel, so
                    // the refresh is skipped rather than failing.
                    if (mediaService != null && playPanel != null) {
                        playPanel.loadCurrentTrack(mediaService);
                        playPanel.setPauseBtnImg(mediaService);
                    }
                    break;
                case 2:
                    if (mediaService != null && playPanel != null) {
                        playPanel.setPauseBtnImg(mediaService);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Token returned by MusicUtils.bindToService in onCreate and handed back to unbindFromService
     * in onDestroy.
     */
    protected MediaUtilsHandle serviceToken;
    protected boolean playbackReceiverRegistered = false;
    protected MusicPlayPanel playPanel;
    /**
     * True between onPause and onResume. playbackReceiver reads it to post the track refresh at
     * once when the screen is paused, instead of after 300 ms.
     */
    public boolean paused = false;

    /**
     * Selects the removal path in updateSongCount and removeSong, and the element type of songList
     * that the casts below require: 0 holds ArtistInfoEntry, 1 and 4 hold MusicItem, 3 and 6 hold
     * StorageData.
     */
    protected int listType;
    /**
     * Raw list shared with the subclass and its adapter. Selected adapter positions index straight
     * into it, so it must be in the adapter's order whenever a batch operation runs.
     */
    protected ArrayList songList;

    /**
     * Parallel arrays rebuilt on each showAddToPlaylistDialog call. Index 0 is the create-new
     * entry with id 0, index 1 the favourite entry with id 1, and later indexes are playlist rows;
     * the chooser's index maps directly into both.
     */
    String[] playlistNames = null;
    long[] playlistIds = null;

    /**
     * Debounces playback broadcasts: any pending message of the same kind is removed before a new
     * one is posted. A burst of metachanged or playstatechanged broadcasts within 300 ms therefore
     * ends in a single panel refresh. Broadcasts arriving while finishing or destroyed are
     * dropped.
     */
    protected BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && !isDestroyed() && !isFinishing()) {
                if ("funny.song.equalizer.music.player.metachanged".equals(action)) {
                    if (uiHandler.hasMessages(1)) {
                        uiHandler.removeMessages(1);
                    }
                    Logger.warn("kezqkezq", System.currentTimeMillis() + "AAA");
                    // While resumed, the track refresh waits 300 ms so rapid track changes
                    // collapse into one. While paused, it is posted at once.
                    if (!paused) {
                        uiHandler.sendEmptyMessageDelayed(1, 300);
                    } else {
                        uiHandler.sendEmptyMessage(1);
                    }
                } else if ("funny.song.equalizer.music.player.playstatechanged".equals(action)) {
                    if (uiHandler.hasMessages(2)) {
                        uiHandler.removeMessages(2);
                    }
                    uiHandler.sendEmptyMessageDelayed(2, 300);
                }
            }
        }
    };
    /**
     * Forwards ACTION_MEDIA_EJECT to the onMediaEject hook unless the activity is finishing or
     * destroyed; the hook does nothing in this class.
     */
    private BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                    && !isFinishing() && !isDestroyed()) {
                onMediaEject();
            }
        }
    };

    /**
     * Pairs registration with unregistration, so onDestroy unregisters mediaEjectReceiver only if
     * onCreate registered it.
     */
    private boolean receiverRegistered = false;

    /**
     * Pushes the service's getAudioId value into the adapter through updatePlayingPosition. A
     * RemoteException is only printed, so the handler's panel refresh still runs afterwards.
     */
    private void syncPlayingPosition() {
        try {
            if (mediaService != null && getSongAdapter() != null) {
                getSongAdapter().updatePlayingPosition(mediaService.getAudioId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // mediaService stays null after this call until onServiceConnected runs.
        serviceToken = MusicUtils.bindToService(this, this);
        songList = new ArrayList();
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // ACTION_MEDIA_EJECT intents carry a file URI of the mount point, so the filter needs
            // the file scheme or it would not match them.
            iFilter.addDataScheme("file");
            registerReceiver(mediaEjectReceiver, iFilter);
            Log.e("kezq", "onResume,registerReceiver");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Re-enables the playback-screen launch locked by onBottomClick or onImageClick.
        clickLocked = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(mediaEjectReceiver);
            Log.e("kezq", "onPause,unregisterReceiver");
        }
        // songList is emptied and the service unbound. playPanel.release is skipped when the
        // subclass never created a panel.
        songList.clear();
        MusicUtils.unbindFromService(serviceToken);
        if (playPanel != null) {
            playPanel.release();
        }

    }


    /**
     * 设置 ToolBar 是否随 RecyclerView 滚动
     *
     * @param scrollable
     * @param collapsingToolbarLayout
     */
    protected void setToolbarScrollable(boolean scrollable, CollapsingToolbarLayout collapsingToolbarLayout) {
        // The cast requires the CollapsingToolbarLayout's parent to be an AppBarLayout; params of
        // any other type throw ClassCastException here.
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
        if (lp != null) {
            if (scrollable) {
                //滚动
                lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            } else {
                //不滚动
                lp.setScrollFlags(0);
            }
            // The params are set again so the changed scroll flags take effect. Flag 0 pins the
            // toolbar, while the scroll, exit-until-collapsed and snap flags let it collapse with
            // the list.
            collapsingToolbarLayout.setLayoutParams(lp);
        }
    }


    /**
     * 根据所在不同的列表，去删除列表内相应的 Item，然后更新歌曲数目与总数显示
     *
     * @param isDelate true -- 将文件从磁盘删除
     */
    protected void updateSongCount(boolean isDelate, long... songListId) {
        // Dispatches on listType to the matching removal, then rewrites the count views from the
        // already trimmed songList, since removals shrink songList before their background task
        // starts. For listType 1 with isDelate false, only the first songListId is used, and a
        // missing id just logs. Example: listType 3 with two folders left holding 4 and 6 songs
        // gives a count of 2 and a summed value of 10.
        String number;
        if (listType == 1) {
            if (isDelate) {
                deleteSongs();
            } else {
                if (songListId != null && songListId.length > 0) {
                    removeFromSongList(songListId[0]);
                } else {
                    Logger.debug(TAG, "remove song form songlist fail");
                }
            }
        } else if (listType == 0) {
            removeSongerItems();
        } else if (listType == 3) {
            removeFolderSongs();
        } else if (listType == 4) {
            deleteRecentSongs(isDelate);
        }

        // For artist, folder and song-list types, the formatted songTotalNumber text is used only
        // in SongListActivityFunPlayer and SongerAndFolderInfoActivityFunPlayer. Other subclasses
        // show the bare number, such as 12.
        if (listType == 0 || listType == 3 || listType == 1) {
            if (this instanceof SongListActivityFunPlayer
                    || this instanceof SongerAndFolderInfoActivityFunPlayer) {
                number = String.valueOf(getString(R.string.songTotalNumber, songList.size()));
            } else {
                number = String.valueOf(songList.size());
            }
        } else {
            // All other list types always get the formatted songTotalNumber text.
            number = String.valueOf(getString(R.string.songTotalNumber, songList.size()));
        }
        if (songCountTop != null) {
            songCountTop.setText(number);
        }
        if (songCountBottom != null) {
            songCountBottom.setText(String.valueOf(number));
        }
        // Header and footer views always use the formatted text, whatever the subclass.
        if (songCountHeader != null) {
            songCountHeader.setText(getString(R.string.songTotalNumber, songList.size()));
        }
        if (songCountFooter != null) {
            songCountFooter.setText(getString(R.string.songTotalNumber, songList.size()));
        }

        long totaDrtation = 0;
        // Type 0 sums trackCount over the remaining ArtistInfoEntry items, and types 3 and 6 sum
        // StorageData.songCount. Other types leave the duration views untouched. Example: artists
        // with 5 and 8 tracks show 13.
        if (listType == 0) {
            for (int i = 0; i < songList.size(); i++) {
                ArtistInfoEntry info = (ArtistInfoEntry) songList.get(i);
                totaDrtation += info.trackCount;
            }
            updateDurationText(totaDrtation);
        } else if (listType == 3 || listType == 6) {
            for (int i = 0; i < songList.size(); i++) {
                StorageData info = (StorageData) songList.get(i);
                totaDrtation += info.songCount;
            }
            updateDurationText(totaDrtation);
        }
    }

    private void updateDurationText(long durationTxt) {
        if (durationTop != null) {
            durationTop.setText(String.valueOf(durationTxt));
        }
        if (durationBottom != null) {
            durationBottom.setText(String.valueOf(durationTxt));
        }
    }

    /**
     * 忽略某文件夹，然后从songlist 删掉相应的 Item
     */
    protected void removeFolderSongs() {
        // Returns early on an empty selection without calling onBackPressed. Positions are
        // resolved to objects before removeAll, because removing by index one at a time would
        // shift the later positions.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions.size() == 0) {
            return;
        }
        ArrayList<StorageData> removedFolders = new ArrayList<>(selectedPositions.size());
        StorageData info;
        for (int i = 0; i < selectedPositions.size(); i++) {
            // The cast needs listType 3 or 6 content; any other element type throws
            // ClassCastException.
            info = (StorageData) songList.get(selectedPositions.get(i));
            removedFolders.add(info);
        }
        songList.removeAll(removedFolders);
        Logger.debug(TAG, "ignore folder:" + removedFolders.toString());

        // onBackPressed runs after songList is trimmed and before the task starts. The folders
        // reach IgnoreFolderTask as the single ArrayList in its parameter array.
        onBackPressed();
        IgnoreFolderTask task = new IgnoreFolderTask(getApplicationContext());
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removedFolders});
    }

    /**
     * 删除歌手对应项，然后从songlist 删掉相应的 Item
     */
    protected void removeSongerItems() {
        // Same position-to-object pattern as removeFolderSongs. The chosen artists go to
        // DeleteArtistSongsTask, which passes their ids to MusicUtils.deleteTracks.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions.size() == 0) {
            return;
        }
        ArrayList<ArtistInfoEntry> removedSongers = new ArrayList<>(selectedPositions.size());
        ArtistInfoEntry info;
        for (int i = 0; i < selectedPositions.size(); i++) {
            info = (ArtistInfoEntry) songList.get(selectedPositions.get(i));
            removedSongers.add(info);
        }
        songList.removeAll(removedSongers);
        Logger.debug(TAG, "remove songers:" + removedSongers.toString());
        onBackPressed();
        DeleteArtistSongsTask task = new DeleteArtistSongsTask();
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removedSongers});
    }


    /**
     * 删除歌曲，然后从songlist 删掉相应的 Item
     */
    protected void deleteSongs() {
        // Reached for listType 1 with isDelate true. removeAll compares with equals, so every
        // element equal to a selected item leaves songList, and the files are deleted later by
        // DeleteSongFilesTask.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions.size() == 0) {
            return;
        }
        ArrayList<MusicItem> songs = new ArrayList<>(selectedPositions.size());
        MusicItem info;
        for (int i = 0; i < selectedPositions.size(); i++) {
            info = (MusicItem) songList.get(selectedPositions.get(i));
            songs.add(((MusicItem) songList.get(selectedPositions.get(i))));
            Logger.debug(TAG, "  delete: " + info.toString());

        }
        songList.removeAll(songs);
        onBackPressed();
        DeleteSongFilesTask task = new DeleteSongFilesTask(getApplicationContext());
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{songs});
    }


    /**
     * 从歌单中移除所选歌曲
     *
     * @param songListId：歌单的 id
     */
    private void removeFromSongList(long songListId) {
        // The selected MusicItems leave songList at once. The playlist map rows are left to
        // RemoveFromSongListTask, which deletes them only for the given playlist id.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions.size() == 0) {
            return;
        }
        ArrayList<MusicItem> songs = new ArrayList<>(selectedPositions.size());
        MusicItem info;
        for (int i = 0; i < selectedPositions.size(); i++) {
            info = (MusicItem) songList.get(selectedPositions.get(i));
            songs.add(info);
            Logger.debug(TAG, "  remove songlist: " + info.toString());

        }
        songList.removeAll(songs);
        onBackPressed();
        RemoveFromSongListTask task = new RemoveFromSongListTask(getApplicationContext(), songListId);
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{songs});
    }

    /**
     * 从历史播放列表中移除
     *
     * @param isDelate true -- 同时从磁盘删除
     */
    private void deleteRecentSongs(boolean isDelate) {
        // Always removes the selection from the recent list. When isDelate is true, a second task
        // also deletes the files, receiving the same list instance.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions.size() == 0) {
            return;
        }
        ArrayList<MusicItem> songs = new ArrayList<>(selectedPositions.size());
        MusicItem info;
        for (int i = 0; i < selectedPositions.size(); i++) {
            info = (MusicItem) songList.get(selectedPositions.get(i));
            songs.add(((MusicItem) songList.get(selectedPositions.get(i))));
            Logger.debug(TAG, "  delete: " + info.toString());
        }
        songList.removeAll(songs);
        onBackPressed();
        RemoveRecentSongsTask task = new RemoveRecentSongsTask(getApplication());
        task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{songs});
        if (isDelate) {
            DeleteSongFilesTask deleteSongFilesTask = new DeleteSongFilesTask(getApplicationContext());
            deleteSongFilesTask.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{songs});
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Broadcasts that arrived before the connection were skipped for lack of a service, so the
        // panel is refreshed here straight away. The adapter also receives the service through
        // bindPlaybackService.
        mediaService = IMediaPlaybackService.Stub.asInterface(iBinder);
        if (mediaService != null && playPanel != null) {
            playPanel.setPauseBtnImg(mediaService);
            playPanel.loadCurrentTrack(mediaService);
        }
        if (mediaService != null && getSongAdapter() != null) {
            getSongAdapter().bindPlaybackService(mediaService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference makes every null check in this class skip its service work until
        // a reconnect.
        mediaService = null;
    }

    /**
     * Hook called after single-song removals through refreshSongList and removeSong; empty here.
     */
    protected void onSongListChanged() {

    }

    /**
     * Called on the main thread from mediaEjectReceiver; does nothing unless overridden.
     */
    protected void onMediaEject() {

    }

    /**
     * Supplies the list adapter whose selected positions drive every batch operation. The removal
     * and add methods call it without a null check, while the refresh paths check for null.
     */
    protected abstract MusicCommitRecyclerViewAdapter getSongAdapter();

    //////////////////////////////////<底部固定播放布局处理>//////////////////////////////////////////
    @Override
    public void onPlayClick() {
        // Toggles only when getQueueSize returns a positive value and isCurrentTrackPlayable is true. A
        // non-empty queue with isCurrentTrackPlayable false does nothing, and zero or below calls reload
        // instead. After a toggle, message 2 updates the button at once rather than waiting for a
        // broadcast.
        if (mediaService != null) {
            try {
                if (mediaService.getQueueSize() > 0) {
                    if (mediaService.isCurrentTrackPlayable()) {
                        if (mediaService.isPlaying()) {
                            mediaService.pause();
                            // Analytics value 0 marks a pause and 1 marks a play.
                            MusicAnalytics.logEventWithParam("MU_003", "fastplayer-status", "0");
                            uiHandler.sendEmptyMessage(2);
                        } else {
                            mediaService.play();
                            MusicAnalytics.logEventWithParam("MU_003", "fastplayer-status", "1");
                            uiHandler.sendEmptyMessage(2);
                        }
                    }
                } else {
                    mediaService.reload();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNextClick() {
        // Same getQueueSize gate as onPlayClick but without the isCurrentTrackPlayable check: a
        // positive value moves to the next track, otherwise reload is called.
        if (mediaService != null) {
            try {
                if (mediaService.getQueueSize() > 0) {
                    mediaService.next();
                } else {
                    mediaService.reload();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBottomClick(View sharedElement) {
        // The shared element is paired with the share_bottom_str transition name, so the target
        // layout must carry the same name for the scene animation to connect.
        if (!clickLocked) {
            clickLocked = true;
            Intent intent = new Intent();
            intent.setClass(DeleteFunPlayerBaseActivity.this, MediaPlaybackActivityFunPlayer.class);
            startActivity(intent, ActivityOptionsCompat.
                    makeSceneTransitionAnimation(DeleteFunPlayerBaseActivity.this,
                            new Pair<View, String>(sharedElement, getResources().getString(R.string.share_bottom_str)))
                    .toBundle());
        }


    }

    @Override
    public void onImageClick(View sharedElement) {
        // Same launch and the same lock as onBottomClick.
        if (!clickLocked) {
            clickLocked = true;
            Intent intent = new Intent();
            intent.setClass(DeleteFunPlayerBaseActivity.this, MediaPlaybackActivityFunPlayer.class);
            startActivity(intent, ActivityOptionsCompat.
                    makeSceneTransitionAnimation(DeleteFunPlayerBaseActivity.this,
                            new Pair<View, String>(sharedElement, getResources().getString(R.string.share_bottom_str)))
                    .toBundle());
        }
    }
    //////////////////////////////////</底部固定播放布局处理>//////////////////////////////////////////

    //////////////////////////////////{显示弹窗处理}//////////////////////////////////////////////////

    /**
     * 显示某首音乐MoreMenu，此处处理它的基本操作:增加到播放列表、分享、删除
     *
     * @param parent：        对应menu所要锚定的父级view
     * @param adapterPosition：列表 itemview 的位置
     * @param extra:          值为 6 时隐藏“添加到歌单”菜单项
     */
    protected void showSongMenu(View parent, int adapterPosition, long... extra) {
        // adapterPosition must be a valid index into songList. song and audioId are captured as
        // finals for the menu listener.
        final MusicItem song = (MusicItem) songList.get(adapterPosition);
        if (song != null) {

            final long audioId = song.id;
            PopupMenu menu = new PopupMenu(DeleteFunPlayerBaseActivity.this, parent);
            menu.getMenuInflater().inflate(R.menu.more_menu, menu.getMenu());
            MenuItem addToPlayListItem = menu.getMenu().findItem(R.id.menu_add_to_playlist);
            // Only the first extra value is read. A value of 6 hides add-to-playlist, and any
            // other value or none leaves it visible.
            if (extra != null && extra.length > 0) {
                if (extra[0] == 6L && addToPlayListItem != null) {
                    addToPlayListItem.setVisible(false);
                }
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_add_to_playlist:
                            // false marks a single-song add, so the chooser adds audioId rather
                            // than the adapter's selection.
                            showAddToPlaylistDialog(audioId, false);
                            MusicAnalytics.logEventWithParam("MU_009", "play-more", "1");
                            break;
                        case R.id.menu_delete:
                            confirmDeleteSong(song);
                            MusicAnalytics.logEventWithParam("MU_009", "play-more", "3");
                            break;
                        case R.id.menu_set_ringtone:
                            MusicUtils.setRingtone(DeleteFunPlayerBaseActivity.this, audioId);
                            break;
                        case R.id.menu_share:
                            MusicUtils.shareSong(DeleteFunPlayerBaseActivity.this, audioId);
                            MusicAnalytics.logEventWithParam("MU_009", "play-more", "2");
                            break;
                        default:
                            // Unrecognised items log play-more 0; every click is consumed by
                            // returning true.
                            MusicAnalytics.logEventWithParam("MU_009", "play-more", "0");
                    }
                    return true;
                }
            });
            MusicAnalytics.logEventWithContext(this, "MU_040");
            menu.show();
        }
    }

    /**
     * 显示“添加到歌单”弹出框
     *
     * @param audioId：被添加到列表的 歌曲 id
     */
    protected void showAddToPlaylistDialog(final long audioId, final boolean isArtistAdd) {
        // Fills the parallel playlistNames and playlistIds arrays from the playlists provider,
        // then shows a chooser whose index selects into them.
        ContentResolver resolver = getApplicationContext().getContentResolver();
        playlistNames = null;
        playlistIds = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaQuery.playlistsUri, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                playlistNames = new String[cursor.getCount() + 1];
                playlistIds = new long[cursor.getCount() + 1];
                playlistNames[0] = getResources().getString(R.string.add_new_song_list);
                playlistIds[0] = 0;
                playlistNames[1] = getResources().getString(R.string.favorite_music_playlist);
                playlistIds[1] = 1;
                // moveToFirst followed by moveToNext starts the loop at row 1, so rows 1 to n-1
                // fill slots 2 to n while slot 1 keeps the fixed favourite entry. Example: 3 rows
                // give arrays of length 4: create-new (0), favourite (1), then the titles and ids
                // of rows 1 and 2.
                cursor.moveToFirst();
                while (cursor.moveToNext()) {
                    playlistNames[cursor.getPosition() + 1] = cursor.getString(cursor.getColumnIndex("title"));
                    playlistIds[cursor.getPosition() + 1] = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } else {
                // With a null cursor or no rows, only the create-new entry exists.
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

        // Labels and icons for slots 0 and 1 come from fixed resources; later slots use the
        // queried titles.
        final ArrayList<DialogItem> itemList = new ArrayList<DialogItem>();
        for (int i = 0; i < playlistIds.length; i++) {
            if (i == 0) {
                itemList.add(new DialogItem(R.drawable.def_album_new, getResources().getString(R.string.add_new_song_list), null, false));
            } else if (i == 1) {
                itemList.add(new DialogItem(R.drawable.def_album_heart, getResources().getString(R.string.favorite_music_playlist), null, false));
            } else
            {
                itemList.add(new DialogItem(R.drawable.def_album_songlist, playlistNames[i], null, false));
            }
        }
        dialog = ChooserDialogs.show(DeleteFunPlayerBaseActivity.this, itemList, -1, getResources().getString(R.string.menu_add_to_playlist), new
                BaseDialog.OnItemChosenListener<DialogItem>() {
                    @Override
                    public void onItemSelected(int index, DialogItem chooseItemStr) {
                        Logger.debug("test", "Click index = " + index + ", chooseItemStr = " + chooseItemStr);
                        // Any index other than 0 adds to that playlist. With isArtistAdd false it
                        // adds audioId alone. With isArtistAdd true it adds the adapter's
                        // selection: all songs of the selected artists for listType 0, the
                        // selected MusicItems otherwise.
                        if (index != 0) {
                            if (!isArtistAdd) {
                                MusicUtils.addToPlaylist(getApplicationContext(), playlistIds[index], audioId);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_success, playlistNames[index]), Toast.LENGTH_SHORT).show();
                            } else {
                                if (listType == 0) {
                                    addArtistSongsToPlaylist(playlistNames[index], playlistIds[index]);
                                } else {
                                    addSongsToPlaylist(playlistNames[index], playlistIds[index]);
                                }

                            }
                        } else {
                            dialog.dismiss();
                            // A length of 26 means the provider returned 25 or more rows, and from
                            // then on creating another playlist is refused with a toast. Example:
                            // 24 rows give length 25, and the create dialog opens.
                            if (playlistIds.length >= 26) {
                                AppContext.getInstance().showToast(getResources().getString(R.string.toast_over_play_num));
                            } else {
                                showCreatePlaylistDialog(audioId, isArtistAdd);
                            }
                        }
                    }

                }
        );

    }

    /**
     * Empty or whitespace-only input is ignored. Otherwise the trimmed name passes through
     * uniquePlaylistName before createPlaylist, and the new playlist's id is parsed from the last
     * path segment of the returned Uri.
     */
    private void showCreatePlaylistDialog(final long audioId, final boolean isArtistAdd) {
        inputDialog = InputDialogs.show(DeleteFunPlayerBaseActivity.this, null, getResources()
                        .getString(R.string.add_song_list_hint), getResources().getString(R.string.add_new_song_list), getResources().getString
                        (android.R.string.cancel), getResources().getString(android.R.string
                        .ok), null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                    // Holds the final, de-duplicated name so the success toast shows what was
                    // actually created.
                    private String newName;

                    @Override
                    public void onClick() {
                        final String textBrevityStr = inputDialog.getEditText().getText().toString();
                        if (!TextUtils.isEmpty(textBrevityStr) && !TextUtils.isEmpty(textBrevityStr.trim())) {
                            String rawName = textBrevityStr.trim();
                            newName = MusicUtils.uniquePlaylistName(getApplicationContext(), rawName);
                            Uri uri = MusicUtils.createPlaylist(getApplicationContext(), newName);
                            // A null Uri means creation failed, and only the failure toast is
                            // shown.
                            if (uri != null) {
                                if (!isArtistAdd) {
                                    MusicUtils.addToPlaylist(getApplicationContext(), Long.valueOf(uri.getLastPathSegment()), audioId);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_success, newName), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (listType == 0) {
                                        addArtistSongsToPlaylist(newName, Long.valueOf(uri.getLastPathSegment()));
                                    } else {
                                        addSongsToPlaylist(newName, Long.valueOf(uri.getLastPathSegment()));
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_insert_play_list_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );
        // The length limit is attached after the dialog is built, so it applies to everything
        // typed into the field.
        inputDialog.getEditText().setFilters(new InputFilter[]{new MaxLengthFilter(DeleteFunPlayerBaseActivity.this, Constants.sizeLimit)});

    }

    //删除歌曲提示
    protected void confirmDeleteSong(final MusicItem file) {
        // After confirmation the item leaves songList and the adapter redraws before the file
        // deletion starts. If the item is no longer in songList, nothing happens.
        DialogButtons dialogButtons = DialogButtons.show(DeleteFunPlayerBaseActivity.this, null, getResources()
                .getString(R.string.delete_menu_dialog_str), getResources().getString(R.string.dialog_left_text), getResources().getString
                (R.string.dialog_right_text), null, new OverseaDialogBtnContainer.OnButtonClickListener() {
                    @Override
                    public void onClick() {
                        if (songList.contains(file)) {
                            ArrayList<MusicItem> removeList = new ArrayList<MusicItem>();
                            removeList.add(file);
                            songList.remove(file);
                            refreshSongList();
                            DeleteSongFilesTask deleteSongFilesTask = new DeleteSongFilesTask(getApplicationContext());
                            // execute() runs on AsyncTask's default executor, not the shared
                            // executor used by the batch paths.
                            deleteSongFilesTask.execute(new ArrayList[]{removeList});
                        }
                    }
                }
        );
        dialogButtons.setButtonMode(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Calls the subclass hook first, then redraws the whole adapter.
     */
    private void refreshSongList() {
        onSongListChanged();
        MusicCommitRecyclerViewAdapter songAdapter = getSongAdapter();
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }






    /**
     * Reads the selected MusicItems without removing them from songList. songs.size() is passed so
     * the success toast can report the count. A null or empty selection does nothing, not even
     * onBackPressed.
     */
    protected void addSongsToPlaylist(String songListName, long songlistId) {
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        if (selectedPositions != null && selectedPositions.size() > 0) {
            ArrayList<MusicItem> songs = new ArrayList<>(selectedPositions.size());
            MusicItem info;
            for (int i = 0; i < selectedPositions.size(); i++) {
                info = (MusicItem) songList.get(selectedPositions.get(i));
                songs.add(info);
                Logger.debug(TAG, "  insert playlist: " + info.toString());
            }
            onBackPressed();
            AddSongsToPlaylistTask task = new AddSongsToPlaylistTask(getApplicationContext(), songlistId, songListName, songs.size());
            task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{songs});
        }
    }

    /**
     * @param songListName：歌单名称
     * @param songlistId：to songlistId
     */
    private void addArtistSongsToPlaylist(String songListName, long songlistId) {
        // Builds a raw selection over artist ids instead of bind arguments. Example: selected
        // artists with ids 3 and 7 give artist_id IN ( 3,7). An empty selection does nothing.
        ArrayList<Integer> selectedPositions = getSongAdapter().getSelectedPositions();
        ArtistInfoEntry info;
        int length = selectedPositions.size();
        if (length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("artist_id IN ( ");
            for (int i = 0; i < length; i++) {
                info = (ArtistInfoEntry) songList.get(selectedPositions.get(i));
                sb.append("" + info.id);
                if (i < length - 1) {
                    sb.append(',');
                }
            }
            sb.append(")");
            onBackPressed();
            AddArtistSongsToPlaylistTask task = new AddArtistSongsToPlaylistTask(getApplicationContext(), songlistId, songListName);
            // The selection text is the task's only parameter and becomes the MediaStore query's
            // where clause.
            task.executeOnExecutor(AppContext.getInstance().getExecutor(), new String[]{sb.toString()});
        }
    }





    /**
     * 删除某首歌
     *
     * @param isDelate：true -- 同时从磁盘删除
     */
    protected void removeSong(boolean isDelate, MusicItem info, long editSongListId) {
        // Single-item counterpart of updateSongCount for types 1 and 4. Unlike the batch path it
        // never calls onBackPressed, and it refreshes the adapter itself. For any other listType,
        // only the hook and the adapter refresh run.
        ArrayList<MusicItem> removes = new ArrayList<>();
        removes.add(info);

        if (listType == 1) {
            if (isDelate) {
                DeleteSongFilesTask task = new DeleteSongFilesTask(getApplicationContext());
                // songList is trimmed before the task starts, so the list change does not wait on
                // the background work.
                songList.removeAll(removes);
                task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removes});
            } else {
                RemoveFromSongListTask task = new RemoveFromSongListTask(
                        getApplicationContext(), editSongListId);
                songList.removeAll(removes);
                task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removes});
            }
        } else if (listType == 4) {
            songList.removeAll(removes);
            RemoveRecentSongsTask task = new RemoveRecentSongsTask(getApplication());
            task.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removes});
            if (isDelate) {
                DeleteSongFilesTask deletetask = new DeleteSongFilesTask(getApplicationContext());
                deletetask.executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removes});
            }
        }
        onSongListChanged();
        MusicCommitRecyclerViewAdapter songAdapter = getSongAdapter();
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 服务返回的 id 与歌单 id 相同时，把被移除的歌曲 id 交给播放服务
     */
    private void removeFromPlaylistIfCurrent(long[] trackIds, long playlistId) {
        // Runs on RemoveFromSongListTask's background thread. It compares the service's
        // getSourceListId value with playlistId and, only on a match, hands the removed ids to
        // removeTracks. With no service connected it does nothing, and a RemoteException is only
        // printed.
        try {
            if (mediaService != null) {
                long trackId = mediaService.getSourceListId();
                Logger.debug(TAG, "remove trackIds: " + trackId + " : " + playlistId);
                if (trackId == playlistId) {
                    mediaService.removeTracks(trackIds);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    /**
     * Deletes playlist map rows for one playlist in the background and toasts the deleted-row
     * count. The Context argument is not stored.
     */
    class RemoveFromSongListTask extends AsyncTask {

        private long songListId;

        public RemoveFromSongListTask(Context context, long songListId) {
            this.songListId = songListId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return removeFromSongList((ArrayList[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRemoveFromSongListResult((Integer) o);
        }

        /**
         * @return :真实被删除数目
         */
        protected Integer removeFromSongList(ArrayList<MusicItem>[] para) {
            // count stays null for a missing or empty list and becomes 0 after any exception.
            Integer count = null;
            if (para != null && para.length != 0 && para[0] != null && para[0].size() != 0) {

                try {
                    ArrayList<MusicItem> songInfos = para[0];
                    // Builds playlist_id = ? AND audio_id IN ( 5 , 9 ) for ids 5 and 9. The
                    // playlist id goes in as the single bind argument, while the audio ids are
                    // written into the text.
                    StringBuilder where = new StringBuilder();
                    where.append("playlist_id = ?").append(" AND ");
                    where.append("audio_id").append(" IN ( ");
                    int size = songInfos.size();
                    long[] ids = new long[size];
                    for (int i = 0; i < size; i++) {
                        long id = songInfos.get(i).id;
                        where.append(id);
                        if ((songInfos.size() - 1) > i) {
                            where.append(" , ");
                        }
                        ids[i] = id;
                    }
                    where.append(" ) ");
                    // delete returns the number of map rows removed, which becomes the task
                    // result.
                    count = getContentResolver().delete(MediaQuery.playlistMapUri, where.toString(), new String[]{songListId + ""});
                    // Called with every requested id, whether or not each row existed in the map.
                    removeFromPlaylistIfCurrent(ids, songListId);
                    Logger.debug(TAG, "remove form songlist count:" + count);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "RemoveSongFromSongListAsyncTask:remove from songlist error");
                    count = 0;
                }

            }
            return count;
        }

        protected void showRemoveFromSongListResult(Integer result) {
            int receive = result;
            // Only a positive count shows a toast.
            if (receive > 0) {
                Toast.makeText(AppContext.getInstance().getContext(),
                        getResources().getString(R.string.str_delete_remove,
                                result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Deletes song files through MusicUtils.deleteTracks in the background and toasts the
     * number it reports. The Context argument is not stored.
     */
    class DeleteSongFilesTask extends AsyncTask {


        public DeleteSongFilesTask(Context context) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteSongFiles((ArrayList[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showDeleteFilesResult((Integer) o);
        }

        protected Integer deleteSongFiles(ArrayList<MusicItem>[] param) {
            // Returns null for missing or empty input, 0 after an exception, and otherwise the
            // count from deleteTracks.
            Integer count = 0;
            if (param != null && param.length != 0 && param[0] != null && param[0].size() != 0) {

                try {
                    ArrayList<MusicItem> songs = param[0];
                    long[] ids = new long[songs.size()];
                    for (int i = 0; i < songs.size(); i++) {
                        ids[i] = songs.get(i).id;
                    }
                    count = MusicUtils.deleteTracks(AppContext.getInstance().getContext(), ids);
                    Logger.debug(TAG, "DeleteSongFileAsyncTask:音乐删除,共" + songs.size() + ",成功删除：" + count);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "DeleteSongFileAsyncTask:音乐删除失败");
                    count = 0;
                }
                return count;
            } else {
                return null;
            }

        }

        protected void showDeleteFilesResult(Integer result) {
            int receive = result;
            if (receive > 0) {
                Toast.makeText(AppContext.getInstance().getContext(),
                        getResources().getString(R.string.str_delete_success,
                                result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Takes a list of ArtistInfoEntry and passes the ids of their songs to MusicUtils.deleteTracks.
     * The success toast is shown for any result, including zero.
     */
    class DeleteArtistSongsTask extends AsyncTask {

        public DeleteArtistSongsTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteArtistSongs((ArrayList[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showDeleteArtistResult((Integer) o);
        }

        protected Integer deleteArtistSongs(ArrayList<ArtistInfoEntry>[] param) {
            Integer count = null;
            if (param != null && param.length != 0) {
                String[] artistIds = new String[param[0].size()];
                for (int i = 0; i < param[0].size(); i++) {
                    artistIds[i] = String.valueOf(param[0].get(i).id);
                }
                String where = "artist_id IN (" + TextUtils.join(",", Collections.nCopies(artistIds.length, "?")) + ")";
                Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id"}, where, artistIds, null);
                long[] ids = new long[c == null ? 0 : c.getCount()];
                for (int i = 0; c != null && c.moveToNext(); i++) {
                    ids[i] = c.getLong(0);
                }
                if (c != null) {
                    c.close();
                }
                count = MusicUtils.deleteTracks(DeleteFunPlayerBaseActivity.this, ids);
            }
            return count;
        }

        protected void showDeleteArtistResult(Integer result) {
            Toast.makeText(AppContext.getInstance().getContext(),
                    getResources().getString(R.string.str_delete_success,
                            result), Toast.LENGTH_SHORT).show();
        }

    }

   /**
    * Stops the given folders from being listed: the ids of their direct audio files go to the
    * service's removeTracks, the paths are stored through addIgnoreDirs, and FolderFilterTask is
    * started. The result is the count from addIgnoreDirs.
    */
   class IgnoreFolderTask extends AsyncTask {



        public IgnoreFolderTask(Context context) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return ignoreFolders((ArrayList[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showIgnoreResult((Long) o);
        }

        protected Long ignoreFolders(ArrayList[] para) {
            Long result = null;
            if (para != null && para.length != 0) {
                ArrayList<String> paths = new ArrayList<String>(para.length);
                ArrayList<String> selectionArgs = new ArrayList<String>();
                StorageData info;
                // Each folder adds a pair of conditions on the MediaStore DATA column with two
                // bind arguments.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < para[0].size(); i++) {
                    info = (StorageData) para[0].get(i);
                    paths.add(info.path);
                    // 只匹配该文件夹下一层的文件
                    sb.append(MediaStore.Audio.Media.DATA).append(" LIKE ?").append(" AND ")
                            .append(MediaStore.Audio.Media.DATA).append(" NOT LIKE ?");
                    // Example: for /sdcard/Music, the first argument matches /sdcard/Music/a.mp3,
                    // and the second excludes /sdcard/Music/sub/b.mp3.
                    selectionArgs.add(info.path + "/%");
                    selectionArgs.add(info.path + "/%/%");
                    // No parentheses are needed around each pair, because SQL binds AND tighter
                    // than OR. Example: two folders give four conditions and four arguments,
                    // grouped as (LIKE AND NOT LIKE) OR (LIKE AND NOT LIKE).
                    if ((para[0].size() - 1) > i) {
                        sb.append(" OR ");
                    }
                }
                // The projection is _ID and DATA, but only column 0, the id, is read below.
                Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA}, sb.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                        null);
                ArrayList<Long> removes = new ArrayList<>();
                long[] removeIds;
                try {
                    if (c != null) {
                        if (c.getCount() != 0) {
                            while (c.moveToNext()) {
                                removes.add(c.getLong(0));
                            }

                            removeIds = new long[removes.size()];
                            for (int i = 0; i < removes.size(); i++) {
                                removeIds[i] = removes.get(i);
                            }

                            // With no service connected, the ids are not sent; a RemoteException
                            // is only printed.
                            if (mediaService != null) {
                                try {
                                    mediaService.removeTracks(removeIds);
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // The paths are stored even when the query failed or matched nothing, and
                // FolderFilterTask then runs on the shared executor.
                long count = MediaQuery.addIgnoreDirs(DeleteFunPlayerBaseActivity.this, paths);
                FolderFilterTask filterTask = new FolderFilterTask(DeleteFunPlayerBaseActivity.this, null, null);
                filterTask.executeOnExecutor(AppContext.getInstance().getExecutor());
                result = count;
            }
            return result;
        }

        protected void showIgnoreResult(Long result) {
            long receive = result;
            // Only a positive count shows a toast.
            if (receive > 0) {
                Toast.makeText(AppContext.getInstance().getContext(),
                        getResources().getString(R.string.str_ignore_success,
                                result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Deletes matching rows from recentPlayUri and calls MusicUtils.removeRecentEntries with the
     * same ids. The Context argument is not stored.
     */
    class RemoveRecentSongsTask extends AsyncTask {


        public RemoveRecentSongsTask(Context context) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return removeFromRecent((ArrayList<MusicItem>[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRemoveRecentResult((Integer) o);
        }

        protected Integer removeFromRecent(ArrayList<MusicItem>[] para) {
            int length = 0;
            if (para != null && para.length != 0) {
                try {
                    ArrayList<MusicItem> deleteSongs = para[0];
                    long[] ids = new long[deleteSongs.size()];
                    // Builds _id IN ( 4 , 8 ) for ids 4 and 8, with the ids written into the text
                    // and no bind arguments.
                    StringBuilder where = new StringBuilder();
                    where.append(MediaStore.Audio.Media._ID).append(" IN ( ");
                    for (int i = 0; i < deleteSongs.size(); i++) {
                        ids[i] = deleteSongs.get(i).id;
                        where.append(deleteSongs.get(i).id);
                        if ((deleteSongs.size() - 1) > i) {
                            where.append(" , ");
                        }
                    }
                    where.append(" ) ");
                    int count = getContentResolver().delete(MediaQuery.recentPlayUri, where.toString(), null);
                    MusicUtils.removeRecentEntries(ids);
                    Logger.debug(TAG, "remove song form recent playlist,delete succeed:" + count);
                    // Reports the number of requested ids, not the rows the provider deleted. The
                    // result is 0 after an exception or for missing input.
                    length = ids.length;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "remove song form recent playlist,delete fail");
                    length = 0;
                }
            }
            return length;
        }

        protected void showRemoveRecentResult(Integer result) {
            int receive = result;
            if (receive > 0) {
                Toast.makeText(AppContext.getInstance().getContext(),
                        getResources().getString(R.string.str_delete_success,
                                result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Deletes the ignore-dir row whose folder equals the first argument and reruns
     * FolderFilterTask. It has no result handling.
     */
    class RestoreIgnoreFileTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return restoreIgnoredFolder((String[]) objects);
        }

        protected Void restoreIgnoredFolder(String[] para) {
            if (para != null && para.length != 0) {
                StringBuilder whereFolder = new StringBuilder();
                whereFolder.append("folder").append(" = ?");
                // The folder goes in as a bind argument, so = compares the path literally.
                int count = getContentResolver().delete(MediaQuery.ignoreDirUri, whereFolder.toString(),
                        new String[]{String.valueOf(para[0])});
                Logger.debug(TAG, "RestoreIgnoreFileAsyncTask,delete ignore:" + count);
                FolderFilterTask task = new FolderFilterTask(DeleteFunPlayerBaseActivity.this, null, null);
                task.executeOnExecutor(AppContext.getInstance().getExecutor());
            }
            return null;
        }
    }

    /**
     * Renames a playlist in the background, toasts success or failure, then notifies the listener.
     */
    class RenamePlaylistTask extends AsyncTask {
        private String newName;
        private long playlistId;
        private OnNameChangedListener listener;
        private String oldName;

        public RenamePlaylistTask(Context context, long id, String name, String before, OnNameChangedListener
                listener) {
            this.playlistId = id;
            this.newName = name;
            this.oldName = before;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return renameInDb((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showRenameResult((Boolean) o);
        }

        protected Boolean renameInDb(Void[] param) {
            // MusicUtils.renamePlaylist returns the name to write, which replaces newName so the
            // update, the toast and the listener all use it.
            newName = MusicUtils.renamePlaylist(getApplicationContext(), newName, oldName);
            ContentValues values = new ContentValues();
            values.put("title", newName);
            // The id is concatenated into the where clause. A count of 0 means no playlist row had
            // that id, and false is returned.
            String where = "_id = " + playlistId;
            int count = getContentResolver().update(MediaQuery.playlistsUri, values, where, null);
            if (count > 0) {
                return true;
            }
            return false;
        }

        protected void showRenameResult(Boolean result) {
            Toast.makeText(AppContext.getInstance().getContext(), result ? getResources().getString(R.string.str_result_rename_success) :
                    getResources().getString(R.string.str_result_rename_fail), Toast.LENGTH_SHORT).show();
            // The listener receives newName after a failed update as well.
            if (listener != null) {
                listener.onNameChanged(newName);
            }
        }

    }

    /**
     * Called on the main thread from RenamePlaylistTask with the name it tried to write.
     */
    public interface OnNameChangedListener {
        void onNameChanged(String name);
    }

    public interface MenuActionListener {
        void onItemClick(Object item);

        void onItemLongClick(int position);

        void onItemSelected(int position);

        void onMenuClick(View sharedElement);

        void onItemRemoved(Object item);

        void onStateChanged(boolean isMenuOn, boolean isSelectAllState);
    }

    /**
     * Takes a ready-made artist_id selection, queries MediaStore for every matching track, and
     * bulk-inserts playlist member rows while a modal progress dialog is shown.
     */
    class AddArtistSongsToPlaylistTask extends AsyncTask {
        private long playlistId;
        private String playlistName;

        private ProgressDialog progressDialog;

        private int addedCount = 0;

        public AddArtistSongsToPlaylistTask(Context context, long songlistId, String songListName) {
            this.playlistId = songlistId;
            this.playlistName = songListName;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return addArtistSongs((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showArtistAddResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            // Back and outside touches cannot cancel the dialog; only showArtistAddResult
            // dismisses it.
            progressDialog = new ProgressDialog(DeleteFunPlayerBaseActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_message));
            progressDialog.show();
            super.onPreExecute();
        }

        protected Boolean addArtistSongs(String[] para) {

            Cursor c = null;
            ContentValues[] values = null;
            try {
                // An empty selection, a null cursor or zero rows skip the insert and return false,
                // as does any exception.
                if (!TextUtils.isEmpty(para[0])) {
                    c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQuery.artistIdProjection,
                            para[0], null, null);
                    if (c != null && c.getCount() > 0) {
                        values = new ContentValues[c.getCount()];
                        long id;
                        // addedCount serves as both the array index and the count in the toast.
                        // Example: 12 matching tracks fill 12 rows, and the toast reports 12.
                        addedCount = 0;
                        while (c.moveToNext()) {
                            values[addedCount] = new ContentValues();
                            // getColumnIndexOrThrow throws if _id is missing from the projection,
                            // which lands in the catch and yields false.
                            id = c.getLong(c.getColumnIndexOrThrow("_id"));
                            values[addedCount].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
                            values[addedCount].put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                            addedCount++;
                        }
                        MusicUtils.addToPlaylist(getApplicationContext(), values);

                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(TAG, "ArtistAddToPlayListTask fail");
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return false;
        }

        protected void showArtistAddResult(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                Toast.makeText(DeleteFunPlayerBaseActivity.this, getResources().getString(R
                        .string.toast_insert_play_list_success_num, addedCount, playlistName),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DeleteFunPlayerBaseActivity.this, getResources()
                        .getString(R.string.toast_insert_play_list_num_fail), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Bulk-inserts playlist member rows for a list of MusicItems. songCount comes from the caller
     * and is the number shown in the success toast.
     */
    class AddSongsToPlaylistTask extends AsyncTask {

        private long playlistId;
        private String playlistName;
        private int songCount;
        private ProgressDialog progressDialog;

        public AddSongsToPlaylistTask(Context context, long songlistId, String songListName, int songCount) {
            this.playlistId = songlistId;
            this.playlistName = songListName;
            this.songCount = songCount;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return addSongsToPlaylist((ArrayList<MusicItem>[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAddResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DeleteFunPlayerBaseActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading_message));
            progressDialog.show();
            super.onPreExecute();
        }


        protected void showAddResult(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The progress dialog is dismissed first, so it never outlives the result toast.
            if (result) {

                Toast.makeText(DeleteFunPlayerBaseActivity.this, getResources().getString(R.string
                        .toast_insert_play_list_success_num, songCount, playlistName), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DeleteFunPlayerBaseActivity.this, getResources().getString(R.string.toast_insert_play_list_num_fail), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }


        protected Boolean addSongsToPlaylist(ArrayList<MusicItem>[] param) {
            try {
                // Missing or empty input returns false and shows the failure toast.
                if (param == null || param.length == 0 ||
                        param[0] == null || param[0].size() == 0) {
                    return false;
                }
                ArrayList<MusicItem> allItems = param[0];
                int size = allItems.size();
                ContentValues[] values = new ContentValues[size];
                for (int i = 0; i < size; i++) {
                    values[i] = new ContentValues();
                    values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, allItems.get(i).id);
                    values[i].put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                }
                // true means insertPlaylistEntries returned without throwing; its own return value
                // is not examined.
                MusicUtils.addToPlaylist(getApplicationContext(), values);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(TAG, "AddToPlayListAsyncTask fail");
            }
            return false;
        }
    }

}
