package funny.song.equalizer.music.player.utils;

public class MathUtil {

    /**
     * value / total clamped to 0..1; 0 when total is not positive.
     */
    public static float fraction(float value, float total) {
        if (total <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, value / total));
    }
}
