/*
 * Stand-in for the device's audio effects, the Robolectric host's part (test scope): the four
 * effect types a device reports (equalizer, bass boost, virtualizer, preset reverb) and the values
 * its effect engine answers for a parameter never set: a 5-band equalizer (60 Hz to 14 kHz, levels
 * -1500..1500 mB, each band at 0), bass boost and virtualizer with strength supported and 0,
 * reverb preset 0. Values the app sets are kept by Robolectric's ShadowAudioEffect. The shadows are
 * registered for every run in src/test/resources/robolectric.properties.
 */
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class AudioEffects {
    private static final int[] CENTER_FREQS_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    /** Makes AudioEffect.queryEffects report the four effect types, as a device does. */
    public static void addDescriptors() {
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER, AudioEffect.EFFECT_TYPE_PRESET_REVERB}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, type.toString(), "host"));
        }
    }

    /** An effect that answers its defaults for the parameters the app has not set. */
    abstract static class EffectWithDefaults extends ShadowAudioEffect {
        private final Map<ByteBuffer, ByteBuffer> defaults = new HashMap<>();

        void put(byte[] value, int... param) {
            byte[] key = new byte[0];
            for (int p : param) {
                key = AudioEffect.concatArrays(key, AudioEffect.intToByteArray(p));
            }
            defaults.put(ByteBuffer.wrap(key), ByteBuffer.wrap(value));
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return Optional.ofNullable(defaults.get(param));
        }
    }

    @Implements(Equalizer.class)
    public static class EqualizerEffect extends EffectWithDefaults {
        public EqualizerEffect() {
            put(AudioEffect.shortToByteArray((short) CENTER_FREQS_MILLIHERTZ.length), Equalizer.PARAM_NUM_BANDS);
            put(AudioEffect.shortToByteArray((short) 0), Equalizer.PARAM_GET_NUM_OF_PRESETS);
            put(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                    AudioEffect.shortToByteArray((short) 1500)), Equalizer.PARAM_LEVEL_RANGE);
            for (int band = 0; band < CENTER_FREQS_MILLIHERTZ.length; band++) {
                put(AudioEffect.shortToByteArray((short) 0), Equalizer.PARAM_BAND_LEVEL, band);
                put(AudioEffect.intToByteArray(CENTER_FREQS_MILLIHERTZ[band]), Equalizer.PARAM_CENTER_FREQ, band);
            }
        }
    }

    @Implements(BassBoost.class)
    public static class BassBoostEffect extends EffectWithDefaults {
        public BassBoostEffect() {
            put(AudioEffect.intToByteArray(1), BassBoost.PARAM_STRENGTH_SUPPORTED);
            put(AudioEffect.shortToByteArray((short) 0), BassBoost.PARAM_STRENGTH);
        }
    }

    @Implements(Virtualizer.class)
    public static class VirtualizerEffect extends EffectWithDefaults {
        public VirtualizerEffect() {
            put(AudioEffect.intToByteArray(1), Virtualizer.PARAM_STRENGTH_SUPPORTED);
            put(AudioEffect.shortToByteArray((short) 0), Virtualizer.PARAM_STRENGTH);
        }
    }

    @Implements(PresetReverb.class)
    public static class PresetReverbEffect extends EffectWithDefaults {
        public PresetReverbEffect() {
            put(AudioEffect.shortToByteArray((short) 0), PresetReverb.PARAM_PRESET);
        }
    }
}
