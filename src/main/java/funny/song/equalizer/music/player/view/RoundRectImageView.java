/*
 * Draws the image's bitmap through a BitmapShader into a rounded rectangle, scaled so it covers
 * the whole view. The corner mode read from attributes pushes the left, right or bottom edge of
 * the rectangle out by one corner radius, so those corners fall outside the view and look square.
 * onSizeChanged resets the rectangle to the view bounds and, when squareOnly is set, picks the
 * mode; onDraw uses both. Each setImage override drops the cached shader so the next draw builds
 * one from the new bitmap.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import funny.song.equalizer.music.player.R;

/**
 * ImageView drawn as a rounded rectangle; the corner mode can push one side's corners out of view
 */
public class RoundRectImageView extends AppCompatImageView {

    /**
     * Reused on each draw to hold the uniform scale applied to the shader.
     */
    private Matrix matrix;
    private Paint paint;
    /**
     * Set to the view bounds in onSizeChanged; onDraw may move one edge outward, and that change
     * persists until the next size change.
     */
    private float rectLeft;
    private float rectRight;
    private float rectBottom;

    /**
     * These values match the integer attribute at styleable index 1; MODE_NONE keeps all four
     * corners rounded.
     */
    private final int MODE_RIGHT = 1;
    private final int MODE_LEFT = 2;
    private final int MODE_BOTTOM = 3;
    private final int MODE_NONE = 0;

    private int defaultMode;
    private int mode;

    private BitmapShader shader;
    private int cornerRadius;
    /**
     * When true, the configured corner mode applies only while the view is square.
     */
    private final boolean squareOnly;

    public RoundRectImageView(Context context) {
        this(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        // Attributes are read by raw index: 0 is the corner radius (default card_corner_size), 1
        // is the mode and 2 is squareOnly.
        TypedArray array = context.obtainStyledAttributes( attrs, R.styleable.RoundRectImageView );
        defaultMode = array.getInt( 1, MODE_NONE );
        mode = defaultMode;
        cornerRadius = array.getDimensionPixelSize( 0,
                getResources().getDimensionPixelSize( R.dimen.card_corner_size ) );
        squareOnly = array.getBoolean( 2, false );
        array.recycle();
        paint = new Paint();
        paint.setColor( Color.WHITE );
        paint.setAntiAlias( true );
        matrix = new Matrix();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Any drawable set on this view must be a BitmapDrawable for this cast to hold.
            Bitmap bitmap = ( (BitmapDrawable) drawable ).getBitmap();
            if (bitmap != null) {
                if (shader == null) {
                    shader = new BitmapShader( bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
                }
                // scale the shader so the bitmap covers the view
                float scale = Math.max( getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight() );
                // Example: a 200x100 view over a 100x100 bitmap gives max(2, 1) = 2, so the bitmap
                // is drawn at 200x200 from the top-left and its lower half is clipped.
                matrix.setScale( scale, scale );
                shader.setLocalMatrix( matrix );
                paint.setShader( shader );
                // draw bitmap
                if (mode == MODE_LEFT) {
                    // Moving the left edge to minus the radius puts both left corners off-canvas,
                    // so that side looks square.
                    rectLeft = -cornerRadius;

                } else if (mode == MODE_RIGHT) {
                    rectRight = getWidth() + cornerRadius;

                } else if (mode == MODE_BOTTOM) {
                    rectBottom = getHeight() + cornerRadius;
                }
                // The top edge is fixed at 0, so the top corners are rounded in every mode.
                canvas.drawRoundRect( rectLeft, 0, rectRight, rectBottom, cornerRadius, cornerRadius, paint );
                paint.clearShadowLayer();
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged( w, h, oldw, oldh );
        rectLeft = 0;
        rectBottom = getHeight();
        rectRight = getWidth();
        if (squareOnly) {
            // A square view keeps the configured mode only if its height did not shrink; any other
            // size falls back to all-round corners. For example, a change from 0x0 to 100x100
            // keeps defaultMode, while 100x80 uses MODE_NONE.
            if (w == h && h >= oldh) {
                mode = defaultMode;
            } else {
                mode = MODE_NONE;
            }

        }

    }

    @Override
    public void setImageResource(int resId) {
        // Clearing the shader makes onDraw rebuild it from the new bitmap.
        shader = null;
        super.setImageResource( resId );
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        shader = null;
        super.setImageDrawable( drawable );
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        shader = null;
        super.setImageBitmap( bm );
    }

    @Override
    public void setImageIcon(@Nullable Icon icon) {
        shader = null;
        super.setImageIcon( icon );
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        shader = null;
        super.setImageURI( uri );
    }
}
