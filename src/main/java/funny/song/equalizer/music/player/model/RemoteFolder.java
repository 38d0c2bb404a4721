/*
 * Describes a downloadable file: title, URL, file name, expected MD5 and size.
 */
package funny.song.equalizer.music.player.model;

public class RemoteFolder extends MediaEntry {

    public String title;
    public String url;
    public String fileName;
    public String md5;
    public int size;

}
