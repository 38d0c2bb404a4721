/*
 * Holds a numeric code, a label and flags; equality and hashing use only label and flags, so keys
 * differing just in code count as the same key.
 */
package funny.song.equalizer.music.player.model;

public class EqualizerKey {

    public int code;
    public String label;
    public short flags;

    public EqualizerKey(int code, String label, short flags) {
        this.code = code;
        this.label = label;
        this.flags = flags;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            EqualizerKey key = (EqualizerKey) o;
            if (flags != key.flags) {
                result = false;
            } else if (label != null? !label.equals(key.label)
                    : key.label != null) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null label hashes as 0, so a null label with flags 4 yields 4, consistent with equals
        // treating two null labels alike.
        int result = label != null? label.hashCode() : 0;
        result = 31 * result + flags;
        return result;
    }
}
