/*
 * Hosts its first child rotated by -90 degrees, so a horizontal widget stands upright. Measuring
 * gives the child the height spec as its width and the width spec as its height, then reports the
 * child's size swapped. Layout pivots the child at its top-left, rotates it and shifts it down by
 * the container height so the rotated child fills the container. Only child 0 is handled, and
 * getChildAt(0) must return a view.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SeekBarRotator extends ViewGroup {


    public SeekBarRotator(Context context) {
        this( context, null );
    }

    public SeekBarRotator(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr) {
        this( context, attrs, defStyleAttr, 0 );
    }

    public SeekBarRotator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt( 0 );
        if (child.getVisibility() != GONE) {

            // measure with swapped specs since the child is rotated by 90 degrees
            measureChild( child, heightMeasureSpec, widthMeasureSpec );

            // Example: a child measured 300 wide and 40 tall makes this container 40 wide and 300
            // tall.
            setMeasuredDimension( child.getMeasuredHeightAndState(), child.getMeasuredWidthAndState() );
        } else {
            setMeasuredDimension( resolveSizeAndState( 0, widthMeasureSpec, 0 ), resolveSizeAndState( 0, heightMeasureSpec, 0 ) );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt( 0 );
        if (child.getVisibility() != GONE) {
            child.setPivotX( 0 );
            child.setPivotY( 0 );
            child.setRotation( -90 );
            // Rotating by -90 about the top-left swings the child above its top edge, so it is
            // laid out with its top at the container height. With a container 40 wide and 300
            // tall, the child spans 0..300 by 300..340 before rotation and ends up covering 0..40
            // by 0..300.
            int delta = b - t;
            child.layout( 0, delta, delta, r - l + delta );
        }
    }


}
