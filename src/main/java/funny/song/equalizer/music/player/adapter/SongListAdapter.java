/*
 * Shows songs with a cover, title and artist, and in edit mode adds a checkbox per row for
 * multiple selection. Checked state is kept by position in a SparseBooleanArray apart from the
 * views, so recycled rows redraw from it, and getCheckedSongIds maps checked positions back to
 * song ids. Covers come from an AlbumArtLoader owned by this adapter. The loader may return a
 * bitmap at once or deliver one later through a callback.
 */
package funny.song.equalizer.music.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.utils.AlbumArtLoader;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends BaseAdapter {

    private List<MediaEntry> songs;

    private Context context;
    private AlbumArtLoader imageLoader;
    /**
     * Keyed by list position, not song id, so after setSongs replaces or reorders the list, the
     * flags apply to whatever items now sit at those positions.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Toggling edit mode does not redraw; callers notify the adapter.
     */
    private boolean isEditMode = false;

    public SongListAdapter(Context context) {
        this.context = context;
        imageLoader = new AlbumArtLoader();
    }

    public void setSongs(List<MediaEntry> songs) {
        this.songs = songs;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Records the flag without redrawing the row.
     */
    public void setChecked(int index, boolean check) {
        checkedStates.put(index, check);
    }

    /**
     * Returns null, not an empty list, when no position was ever recorded. Positions set to false
     * still count toward the size, so the result can be an empty list. Only positions below
     * getCount are checked, and repeated ids are kept once. For example, checked positions 0 and 2
     * that both hold song id 7 give [7].
     */
    public List<Long> getCheckedSongIds() {
        List<Long> checkedSongIds = null;
        if (checkedStates != null && checkedStates.size() > 0) {
            checkedSongIds = new ArrayList<Long>();

            int userListCount = getCount();

            for (int position = 0; position < userListCount; position++) {
                if (checkedStates.get(position)) {
                    // Entries must be MusicItem instances here and in getView.
                    MusicItem music = (MusicItem) getItem(position);
                    if (checkedSongIds.contains(music.id)) {
                        continue;
                    }
                    checkedSongIds.add(music.id);
                }
            }
        }
        return checkedSongIds;
    }

    @Override
    public int getCount() {
        return songs != null && songs.size() > 0 ? songs.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return songs != null && songs.size() > 0 ? songs.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == view) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_layout_song_list, null);
            holder.albumArt = (ImageView) view.findViewById(R.id.iv);
            holder.titleText = (TextView) view.findViewById(R.id.tvName);
            holder.artistText = (TextView) view.findViewById(R.id.tvArtist);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbDelete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MusicItem item = (MusicItem) getItem(index);
        if (null != item) {

            // 设置专辑封面
            holder.albumArt.setTag(item.id);

            // The row index is passed to the loader together with the view and the id.
            Bitmap bitmap = imageLoader.loadCover(
                    holder.albumArt,
                    item.id,
                    index,
                    new AlbumArtLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(ImageView view, long albumId, Bitmap bitmap) {
                            // 确保视图标签匹配，避免滚动时图片错位
                            if ((Long) view.getTag() == albumId) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
            );

            // 显示封面图片或默认图标
            if (bitmap != null) {
                holder.albumArt.setImageBitmap(bitmap);
            } else {
                holder.albumArt.setImageResource(R.drawable.ic_song_default);
            }

            if (!TextUtils.isEmpty(item.title)) {
                holder.titleText.setText(item.title);
            } else {
                holder.titleText.setText(context.getResources().getString(R.string.unknow_artist_name));
            }
            // 处理选中状态
            Boolean checkState = checkedStates.get(index);
            // SparseBooleanArray.get already returns false for unset positions.
            checkState = checkState == null ? false : checkState;
            if (isEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checkState);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                // The checkbox is kept in step even while hidden, so turning edit mode on shows
                // the right states after a redraw.
                holder.checkBox.setChecked(checkState);
            }
            // 处理艺术家文本
            if (!TextUtils.isEmpty(item.artist) && !"<unknown>".equals(item.artist)) {
                holder.artistText.setText(item.artist);
                holder.artistText.setVisibility(View.VISIBLE);
            } else {
                // Falls back to the unknow_artist string here, while the title falls back to
                // unknow_artist_name; the artist line is visible in both branches.
                holder.artistText.setText(context.getResources().getString(R.string.unknow_artist));
                holder.artistText.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * 清理图片缓存
     */
    public void clearImageCache() {
        if (imageLoader != null) {
            // Delegates to the loader, whose clear is expected to drop its cached covers.
            imageLoader.clear();
        }
    }

    public class ViewHolder {
        ImageView albumArt;
        TextView titleText;
        TextView artistText;
        /**
         * Only the checkbox is public; the other holder fields stay package-private.
         */
        public CheckBox checkBox;
    }

}
