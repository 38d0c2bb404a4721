/*
 * Holds a track's title, artist, album, file path and icon string; toString shows only the title.
 */
package funny.song.equalizer.music.player.model;

public class MusicItem extends MediaEntry {

    public String icon;
    public String title;
    public String artist;
    public String path;
    public String album;

    @Override
    public String toString() {
        return "MusicItem{" +
                "title='" + title + '\'' +
                '}';
    }

}
