/*
 * Value holder for three extra audio-effect settings stored as shorts, with equals and hashCode
 * built from all three fields so instances can be compared or used as map keys.
 */
package funny.song.equalizer.music.player.model;

public class EqualizerExData {

    public short bassStrength;
    public short surroundStrength;
    public short reverbPreset;

    public EqualizerExData() {
    }

    /**
     * Each int is narrowed to short, so values outside -32768..32767 wrap; for example 32768
     * becomes -32768.
     */
    public EqualizerExData(int bass, int surround, int reverb) {
        bassStrength = (short) bass;
        surroundStrength = (short) surround;
        reverbPreset = (short) reverb;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else if (object == null || getClass() != object.getClass()) {
            result = false;
        } else {
            EqualizerExData data = (EqualizerExData) object;
            if (bassStrength != data.bassStrength) {
                result = false;
            } else if (surroundStrength != data.surroundStrength) {
                result = false;
            } else {
                result = reverbPreset == data.reverbPreset;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The 31-multiplier mix matches equals; bass 1, surround 2, reverb 3 gives (1*31+2)*31+3 =
        // 1026.
        int result = bassStrength;
        result = 31 * result + surroundStrength;
        result = 31 * result + reverbPreset;
        return result;
    }

    @Override
    public String toString() {
        return "EqualizerExData{" +
                "mBassStrength=" + bassStrength +
                ", mSurroundStrength=" + surroundStrength +
                ", mReverbPreset=" + reverbPreset +
                '}';
    }
}
