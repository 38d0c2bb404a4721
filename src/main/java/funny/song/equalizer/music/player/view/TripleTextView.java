/*
 * Shows three strings in three text views inside a relative layout, set either one by one or from
 * a three-value Pairs object.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import funny.song.equalizer.music.player.utils.Pairs;

public class TripleTextView extends RelativeLayout {
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * A null argument leaves that view's current text unchanged, so callers can update one or two
     * of the three.
     */
    public void setTexts(String first, String second, String third) {
        if (first != null) {
            firstText.setText(first);
        }
        if (second != null) {
            secondText.setText(second);
        }
        if (third != null) {
            thirdText.setText(third);
        }
    }

    /**
     * Maps fields a, b and c to the first, second and third views; a null object changes nothing.
     */
    public void setText(Pairs<String, String, String> data) {
        if (data != null) {
            setTexts(data.a, data.b, data.c);
        }
    }

    protected TripleTextView(Context context) {
        super(context);
    }

    public TripleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
