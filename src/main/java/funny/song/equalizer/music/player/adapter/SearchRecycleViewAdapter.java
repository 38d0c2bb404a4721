/*
 * Drives the search screen's RecyclerView from one list that mixes song results, history keywords
 * and a clear-history action. Every tap is passed on to the SearchListener given at construction.
 * The adapter's only own state is the playing song id. That id is read from MusicUtils.service at
 * construction and in refreshPlayingId, and is set locally when a result is tapped. Together with
 * the service's play state, it controls the marker animation on the matching result row. The list
 * is held by reference, so the owner changes it and then notifies the adapter.
 */
package funny.song.equalizer.music.player.adapter;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.SongIdentity;
import funny.song.equalizer.music.player.utils.MusicUtils;

import java.util.ArrayList;

/**
 * Shows search results, history keywords and a clear-history row in one list; the row type comes
 * from each item's kind, not from its index.
 */
public class SearchRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<SongIdentity> items;
    private SearchListener listener;
    /**
     * -1 means no result is playing, and it stays -1 when there is no service or the query fails.
     */
    private long playingId = -1;

    public SearchRecycleViewAdapter(LayoutInflater inflater, ArrayList<SongIdentity> items, SearchListener listener) {
        this.inflater = inflater;
        this.items = items;
        this.listener = listener;
        // If getAudioId throws, playingId keeps its initial -1.
        try {
            playingId = MusicUtils.service != null ?
                    MusicUtils.service.getAudioId() : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than result or history gets the clear-history layout.
        return SongIdentity.KIND_RESULT == viewType ? new ResultViewHolder(inflater.inflate(R.layout.item_layout_search_result, parent, false))
                : SongIdentity.KIND_HISTORY == viewType ? new HistoryViewHolder(inflater.inflate(R.layout.item_layout_search_history, parent, false))
                : new ClearHistoryViewHolder(inflater.inflate(R.layout.item_layout_search_history_delete, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SongIdentity item = items.get(position);
        // Branches reuse getItemViewType so that each cast matches the holder created for the same
        // type.
        if (getItemViewType(position) == SongIdentity.KIND_RESULT) {
            ((ResultViewHolder) holder).songNameView.setText(item.title);
            ((ResultViewHolder) holder).artistNameView.setText(item.artistName);
            ((ResultViewHolder) holder).moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMoreClick(view, item);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSongClick(item.songId, item.title);
                    // The playing id is set at once, without waiting for the service, and the full
                    // refresh moves the marker from the old row to the tapped one.
                    playingId = item.songId;
                    notifyDataSetChanged();
                }
            });
            ImageView currentIcon = ((ResultViewHolder) holder).playingIcon;
            if (playingId == item.songId) {
                currentIcon.setVisibility(View.VISIBLE);
                boolean playStatus = false;
                // With no service, or after a failed query, playStatus stays false and a running
                // animation is stopped.
                if (MusicUtils.service != null) {
                    try {
                        playStatus = MusicUtils.service.isPlaying();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        playStatus = false;
                    }
                }
                AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) currentIcon.getDrawable();
                if (drawable != null) {
                    if (playStatus) {
                        drawable.start();
                    } else {
                        if (drawable.isRunning()) {
                            drawable.stop();
                        }
                    }
                }
            } else {
                // INVISIBLE keeps the icon's space in the row, unlike the GONE used in the other
                // adapters.
                currentIcon.setVisibility(View.INVISIBLE);
                // A holder recycled from the playing row may still carry a running animation.
                AnimatedVectorDrawable anim = (AnimatedVectorDrawable) currentIcon.getDrawable();
                if (anim != null && anim.isRunning()) {
                    anim.stop();
                }
            }
        } else if (getItemViewType(position) == SongIdentity.KIND_HISTORY) {
            ((HistoryViewHolder) holder).historyTextView.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHistoryClick(item.title);
                }
            });
            ((HistoryViewHolder) holder).historyDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHistoryDelete(item.title);
                }
            });
        } else {
            ((ClearHistoryViewHolder) holder).clearHistoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClearHistory();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's kind is the view type; it must match one of the types handled
        // in onCreateViewHolder.
        return items.get(position).kind;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callbacks through which every row tap reaches the owner: result taps pass the song id and
     * title, history taps pass the keyword, and the more button passes the tapped view as the
     * anchor.
     */
    public interface SearchListener {
        void onSongClick(long songId, String songName);

        void onHistoryClick(String keyword);

        void onHistoryDelete(String keyword);

        void onClearHistory();

        void onMoreClick(View anchor, SongIdentity songIdentity);
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView songNameView;
        TextView artistNameView;
        ImageView playingIcon;
        ImageView moreButton;

        public ResultViewHolder(View view) {
            super(view);
            songNameView = (TextView) view.findViewById(R.id.resultSong);
            artistNameView = (TextView) view.findViewById(R.id.resultArtist);
            playingIcon = (ImageView) view.findViewById(R.id.resultPlaying);
            moreButton = (ImageView) view.findViewById(R.id.resultMore);
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView historyTimeIcon;
        TextView historyTextView;
        ImageView historyDeleteIcon;

        public HistoryViewHolder(View view) {
            super(view);
            historyTimeIcon = (ImageView) view.findViewById(R.id.historyTime);
            historyTextView = (TextView) view.findViewById(R.id.historyText);
            historyDeleteIcon = (ImageView) view.findViewById(R.id.historyDelete);
        }
    }

    class ClearHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView clearHistoryView;

        public ClearHistoryViewHolder(View view) {
            super(view);
            clearHistoryView = (TextView) view.findViewById(R.id.clearhistory);
        }
    }

    /**
     * Re-reads the current id from the service and redraws every row. If the call throws, the
     * previous value is kept, but the list is still redrawn.
     */
    public void refreshPlayingId() {
        try {
            playingId = MusicUtils.service != null ?
                    MusicUtils.service.getAudioId() : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }
}
