package funny.song.equalizer.music.player.utils;

import android.view.View;

/**
 * What the mini player (MusicPlayPanel) hands its button presses to.
 */
public interface MusicPanelClickListener {
    void onPlayClick();

    void onNextClick();

    /** The panel's bar: opens the now-playing screen. */
    void onBottomClick(View view);

    /** The panel's cover: opens the now-playing screen. */
    void onImageClick(View view);
}
