/*
 * Draws a soft, tinted shadow bitmap for a given bitmap: a rounded rectangle filled with a darker,
 * more saturated version of a color, blurred, then shrunk to a quarter of its size. All sizes come
 * from the card corner dimension, read once when the object is built. The one-argument form picks
 * the color with MusicUtils.getDominantColor and hands off to the two-argument form.
 */
package funny.song.equalizer.music.player.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;

public class BlurShadowMaker {
    private final int cornerSize = AppContext.getInstance().getContext().getResources()
            .getDimensionPixelSize(R.dimen.card_corner_size);
    private final int extraHeight = cornerSize * 2;
    private final int bottomInset = cornerSize;
    private final int blurRadius = cornerSize * 3;
    private final float radius = cornerSize;

    public Bitmap createShadow(Bitmap bmp) {
        return createShadow(MusicUtils.getDominantColor(bmp), bmp);
    }
    public Bitmap createShadow(int color,Bitmap bmp) {
        Bitmap bt = bmp;
        try {
            // Example with a corner size of 10: blur 30, extra height 20, inset 10; a 200x200
            // input gives a 200x220 canvas, the rectangle (30, 30, 170, 180) and a 50x55 result.
            int height = bmp.getHeight() + extraHeight;
            Bitmap shadow = Bitmap.createBitmap(bmp.getWidth(), height,
                    Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(shadow);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setDither(true);
            p.setColor(adjustColor(color));
            p.setMaskFilter(new BlurMaskFilter(blurRadius,
                    BlurMaskFilter.Blur.SOLID));

            RectF rect = new RectF(blurRadius, blurRadius, bmp.getWidth()
                    - blurRadius, (height - blurRadius) - bottomInset);
            c.drawRoundRect(rect, radius, radius, p);
            bt = Bitmap.createScaledBitmap(shadow, shadow.getWidth() / 4, shadow.getHeight() / 4, false);
        } catch (Exception e) {
            // Any failure, including a null input, returns the input as it was instead of a
            // shadow.
            e.printStackTrace();
        }
        return bt;
    }
    private synchronized int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] += 0.1F; // increase saturation
        hsv[2] -= 0.1F; // decrease value (brightness)
        // Alpha is forced to fully opaque, so any transparency in the source color is dropped.
        return Color.HSVToColor(255, hsv);
    }
}
