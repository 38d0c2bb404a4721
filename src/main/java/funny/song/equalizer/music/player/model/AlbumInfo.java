/*
 * Plain holder for an album's name, artist and cover URL.
 */
package funny.song.equalizer.music.player.model;

public class AlbumInfo extends MediaEntry {

    public String name;
    public String artist;
    public String coverUrl;

}
