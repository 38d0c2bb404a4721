package funny.song.equalizer.music.player.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the screens: playback service binding, queue and playlist calls,
 * formatting and artwork.
 */
public class MusicUtils {

    /**
     * The most frequent colour of the bitmap, counted on a 16x16 copy with each channel rounded to
     * 16 levels.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, false);
        Map<Integer, Integer> counts = new HashMap<>();
        int best = Color.BLACK;
        int bestCount = 0;
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int color = small.getPixel(x, y) | 0xFF0F0F0F;
                int count = counts.containsKey(color) ? counts.get(color) + 1 : 1;
                counts.put(color, count);
                if (count > bestCount) {
                    best = color;
                    bestCount = count;
                }
            }
        }
        return best;
    }
}
