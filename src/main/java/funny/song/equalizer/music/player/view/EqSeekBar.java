/*
 * Maps a band level range in millibels onto the SeekBar's zero-based progress. setRange keeps the
 * minimum and sets the max to the span, and setProgress(short) subtracts the minimum. Moves reach
 * the listener as a level with the minimum added back, so setRange must come before either.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar over a band level range in millibels; the listener hears the level the user moves to.
 */
public class EqSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private short min;
    private OnSeekBarChangeListener listener;

    public interface OnSeekBarChangeListener {
        void onProgressChanged(EqSeekBar seekBar, double progress);
    }

    public EqSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar listens to itself. The public setter below takes this class's own listener type,
        // so it never replaces this registration.
        super.setOnSeekBarChangeListener(this);
    }

    public void setRange(short min, short max) {
        this.min = min;
        setMax(max - min);
    }

    /**
     * With setRange(-1500, 1500) the max is 3000 and level 500 sets progress 2000.
     */
    public void setProgress(short level) {
        super.setProgress(level - min);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are forwarded, so setProgress calls made in code do not echo back to the
        // listener. Progress 2300 with a minimum of -1500 reaches it as 800.
        if (fromUser && listener != null) {
            listener.onProgressChanged(this, progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
