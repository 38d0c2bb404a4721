package funny.song.equalizer.music.player.model;

public class MusicItem extends MediaEntry {

    public String icon;
    public String songName;
    public String path;
    public String album;

    @Override
    public String toString() {
        return "MusicItem{" +
                "mSongName='" + songName + '\'' +
                '}';
    }

}
