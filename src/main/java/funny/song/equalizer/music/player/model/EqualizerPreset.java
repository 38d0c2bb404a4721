/*
 * Describes an equalizer preset with an id, display position, name, type and five band levels held
 * in hundredths. Presets come either from ready short bands or from whole-unit values that a
 * constructor scales by 100, and copyWith clones one under a new id and name. Sorting goes through
 * compareById.
 */
package funny.song.equalizer.music.player.model;

import android.support.annotation.NonNull;

public class EqualizerPreset implements Comparable {

    public int presetId;
    public int position;
    public String name;
    public int type;

    // x100
    public short[] bands;

    @Override
    public int compareTo(@NonNull Object object) {
        return compareById((EqualizerPreset) object);
    }

    public EqualizerPreset(int presetId) {
        this.presetId = presetId;
    }

    public EqualizerPreset(int presetId, int position) {
        this.presetId = presetId;
        this.position = position;
    }

    public EqualizerPreset(int presetId, String title, int position, short[] bands) {
        this.presetId = presetId;
        this.name = title;
        this.position = position;
        this.bands = bands;
    }

    public EqualizerPreset copyWith(int newPresetId, String title, int index) {
        // Reads indexes 0 to 4 into a new array, so bands must be non-null with at least five
        // entries, and the copy does not share the source array.
        return new EqualizerPreset(newPresetId, title, index, new short[] {bands[0], bands[1], bands[2], bands[3], bands[4]});
    }

    public EqualizerPreset(int presetId, int type, int position, int band0, int band1, int band2, int band3, int band4) {
        this.presetId = presetId;
        this.type = type;
        this.position = position;
        // Each argument is multiplied by 100 before narrowing, so 3 becomes 300; arguments beyond
        // ±327 no longer fit in a short and wrap.
        bands = new short[]{(short) (band0 * 100), (short) (band1 * 100), (short) (band2 * 100),
                (short) (band3 * 100), (short) (band4 * 100)
        };
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = true;
        if (this == object) {

        } else if (object == null || getClass() != object.getClass()) {
            isEqual = false;
        } else {
            EqualizerPreset preset = (EqualizerPreset) object;
            // Presets with equal non-null names are equal whatever their id or type; otherwise
            // they must share id and type and both have null names.
            if (name != null && preset.name != null && name.equals(preset.name)) {
            } else if (presetId != preset.presetId) {
                isEqual = false;
            } else if (type != preset.type) {
                isEqual = false;
            } else {
                isEqual = name == null && preset.name == null;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return presetId;
    }

    public int compareById(@NonNull EqualizerPreset preset) {
        // When either id is 22 or more the order is descending, otherwise ascending: ids 3 and 5
        // give -2, putting 3 first, while 25 and 30 give 5, putting 30 first.
        return 22 <= presetId || 22 <= preset.presetId? preset.presetId - presetId : presetId - preset.presetId;
    }

}
