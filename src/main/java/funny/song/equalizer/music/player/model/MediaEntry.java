/*
 * Abstract base supplying a long id and a dateAdded value to its subclasses.
 */
package funny.song.equalizer.music.player.model;

public abstract class MediaEntry {

    public long id;

    public long dateAdded;

}
