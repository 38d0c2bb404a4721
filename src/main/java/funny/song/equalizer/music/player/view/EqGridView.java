package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that tells its adapter when it is only measuring, so rows can skip filling in.
 */
public class EqGridView extends GridView {
    /** True during the grid's own measure pass. */
    public boolean measuring;

    public EqGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuring = false;
    }
}
