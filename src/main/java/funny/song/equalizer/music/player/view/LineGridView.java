/*
 * Draws one-pixel grid lines in the line colour over the grid's cells, after the children
 * themselves are drawn. dispatchDraw works out the column count from the first visible child's
 * width. It then gives every child a right and a bottom edge, and first-column children a left
 * edge as well, so neighbouring cells share a single line. The first row gets no top line.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import funny.song.equalizer.music.player.R;

public class LineGridView extends GridView {
    /**
     * One stroke paint is shared by every grid line; all constructors reach the four-argument one,
     * which sets it up once.
     */
    private final Paint linePaint = new Paint();

    public LineGridView(Context context) {
        this(context, null);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(getContext().getResources().getColor(R.color.line_color, null));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View view = getChildAt(0);
        if (view == null) {
            return;
        }
        // This assumes equal-width cells: a 300 px wide grid with 100 px children gives 3 columns.
        final int columns = getWidth() / view.getWidth();
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View childView = getChildAt(i);
            if (childView == null) {
                continue;
            }
            // With 3 columns, indexes 0, 3 and 6 start a row, so only they draw the left border.
            if (i % columns == 0) {
                // 第一列画竖线
                canvas.drawLine(childView.getLeft(), childView.getTop(), childView.getLeft(),
                        childView.getBottom(), linePaint);
            }
            // All three branches below draw the same right and bottom edges and differ only in
            // which case they mark. With 7 children and 3 columns, count - count % columns is 6,
            // so only the seventh child counts as the incomplete last row.
            if ((i + 1) % columns == 0) {
                // 最后一列
                // 画横线
                canvas.drawLine(childView.getLeft(), childView.getBottom(), childView.getRight(),
                        childView.getBottom(), linePaint);

                // 画竖线
                canvas.drawLine(childView.getRight(), childView.getTop(), childView.getRight(),
                        childView.getBottom(), linePaint);
            } else if ((i + 1) > (count - count % columns)) {
                // 最后一行
                // 画竖线
                canvas.drawLine(childView.getRight(), childView.getTop(), childView.getRight(),
                        childView.getBottom(), linePaint);
                // 画横线
                canvas.drawLine(childView.getLeft(), childView.getBottom(), childView.getRight(),
                        childView.getBottom(), linePaint);
            } else {
                // 其他的画底边跟右边
                // 画竖线
                canvas.drawLine(childView.getRight(), childView.getTop(), childView.getRight(),
                        childView.getBottom(), linePaint);
                // 画横线
                canvas.drawLine(childView.getLeft(), childView.getBottom(), childView.getRight(),
                        childView.getBottom(), linePaint);
            }
        }
    }
}
