/*
 * Backs a list view of queue entries, each row showing an artist line, a second text line, a
 * delete icon and an animated playing marker. The owner supplies the list, the current track id
 * and the playback service through setters. None of the setters redraw, so callers must notify the
 * adapter themselves. Tapping a row's delete icon asks the service to drop that track; when the
 * service agrees, the entry is removed from the same list object the owner passed in, and the list
 * is redrawn.
 */
package funny.song.equalizer.music.player.adapter;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.AlbumInfo;
import funny.song.equalizer.music.player.model.MediaEntry;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    private List<MediaEntry> songs;
    private Context context;
    /**
     * -1 marks no row as playing; getView compares it with each item's id.
     */
    private long playingId = -1;
    private int displayMode = 0;
    /**
     * Shared by all rows and refreshed each time the playing row is bound.
     */
    private boolean isPlaying = false;
    private IMediaPlaybackService playbackService;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setSongs(List<MediaEntry> songs) {
        this.songs = songs;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    public void setPlaybackService(IMediaPlaybackService playbackService) {
        this.playbackService = playbackService;
    }

    @Override
    public int getCount() {
        return songs != null ? songs.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        // Returns null for a null or empty list, which getView treats as nothing to bind.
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
            view = LayoutInflater.from(context).inflate(R.layout.play_list_item, null);

            holder.playingIcon = (ImageView) view.findViewById(R.id.current_icon);
            holder.deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
            holder.titleText = (TextView) view.findViewById(R.id.music_title);
            holder.summaryText = (TextView) view.findViewById(R.id.music_summary);
            // The holder rides on the view's tag so a recycled row skips the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Entries are cast to AlbumInfo, so the list must hold AlbumInfo instances for rows to
        // bind.
        AlbumInfo item = (AlbumInfo) getItem(index);
        if (null != item) {
            // The entry is stored on the icon's tag so the listener can tell which row was tapped;
            // a fresh listener replaces the old one on every bind.
            holder.deleteIcon.setTag(item);
            holder.deleteIcon.setOnClickListener(new DeleteClickListener());
            // An empty artist, or the literal "<unknown>", falls back to the localized
            // unknown-artist string.
            if (!TextUtils.isEmpty(item.artist) && !"<unknown>".equals(item.artist)) {
                holder.titleText.setText(item.artist);
            } else {
                holder.titleText.setText(context.getResources().getString(R.string.unknow_artist_name));
            }
            if (!TextUtils.isEmpty(item.coverUrl)) {
                holder.summaryText.setText(item.coverUrl);
            } else {
                holder.summaryText.setText(context.getResources().getString(R.string.unknow_artist_name));
            }
            // Only the row whose id equals playingId shows the marker; the else branch stops and
            // hides a marker that a recycled view may still carry from another row.
            if (item.id == playingId) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                AnimatedVectorDrawable anim = (AnimatedVectorDrawable) holder.playingIcon.getDrawable();
                // the last known state is kept when the service cannot be asked
                if (playbackService != null) {
                    try {
                        isPlaying = playbackService.isPlaying();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Starting only when not running, and stopping only when running, keeps a rebind
                // from restarting an animation that is already in the right state.
                if (isPlaying && anim != null && !anim.isRunning()) {
                    anim.start();
                } else if (!isPlaying && anim != null && anim.isRunning()) {
                    anim.stop();
                }
            } else {
                AnimatedVectorDrawable anim = (AnimatedVectorDrawable) holder.playingIcon.getDrawable();
                if (anim != null && anim.isRunning()) {
                    anim.stop();
                }
                holder.playingIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    class ViewHolder {
        ImageView playingIcon;
        TextView titleText;
        TextView summaryText;
        ImageView deleteIcon;
    }

    /**
     * Reads the entry from the tapped view's tag rather than holding one, so a single class serves
     * every row.
     */
    class DeleteClickListener implements View.OnClickListener {

        public DeleteClickListener() {
        }

        @Override
        public void onClick(View view) {
            try {
                AlbumInfo item = (AlbumInfo) view.getTag();
                // The contains check uses equals, so a second tap on an entry that was already
                // removed does nothing.
                if (item != null && songs != null && songs.contains(item)) {
                    // The service is told first; if it throws, or keeps the track (it keeps the
                    // current one and answers 0), the local list is left unchanged.
                    if (playbackService != null && playbackService.removeTrack(item.id) == 0) {
                        return;
                    }
                    // remove(Object) drops only the first equal entry in the list.
                    songs.remove(item);
                    // The event is logged only after a removal has actually happened.
                    MusicAnalytics.logEventWithContext(context, "MU_042");
                    notifyDataSetChanged();
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }

        }
    }

}
