/*
 * Feeds a RecyclerView with one kind of row, chosen by a category number: songs, songs split by a
 * time divider, folders, ignored folders or artists. It can also show a single loading row or a
 * single empty row, and an optional header. The framework callbacks hand off to createHolder and
 * bindViewHolder, which pick a holder and layout for the category, fill it from the shared items
 * list and attach listeners that pass clicks, long clicks and menu taps to the MenuActionListener.
 * Selection state lives in selectedItems, keyed by data position, and in the selectionMode flag; a
 * long click turns selection on and exitSelectionMode turns it off, each followed by a full
 * rebind. The animated playing icon follows playingId, which bindPlaybackService and
 * updatePlayingPosition set, and is found through a tag built from the song id.
 */
package funny.song.equalizer.music.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.activity.DeleteFunPlayerBaseActivity;
import funny.song.equalizer.music.player.model.ArtistInfoEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.RecentMusicItem;
import funny.song.equalizer.music.player.model.StorageData;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.AlbumArtLoader;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * All holders are BaseViewHolder subclasses, so each framework callback casts its holder and
 * passes it to the matching public create, bind, detach or recycle method.
 */
public class MusicCommitRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * While this is 1 the adapter reports one loading row whatever items holds; any other value
     * lets the data rows show.
     */
    private int loadState = 1;//1：加载中
    private Context context;
    private Drawable placeholderDrawable;//占位的缩略图
    private AlbumArtLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Required, since the constructor throws on null; every row click, long click and menu button
     * reports through it.
     */
    private DeleteFunPlayerBaseActivity.MenuActionListener listener;
    /**
     * Selected rows keyed by data position, with the header excluded; a key is present only while
     * its row is selected, so size() gives the selection count.
     */
    private SparseBooleanArray selectedItems;
    /**
     * The caller's list, kept by reference: detaching or release() clears it, which also empties
     * the list the caller passed in.
     */
    private List<Object> items;
    /**
     * Decides row layout, binding and click routing: 0 artists, 1 and 4 songs, 3 folders, 5 songs
     * with a time divider, 6 ignored folders.
     */
    private int category;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LinearLayout loadingView;
    private View headerView;
    /**
     * Timestamp that splits category 5 rows: bindMusicRow shows the divider on the first row whose
     * addedTime falls below it.
     */
    private long dividerBoundary;
    /**
     * Only typeDefault rows carry an item; the other three view types are placeholder rows that
     * get nothing bound.
     */
    private final int typeDefault = 0;
    private final int typeHeader = 1;
    private final int typeEmpty = 2;
    private final int typeLoading = 3;
    /**
     * When true, rows show checkboxes instead of the more button and the playing icon, a click
     * toggles selection, and long click is turned off.
     */
    private boolean selectionMode = false;
    /**
     * Audio id of the current song; it is -1 until bindPlaybackService or updatePlayingPosition
     * sets it.
     */
    private long playingId = -1;
    /**
     * Data position of the row last bound as playing; it is reset to -1 when the song changes, so
     * the next bind of that song records it again.
     */
    private int playingPosition = -1;
    /**
     * Appended to a song id to tag its playing icon, so findViewWithTag can locate it: id 42 gives
     * the tag "42isPlaying".
     */
    private String playingTagSuffix = "isPlaying";
    /**
     * Set while a RecyclerView holds this adapter; updatePlayingPosition stops before touching any
     * view while it is false.
     */
    private boolean attached = false;
    /**
     * Asked whether playback is running each time a playing icon starts; while it is null,
     * bindMusicRow leaves playing icons as they are.
     */
    private IMediaPlaybackService playbackService;

    /**
     * Only emptyObserver sets this, after notifyDataSetChanged; while it is true the adapter shows
     * one empty row.
     */
    private boolean empty = false;

    /**
     * Registers emptyObserver so the empty flag follows later full refreshes; until the first
     * notifyDataSetChanged the flag stays false, even for an empty list.
     */
    public MusicCommitRecyclerViewAdapter(Context context, List<Object> items, DeleteFunPlayerBaseActivity.MenuActionListener listener) {
        this.context = context;
        imageLoader = new AlbumArtLoader();
        this.items = items;
        if (listener == null) {
            throw new NullPointerException("OnActivityInteractionListener cannot be null");
        }
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        selectedItems = new SparseBooleanArray();
        registerAdapterDataObserver(emptyObserver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Loading, header and empty types are checked first, so the category only chooses the layout
     * for typeDefault rows. The loading layout is inflated once and reused until hideLoadingView
     * drops it. The header holder wraps the view passed to setHeaderView, not an inflated copy.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        if (viewType == typeLoading) {//加载过程中，加载布局
            if (loadingView == null)
                loadingView = (LinearLayout) inflater.inflate(R.layout.item_layout_common_loading, parent, false);
            holder = new ViewHolderLoading(loadingView);
        } else if (hasHeader() && viewType == typeHeader) {//有头部视图时，加载头部
            holder = new ViewHolderHeader(headerView);
        } else if (viewType == typeEmpty) { //当列表为空时，加载空布局

            // Each empty holder gets a freshly inflated layout, and its icon is chosen from the
            // category at that moment.
            View emptyView = inflater.inflate(R.layout.item_layout_common_empty, parent, false);
            styleEmptyView(emptyView);
            holder = new ViewHolderEmpty(emptyView);

        } else {
            // Categories 1 and 4 share one layout. Category 5 uses a subclass of ViewHolderMusic
            // and 6 a subclass of ViewHolderFolder, so the shared bind helpers accept them.
            if (category == 1 || category == 4) {//最近播放或者音乐歌曲布局
                View rootView = inflater.inflate(R.layout.item_layout_common, parent, false);
                holder = new ViewHolderMusic(rootView);
            } else if (category == 3) {//添加文件夹布局
                View rootView = inflater.inflate(R.layout.item_layout_common_folder, parent, false);
                holder = new ViewHolderFolder(rootView);
            } else if (category == 5) {
                View rootView = inflater.inflate(R.layout.item_layout_common_with_divider, parent, false);
                holder = new ViewHolderWithDivider(rootView);
            } else if (category == 6) {

                View rootView = inflater.inflate(R.layout.item_layout_common_ignorefile, parent, false);
                holder = new ViewHolderIgnoreFile(rootView);
            } else if (category == 0) {
                View rootView = inflater.inflate(R.layout.item_layout_common_artist, parent, false);
                holder = new ViewholderSonger(rootView);
            }
        }
        return holder;
    }

    /**
     * 空视图需要根据分类加载不同的图标
     *
     * @param emptyView
     */
    private void styleEmptyView(View emptyView) {
        TextView empty = (TextView) emptyView.findViewById(R.id.tvEmpty);
        // The top drawable follows the category: 1 and 6 get the song icon, 0 the artist icon, 3
        // the folder icon, and 4 and 5 the song list icon; any other value leaves the top drawable
        // empty.
        empty.setCompoundDrawablesWithIntrinsicBounds(null,
                category == 1 ? AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.ic_empty_song) :
                        category == 0 ? AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.ic_empty_songer) :
                                category == 3 ? AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.ic_empty_folder) :
                                        category == 5 || category == 4 ? AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.ic_empty_songlist) :
                                                category == 6 ? AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.ic_empty_song) :
                                                        null, null, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((BaseViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * The row type is resolved first, so positions of loading, empty and header rows never reach
     * items.get.
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == typeHeader || type == typeEmpty || type == typeLoading) {//如果是头部视图、空列表视图、加载视图，则不做操作
            return;
        }

        // Turns the adapter position into a data position: with a header, adapter position 3 binds
        // items.get(2).
        if (hasHeader())
            position -= 1;

        holder.item = items.get(position);//设置item

        // The data position is stored on the row so the click handlers read the row's current
        // position when clicked, not a value captured at bind time.
        holder.itemView.setTag(position);

        //加载音乐歌曲或者最近播放歌曲
        if (category == 1 || category == 4) {
            MusicItem musicItem = (MusicItem) holder.item;
            ViewHolderMusic v = (ViewHolderMusic) holder;
            bindMusicRow(position, musicItem, v);
            // The cover tag is the song id. The loader callback compares it with the id it loaded,
            // so a bitmap that arrives after the view was rebound to another song is dropped.
            v.coverImage.setTag(musicItem.id);
            v.playingIcon.setTag(musicItem.id + playingTagSuffix);
            // A bitmap that is ready comes back at once; otherwise the placeholder is shown and
            // the callback may set the image later.
            Bitmap cover = imageLoader.loadCover(v.coverImage, musicItem.id, position, new AlbumArtLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(ImageView v, long resId, Bitmap b) {
                    long current = (long) v.getTag();
                    if (current == resId) {
                        v.setImageBitmap(b);
                    }
                }
            });
            if (cover != null) {
                v.coverImage.setImageBitmap(cover);
            } else {
                // The placeholder drawable is created once and shared by every row that needs it.
                if (placeholderDrawable == null) {
                    placeholderDrawable = AppContext.getInstance().getContext().getDrawable(R.drawable.ic_song_default);
                }
                v.coverImage.setImageDrawable(placeholderDrawable);
            }
        } else if (category == 3) { //加载添加列表
            StorageData folderItem = (StorageData) holder.item;
            ViewHolderFolder v = (ViewHolderFolder) holder;
            v.nameText.setText(MediaQuery.nullToEmpty(folderItem.folderName));
            bindFolderRow(position, folderItem, v);
            // Shows a divider under the last type 1 folder that comes before a type 0 one: for
            // types [1, 1, 0] only position 1 shows it, and the final item never does.
            if (folderItem.type == 1
                    && items.size() > position + 1) {
                StorageData nextFolderItem = (StorageData) items.get(position + 1);
                if (nextFolderItem.type == 0) {
                    v.divider.setVisibility(View.VISIBLE);
                } else {
                    v.divider.setVisibility(View.GONE);
                }
            } else {
                v.divider.setVisibility(View.GONE);
            }
            // The checkbox is set from selectedItems for this data position, so rows rebound after
            // scrolling keep their marks.
            v.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            v.checkBox.setChecked(selectedItems.get(position, false));
        } else if (category == 5) { //加载最近播放的选择列表
            MusicItem musicItem = (MusicItem) holder.item;
            ViewHolderWithDivider v = (ViewHolderWithDivider) holder;
            bindMusicRow(position, musicItem, v);
            v.coverImage.setTag(musicItem.id);
            v.playingIcon.setTag(musicItem.id + playingTagSuffix);
            Bitmap cover = imageLoader.loadCover(v.coverImage, musicItem.id, position, new AlbumArtLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(ImageView v, long resId, Bitmap b) {
                    long current = (long) v.getTag();
                    if (current == resId) {
                        v.setImageBitmap(b);
                    }
                }
            });
            if (cover != null) {
                v.coverImage.setImageBitmap(cover);
            } else {
                if (placeholderDrawable == null) {
                    placeholderDrawable = AppContext.getInstance().getContext().getDrawable(R.drawable.ic_song_default);
                }
                v.coverImage.setImageDrawable(placeholderDrawable);
            }
        } else if (category == 6) { //忽略文件列表
            StorageData folderItem = (StorageData) holder.item;
            ViewHolderIgnoreFile v = (ViewHolderIgnoreFile) holder;
            v.nameText.setText(MediaQuery.nullToEmpty(folderItem.folderName));
            bindFolderRow(position, folderItem, v);
            // The button carries the data position as its tag, so the menu listener can tell which
            // folder was tapped.
            v.ignoreButton.setTag(position);
            v.ignoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(v);
                }
            });
        } else if (category == 0) {
            //歌手列表
            ArtistInfoEntry songerItem = (ArtistInfoEntry) holder.item;
            ViewholderSonger v = (ViewholderSonger) holder;
            String artistName = MediaQuery.nullToEmpty(songerItem.artist);
            // MediaStore marks an unknown artist with UNKNOWN_STRING; it is swapped for the
            // localized label.
            if (MediaStore.UNKNOWN_STRING.equals(artistName)) {
                artistName = context.getResources().getString(R.string.unknow_artist);
            }
            v.artistText.setText(artistName);
            // The album and track counts are formatted into string resources.
            v.albumText.setText(context.getString(R.string.albumTotalNumber, songerItem.albumCount));
            v.songCountText.setText(context.getString(R.string.songTotalNumber, songerItem.trackCount));
            v.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            v.checkBox.setChecked(selectedItems.get(position, false));
        }

        //点击事件
        if (!(holder instanceof ViewHolderEmpty))//空视图，不设置点击和长按事件
            setItemListeners(holder);

    }

    /**
     * 视图脱离窗口时，释放加载视图
     *
     * @param holder
     */
    public void detachViewHolder(BaseViewHolder holder) {
        // When the loading row leaves the window, its progress bar is torn down and loadingView
        // released, so a later loading row inflates a new layout.
        if (holder instanceof ViewHolderLoading
                && loadingView != null) {
            hideLoadingView();
        }
        super.onViewDetachedFromWindow(holder);
    }

    public void recycleViewHolder(BaseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * A type 1 folder shows its song count and gets its image loaded in the background; any other
     * folder shows its count and path with the placeholder icon at once.
     */
    private void bindFolderRow(int position, StorageData folderItem, ViewHolderFolder v) {
        // The icon is tagged with the folder it shows, so a late image of another folder is dropped.
        v.icon.setTag(folderItem.folderName);
        if (folderItem.type == 1) {
            // A new task starts on every bind; showBitmap filters out stale results by checking
            // the icon's tag.
            CoverLoadTask task = new CoverLoadTask(v.icon, folderItem.folderName);
            task.executeOnExecutor(AppContext.getInstance().getExecutor());
            v.pathText.setText(context.getString(R.string.songTotalNumber, folderItem.songCount));
        } else {
            v.pathText.setText(context.getString(R.string.folderCountAndPath,
                    folderItem.songCount, MediaQuery.nullToEmpty(folderItem.path)));
            if (placeholderDrawable == null) {
                placeholderDrawable = AppContext.getInstance().getContext().getDrawable(R.drawable.ic_doc_default);
            }
            v.icon.setImageDrawable(placeholderDrawable);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps the RecyclerView so the playing icon can be found with findViewWithTag, and so
        // release() can detach the adapter.
        attached = true;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clears the image loader, the selection and the items, and drops the context, so after
        // this the adapter holds no data and no context.
        attached = false;
        if (imageLoader != null) {
            imageLoader.clear();
        }
        selectedItems.clear();
        items.clear();
        if (layoutManager != null) {
            layoutManager.removeAllViews();
        }
        recyclerView.removeAllViews();
        context = null;
    }

    /**
     * Fills in the title and artist and handles the time divider for category 5 rows. It then sets
     * either the playing icon and more button or the selection checkbox.
     */
    private void bindMusicRow(int position, MusicItem musicItem, ViewHolderMusic v) {
        v.titleText.setText(MediaQuery.nullToEmpty(musicItem.title));
        String artistName = MediaQuery.nullToEmpty(musicItem.artist);
        if (MediaStore.UNKNOWN_STRING.equals(artistName)) {
            artistName = context.getResources().getString(R.string.unknow_artist);
        }
        v.artistText.setText(artistName);
        if (v instanceof ViewHolderWithDivider) {//处理分割线
            RecentMusicItem recentMusicItem = (RecentMusicItem) musicItem;
            ViewHolderWithDivider dividerHolder = (ViewHolderWithDivider) v;
            // The first row shows a divider only if it is already older than the boundary; later
            // rows show one where the times cross it. With boundary 100 and addedTime [150, 120,
            // 80, 60], only position 2 shows the divider.
            if (position == 0) {
                if (recentMusicItem.addedTime < dividerBoundary) {
                    dividerHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    dividerHolder.divider.setVisibility(View.GONE);
                }
            } else if (position >= 1) {
                // Category 5 items must be RecentMusicItem, because both this row and the previous
                // one are cast to it.
                RecentMusicItem preMusicItem = (RecentMusicItem) items.get(position - 1);
                if (recentMusicItem.addedTime < dividerBoundary
                        && preMusicItem.addedTime >= dividerBoundary) {
                    dividerHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    dividerHolder.divider.setVisibility(View.GONE);
                }
            }
        }
        if (!selectionMode) {
            if (playbackService != null) {
                // Matching by id rather than by position keeps the icon on the right song after
                // the list changes; playingPosition records where that song was last bound.
                long currentPlayId = playingId;
                if (currentPlayId == musicItem.id) {
                    startPlayingIcon(v.playingIcon);
                    playingPosition = position;
                } else {
                    stopPlayingIcon(v.playingIcon);

                }
            }
            v.moreButton.setVisibility(View.VISIBLE);
            v.checkBox.setVisibility(View.GONE);
            // The more button carries the data position as its tag for the menu listener.
            v.moreButton.setTag(position);
            v.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(v);
                }
            });
        } else {
            // In selection mode the playing icon is only hidden; its animation is not stopped.
            v.playingIcon.setVisibility(View.GONE);
            v.moreButton.setVisibility(View.GONE);
            v.checkBox.setVisibility(View.VISIBLE);
            v.checkBox.setChecked(selectedItems.get(position, false));
        }
    }

    /**
     * Does anything only when the view holds a drawable; clearing the drawable at the end makes
     * the next startPlayingIcon load a fresh one.
     */
    private void stopPlayingIcon(ImageView v) {
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) v.getDrawable();
        if (avd != null) {
            avd.setVisible(false, false);
            if (avd.isRunning()) {
                avd.stop();
            }
            v.setVisibility(View.GONE);
            v.setImageDrawable(null);
        }
    }

    /**
     * Reuses the animated drawable already in the view, or loads one. The animation then runs only
     * if the service reports playback; otherwise it is stopped, so a paused song shows a still
     * icon.
     */
    private void startPlayingIcon(ImageView v) {
        AnimatedVectorDrawable avd = null;
        Drawable drawable = v.getDrawable();
        if (drawable != null && drawable instanceof AnimatedVectorDrawable) {
            avd = (AnimatedVectorDrawable) drawable;
        }
        if (avd == null) {
            try {
                // From API 23 the drawable is loaded through the getDrawable overload that takes a
                // theme.
                if (Build.VERSION.SDK_INT >= 23) {
                    avd = (AnimatedVectorDrawable) AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.playing_icon_vector, context.getTheme());
                } else {
                    avd = (AnimatedVectorDrawable) AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.playing_icon_vector);
                }
                v.setImageDrawable(avd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        v.setVisibility(View.VISIBLE);
        boolean isPlaying = false;
        try {
            isPlaying = playbackService.isPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (isPlaying) {
            // setVisible(true, true) restarts the animation from its beginning.
            avd.setVisible(true, true);
            if (!avd.isRunning()) {
                avd.start();
            }
        } else {
            avd.stop();
        }
    }

    /**
     * Picks the view that takes clicks: category 5 rows and plain folder rows use their mainBody
     * child, while ignored folder rows and the rest use the whole row.
     */
    private void setItemListeners(final BaseViewHolder holder) {
        View mainButton;
        if (holder instanceof ViewHolderWithDivider) {
            mainButton = ((ViewHolderWithDivider) holder).mainBody;
        } else if (holder instanceof ViewHolderIgnoreFile) {
            mainButton = holder.itemView;
        } else if (holder instanceof ViewHolderFolder) {
            mainButton = ((ViewHolderFolder) holder).mainBody;
        } else {
            mainButton = holder.itemView;
        }
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) holder.itemView.getTag();
                if (selectionMode) {
                    holder.toggleSelection();
                    // The checkbox state after the toggle decides whether the position is added to
                    // or removed from selectedItems.
                    if (holder.isSelected()) {
                        selectedItems.put(position, true);
                    } else {
                        selectedItems.delete(position);
                    }
                    // Reports whether all items are selected and whether any are: 3 of 3 gives
                    // (true, true), 1 of 3 gives (false, true) and 0 of 3 gives (false, false).
                    listener.onStateChanged(
                            selectedItems.size() == items.size(),
                            selectedItems.size() != 0);
                } else {

                    if (category == 0) {//歌手列表

                        listener.onItemClick(holder.item);

                    } else if (category == 1
                            || category == 5
                            || category == 4) {//最近播放、音乐歌曲列表

                        // Song rows report only their data position, while artist and folder rows
                        // report the item itself.
                        listener.onItemSelected(position);

                    } else if (category == 3
                            || category == 6) {
                        //文件夹列表、忽略的文件夹列表
                        listener.onItemClick(holder.item);
                        // The analytics event is logged only for folders of type 1.
                        if (holder.item != null && holder.item instanceof StorageData
                                && ((StorageData) holder.item).type == 1) {
                            MusicAnalytics.logEventName("MU_005");
                        }
                    }
                }
            }
        });
        // The long click handler is attached only outside selection mode and removed inside it;
        // the rebind after each mode change applies this again.
        if (!selectionMode) {
            mainButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long click unhandled, so ignored folder rows
                    // never enter selection mode.
                    if (category == 6) {
                        return false;
                    }
                    // The item is reported through onItemRemoved before its row is marked;
                    // onStateChanged then tells the listener that a selection exists.
                    listener.onItemRemoved(holder.item);
                    int position = (int) holder.itemView.getTag();

                    selectedItems.put(position, true);
                    listener.onStateChanged(
                            selectedItems.size() == items.size(), true);
                    // notifyDataSetChanged rebinds every row so they all switch to checkboxes.
                    selectionMode = true;
                    notifyDataSetChanged();
                    return true;
                }
            });
        } else {
            mainButton.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // While loading or empty the list has one row; otherwise it has the item count, plus one
        // for a header, so 10 items with a header give 11 rows.
        return loadState == 1 || empty ? 1 : hasHeader() ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Order matters: loading wins over empty and empty wins over the header, so neither of
        // those states shows the header.
        if (loadState == 1) {
            return typeLoading;
        }
        if (empty) {
            return typeEmpty;
        }
        if (hasHeader() && position == 0) {
            return typeHeader;
        }
        return typeDefault;
    }


    /**
     * Only the value 1 is checked. The change shows on the next layout or notification, since
     * setting it does not refresh the list.
     */
    public void setLoadState(int state) {
        this.loadState = state;
    }

    private boolean hasHeader() {
        return headerView != null;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLayoutManager(RecyclerView.LayoutManager mLayoutManager) {
        this.layoutManager = mLayoutManager;
    }

    /**
     * With a LinearLayoutManager, moves the animated icon to the given song's row without a
     * rebind; with any other layout manager, records the id and rebinds every row.
     */
    public void updatePlayingPosition(final long playingId) {
        if (selectionMode
                || category == 0//歌手列表，不做处理
                || category == 3//文件夹列表，不做处理
                || category == 6) {//忽略文件列表，不做处理
            this.playingId = playingId;
            return;
        }
        Logger.debug("Kkezq", "setCurrentPlayPosition 1");
        // Context is cast to Activity, so the adapter must be built with an Activity. While
        // detached, or while the activity is closing, the call returns without recording the id.
        if (!attached || context == null || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
            return;
        }

        if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // With no visible rows nothing can be updated, so only the id is kept; the icon
            // appears when the rows bind.
            if (first < 0 || last < first) {
                this.playingId = playingId;
                return;
            }
            // Same song again: only the visible row's icon is restarted, which lets
            // startPlayingIcon pick up a change between play and pause. checkPosition adds the
            // header offset, so data position 4 is checked as adapter position 5.
            if (this.playingId == playingId && playingPosition != -1) {
                int checkPosition = hasHeader() ? playingPosition + 1 : playingPosition;
                if (checkPosition >= first && checkPosition <= last) {
                    ImageView ivPlaying = (ImageView) recyclerView.findViewWithTag(playingId + playingTagSuffix);
                    if (ivPlaying != null) {
                        startPlayingIcon(ivPlaying);
                    }
                    Logger.debug("Kkezq", "setCurrentPlayPosition 2");
                }

                return;
            }
            // For a new song, the old row's icon is stopped by its old id tag before the field is
            // replaced, then the new row's icon is started; its position is recorded when it binds.
            playingPosition = -1;
            // findViewWithTag searches only attached views, so rows off screen get the right icon
            // when they next bind.
            if (recyclerView != null) {
                ImageView ivPlaying = (ImageView) recyclerView.findViewWithTag(this.playingId + playingTagSuffix);
                if (ivPlaying != null) {
                    stopPlayingIcon(ivPlaying);
                }
                ivPlaying = (ImageView) recyclerView.findViewWithTag(playingId + playingTagSuffix);
                if (ivPlaying != null) {
                    startPlayingIcon(ivPlaying);
                }
            }
            Logger.debug("Kkezq", "setCurrentPlayPosition 3");
        } else {
            this.playingId = playingId;
            notifyDataSetChanged();
            Logger.debug("Kkezq", "setCurrentPlayPosition 4");
        }
        // Recorded only after the lookups above, which need the old id to find the previous row's
        // icon.
        this.playingId = playingId;
    }

    /**
     * Clears the selection and rebinds every row so they get their more buttons and long click
     * back.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads the service's audio id only while none is known, then rebinds so the playing row shows
     * its icon; later calls only replace the service.
     */
    public void bindPlaybackService(IMediaPlaybackService service) {
        this.playbackService = service;
        try {
            if (playingId == -1) {
                playingId = service.getAudioId();
                Logger.debug("Kkezq", "bindPlayService");
                notifyDataSetChanged();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the image loader, the observer, the data and the loading view, then detaches the
     * adapter with setAdapter(null) if a RecyclerView was recorded.
     */
    public void release() {
        if (imageLoader != null) {
            imageLoader.clear();
        }
        unregisterAdapterDataObserver(emptyObserver);
        items.clear();
        selectedItems.clear();
        hideLoadingView();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        context = null;
    }

    /**
     * Strips the progress bar's drawables and removes it from the loading layout before dropping
     * the layout, so createHolder inflates a new one next time.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.progressBar);
            // onVisibilityAggregated exists only from API 24 (N), hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.onVisibilityAggregated(false);
            }
            progressBar.setIndeterminateDrawable(null);
            progressBar.setIndeterminateDrawableTiled(null);
            progressBar.setProgressDrawable(null);
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
            loadingView.removeView(progressBar);
            loadingView.setVisibility(View.GONE);
            loadingView = null;
        }
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the positions come back sorted:
     * selecting 5 and then 2 returns [2, 5]. These are data positions, not adapter positions.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selectPos = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selectPos.add(selectedItems.keyAt(i));
        }
        return selectPos;
    }

    /**
     * Marks every data position from 0 to size-1, or clears them all, then rebinds so the
     * checkboxes match.
     */
    public void selectAll(boolean selectAll) {
        if (selectAll) {
            for (int i = 0; i < items.size(); i++) {
                selectedItems.put(i, true);
            }
        } else {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * A non-null view adds a header at adapter position 0 and shifts every data row down by one.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Only onChanged is overridden, so range notifications such as notifyItemRemoved leave the
     * empty flag as it was.
     */
    RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            empty = items.size() == 0;
        }
    };

    public void setDividerBoundary(long dividerBoundary) {
        this.dividerBoundary = dividerBoundary;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * item holds the bound data object, which bindViewHolder sets; placeholder holders leave it
     * null.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public Object item;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Holders with no checkbox make toggleSelection do nothing and isSelected return false.
         */
        public abstract void toggleSelection();

        public abstract boolean isSelected();
    }

    /**
     * Artist row: the name, the album count, the song count and a selection checkbox, whose
     * checked state is the row's selection.
     */
    public static class ViewholderSonger extends BaseViewHolder {

        public ViewholderSonger(View itemView) {
            super(itemView);
            artistText = (TextView) itemView.findViewById(R.id.tvArtist);
            albumText = (TextView) itemView.findViewById(R.id.tvAlbums);
            songCountText = (TextView) itemView.findViewById(R.id.tvSongCount);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbDelete);
        }

        public TextView artistText;
        public TextView albumText;
        public TextView songCountText;

        public AppCompatCheckBox checkBox;

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewholderSonger";
        }
    }

    /**
     * Song row; its selection state lives in the checkbox, which bindMusicRow sets from
     * selectedItems.
     */
    public static class ViewHolderMusic extends BaseViewHolder {
        public ViewHolderMusic(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tvName);
            artistText = (TextView) itemView.findViewById(R.id.tvArtist);
            playingIcon = (ImageView) itemView.findViewById(R.id.ivPlaying);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbDelete);
            moreButton = (ImageView) itemView.findViewById(R.id.ivMore);
            coverImage = (ImageView) itemView.findViewById(R.id.iv);
        }

        public TextView titleText;
        public TextView artistText;
        public ImageView playingIcon;
        public AppCompatCheckBox checkBox;
        public ImageView moreButton;
        public ImageView coverImage;

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderMusic";
        }
    }

    /**
     * Folder row; divider sits in the row layout and mainBody is the part that takes clicks.
     */
    public static class ViewHolderFolder extends BaseViewHolder {
        public View divider;
        public View mainBody;
        public ImageView icon;
        public TextView nameText;
        public TextView pathText;
        public AppCompatCheckBox checkBox;

        public ViewHolderFolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv);
            nameText = (TextView) itemView.findViewById(R.id.tvFolderName);
            pathText = (TextView) itemView.findViewById(R.id.tvFolderPath);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbDelete);
            divider = itemView.findViewById(R.id.divider);
            mainBody = itemView.findViewById(R.id.mainBody);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderFolder";
        }
    }

    /**
     * Song row with a time divider. As a ViewHolderMusic subclass it goes through bindMusicRow,
     * which recognizes it with instanceof.
     */
    public static class ViewHolderWithDivider extends ViewHolderMusic {
        public View mainBody;
        public View divider;

        public ViewHolderWithDivider(View itemView) {
            super(itemView);
            mainBody = itemView.findViewById(R.id.mainBody);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void toggleSelection() {
            checkBox.toggle();
        }

        @Override
        public boolean isSelected() {
            return checkBox.isChecked();
        }

        @Override
        public String toString() {
            return "ViewHolderWithDivider";
        }
    }

    /**
     * Wraps the single headerView; nothing is bound to it.
     */
    public static class ViewHolderHeader extends BaseViewHolder {
        public ViewHolderHeader(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {

        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderHeader";
        }
    }

    /**
     * Wraps the shared loadingView; nothing is bound to it.
     */
    public static class ViewHolderLoading extends BaseViewHolder {
        public ViewHolderLoading(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {

        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderLoading";
        }
    }

    public static class ViewHolderEmpty extends BaseViewHolder {
        public ViewHolderEmpty(View itemView) {
            super(itemView);
        }

        @Override
        public void toggleSelection() {

        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderEmpty";
        }
    }

    /**
     * Keeps the folder views but opts out of selection; ignoreButton passes its clicks to the menu
     * listener.
     */
    public static class ViewHolderIgnoreFile extends ViewHolderFolder {
        private ImageButton ignoreButton;

        public ViewHolderIgnoreFile(View itemView) {
            super(itemView);
            ignoreButton = (ImageButton) itemView.findViewById(R.id.ivBtn);
        }

        @Override
        public void toggleSelection() {

        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String toString() {
            return "ViewHolderIgnoreFile";
        }
    }

    /**
     * Loads a folder image off the main thread; the result is applied to the view captured at
     * creation unless it has been rebound to another folder by then.
     */
    class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String folderPath;

        public CoverLoadTask(ImageView imageView, String mPath) {
            this.imageView = imageView;
            this.folderPath = mPath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on the application executor given in bindFolderRow, not on the main thread.
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Returns null when the folder has no image file, and showBitmap turns null into the
         * placeholder.
         */
        protected Bitmap loadBitmap(Void... params) {
            File file = AppContext.getInstance().getFolderImageFile(folderPath);
            if (file != null && file.isFile() && file.exists()) {
                return AppContext.getInstance().loadFileBitmap(file.getAbsolutePath());
            }

            return null;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (imageView != null) {
                // The view's context is cast to Activity; if that activity is finishing or
                // destroyed, the result is thrown away.
                Activity activity = (Activity) imageView.getContext();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
            }

            if (imageView != null && !folderPath.equals(imageView.getTag())) {
                return;
            }
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                if (imageView != null) {
                    if (placeholderDrawable == null) {
                        placeholderDrawable = AppContext.getInstance().getContext().getDrawable(R.drawable.ic_doc_default);
                    }
                    imageView.setImageDrawable(placeholderDrawable);
                }
            }
        }

    }
}
