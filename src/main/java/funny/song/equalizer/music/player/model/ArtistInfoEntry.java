/*
 * Holds an artist name with album and track counts; toString labels the counts numberOfAlbums and
 * numberOfTracks.
 */
package funny.song.equalizer.music.player.model;

public class ArtistInfoEntry extends MediaEntry {

    public String artist;
    public long albumCount;
    public long trackCount;

    @Override
    public String toString() {
        return "ArtistInfoEntry{" +
                "artist='" + artist + '\'' +
                ", numberOfAlbums=" + albumCount +
                ", numberOfTracks=" + trackCount +
                '}';
    }
}
