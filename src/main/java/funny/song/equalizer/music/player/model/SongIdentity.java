package funny.song.equalizer.music.player.model;

public class SongIdentity {

    public long songId;
    public String artistName;
    public String albumName;
    public int position;
    public static int KIND_ONE = 1;
    public static int KIND_TWO = 2;
    public static int KIND_THREE = 3;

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
            } else if (position != identity.position) {
                result = false;
            } else if (albumName != null? !albumName.equals(identity.albumName)
                    : identity.albumName != null) {
                result = false;
            } else {
                result = artistName != null? artistName.equals(identity.artistName)
                        : identity.artistName == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = (int) (songId ^ (songId >>> 32));
        result = 31 * result + (albumName != null? albumName.hashCode() : 0);
        result = 31 * result + (artistName != null? artistName.hashCode() : 0);
        result = 31 * result + position;
        return result;
    }

}
