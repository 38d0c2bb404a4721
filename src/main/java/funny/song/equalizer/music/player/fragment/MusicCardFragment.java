package funny.song.equalizer.music.player.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.view.LyricView;

/**
 * One card of the now-playing screen: the album art on a card, the title and summary with the
 * favourite button, and the lyrics of the track scrolled with its position.
 */
public class MusicCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Asked by the card to load the lyrics of the current track (MusicCardFragment.loadLyrics).
     */
    public interface OnCardActionListener {
        void requestLyrics();
    }

    private CardView cardView;
    private View infoView;
    private ImageView artView;
    private TextView titleView;
    private TextView summaryView;
    private ImageView favoriteIcon;
    private ScrollView lyricScroll;
    private LyricView lyricView;
    private View.OnClickListener clickListener;
    private OnCardActionListener actionListener;
    private boolean animating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.music_card_fragment, container, false);
        cardView = (CardView) root.findViewById(R.id.card_view);
        infoView = root.findViewById(R.id.card_info);
        artView = (ImageView) root.findViewById(R.id.card_album_art);
        titleView = (TextView) root.findViewById(R.id.card_title);
        summaryView = (TextView) root.findViewById(R.id.card_summary);
        favoriteIcon = (ImageView) root.findViewById(R.id.favorite_icon);
        lyricScroll = (ScrollView) root.findViewById(R.id.card_lyric_scroll);
        lyricView = (LyricView) root.findViewById(R.id.card_lyric);
        favoriteIcon.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionListener != null) {
            actionListener.requestLyrics();
        }
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    public void setOnCardActionListener(OnCardActionListener listener) {
        actionListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * The shared-element name of the art; only the card on screen carries one.
     */
    public void setShareText(String name) {
        artView.setTransitionName(TextUtils.isEmpty(name) ? null : name);
    }

    public CardView getCardView() {
        return cardView;
    }

    public View getInfoView() {
        return infoView;
    }

    /**
     * Shows the track and, for a track, asks for its lyrics (the path is known by then).
     */
    public void setTrackInfo(String title, String summary) {
        titleView.setText(title);
        summaryView.setText(summary);
        if (title != null && actionListener != null) {
            actionListener.requestLyrics();
        }
    }

    public void setActionsEnabled(boolean enabled) {
        favoriteIcon.setEnabled(enabled);
    }

    public void setFavorite(boolean favorite) {
        favoriteIcon.setSelected(favorite);
    }

    /**
     * Adds the song to the favourites (playlist 1) or takes it off, and returns the new state.
     */
    public boolean toggleFavorite(long audioId, ContentResolver resolver, boolean favorite) {
        if (favorite) {
            resolver.delete(MediaQuery.playlistMapUri, "playlist_id = 1 AND audio_id = ?",
                    new String[]{String.valueOf(audioId)});
        } else {
            ContentValues values = new ContentValues();
            values.put("audio_id", audioId);
            values.put("playlist_id", 1);
            resolver.insert(MediaQuery.playlistMapUri, values);
        }
        setFavorite(!favorite);
        return !favorite;
    }

    /**
     * Shows a copy of the art, since the screen recycles the bitmap it hands over.
     */
    public void setAlbumArt(Bitmap art) {
        artView.setImageBitmap(art == null || art.isRecycled() ? null : art.copy(art.getConfig(), false));
    }

    /**
     * Reads the .lrc file (null clears the lyrics); may run off the UI thread.
     */
    public void loadLyrics(String lrcPath) {
        lyricView.loadLyric(lrcPath);
        lyricView.post(new Runnable() {
            @Override
            public void run() {
                lyricView.setScrollView(lyricScroll);
                lyricView.invalidate();
            }
        });
    }

    public void updateLyrics(long positionMs) {
        lyricView.updateLineForTime(positionMs);
    }

    /**
     * Clears the card that went off screen.
     */
    public void reset() {
        artView.setImageDrawable(null);
        setTrackInfo(null, null);
        setFavorite(false);
        loadLyrics(null);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Fades the track info out, then tells the listener, which is always told.
     */
    public void playExitAnimation(final Animator.AnimatorListener listener) {
        animating = true;
        infoView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                listener.onAnimationEnd(animation);
            }
        }).start();
    }
}
