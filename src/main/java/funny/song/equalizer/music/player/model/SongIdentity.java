/*
 * Identifies a song entry by id, title, artist and a kind value, with equals and hashCode over
 * those same four fields so entries can be deduplicated in sets or maps.
 */
package funny.song.equalizer.music.player.model;

public class SongIdentity {

    public long songId;
    public String artistName;
    public String title;
    public int kind;
    public static int KIND_RESULT = 1;
    public static int KIND_HISTORY = 2;
    public static int KIND_DIVIDER = 3;

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            SongIdentity identity = (SongIdentity) o;

            if (songId != identity.songId) {
                result = false;
            } else if (kind != identity.kind) {
                result = false;
            } else if (title != null? !title.equals(identity.title)
                    : identity.title != null) {
                result = false;
            } else {
                // A null artist name equals only another null, the same rule applied to title
                // above.
                result = artistName != null? artistName.equals(identity.artistName)
                        : identity.artistName == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its halves; any id below 2^32 keeps its value,
        // so id 7 starts the hash at 7.
        int result = (int) (songId ^ (songId >>> 32));
        result = 31 * result + (title != null? title.hashCode() : 0);
        result = 31 * result + (artistName != null? artistName.hashCode() : 0);
        result = 31 * result + kind;
        return result;
    }

}
