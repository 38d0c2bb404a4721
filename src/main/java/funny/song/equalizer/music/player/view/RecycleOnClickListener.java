package funny.song.equalizer.music.player.view;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Item clicks are detected only through gestureDetector. That field is never assigned in this
 * class; while it is null, touches pass through to the list.
 */
public class RecycleOnClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return gestureDetector != null && gestureDetector.onTouchEvent( e );
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
