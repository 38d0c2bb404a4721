/*
 * Shows one dot image per page in a LinearLayout and lets callers mark dots selected or unselected
 * by index.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import funny.song.equalizer.music.player.R;

public class ViewPageIndicator extends LinearLayout {

    public ViewPageIndicator(Context context) {
        this(context, null);
    }

    public ViewPageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ViewPageIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPageCount(int count){
        // Rebuilding clears any earlier dots and selection, so every new dot starts unselected.
        removeAllViews();
        for(int i=0;i<count;i++){
            ImageView dotIv = new ImageView(getContext());
            dotIv.setImageResource(R.drawable.dot_unselected);
            Resources res = getContext().getResources();
            // Right padding spaces the dots apart.
            dotIv.setPadding(0,0,res.getDimensionPixelSize(R.dimen.eq_dot_5dp),0);
            addView(dotIv);
        }
    }

    public void selectDot(int pos){
        // getChildAt returns null for an index out of range, so such calls do nothing. Selecting a
        // dot does not clear the previous one; callers must call deselectDot themselves.
        ImageView iv = (ImageView)getChildAt(pos);
        if(iv != null){
            iv.setImageResource(R.drawable.dot_selected);
        }
    }

    public void deselectDot(int pos){
        ImageView iv = (ImageView)getChildAt(pos);
        if(iv != null){
            iv.setImageResource(R.drawable.dot_unselected);
        }
    }
}
