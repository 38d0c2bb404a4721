/*
 * Named playlist with its creation time and an ordered list of song ids.
 */
package funny.song.equalizer.music.player.model;

import java.util.ArrayList;

public class Playlist extends MediaEntry {

    public String name;
    public long createdTime;
    public ArrayList<Long> songIds;

}
