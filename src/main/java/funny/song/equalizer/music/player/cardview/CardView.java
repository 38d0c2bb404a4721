package funny.song.equalizer.music.player.cardview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * The support CardView whose shadow takes a colour and an offset: the shadow is drawn as the
 * card's outline shadow (API 28+) and the offset as its elevation.
 */
public class CardView extends android.support.v7.widget.CardView {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundShadowColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(color);
            setOutlineSpotShadowColor(color);
        }
    }

    public void setShadowOffset(float dx, float dy) {
        setCardElevation(Math.max(Math.abs(dx), Math.abs(dy)));
    }
}
