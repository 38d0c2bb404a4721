/*
 * Describes a storage folder with song count, path, name, icon and a sort key; instances compare
 * equal by path alone and order by sort.
 */
package funny.song.equalizer.music.player.model;

import android.support.annotation.NonNull;

public class StorageData extends MediaEntry implements Comparable {

    public long songCount;
    public String path;
    public int type;
    public String folderName;
    public int sort;
    public String icon;

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof StorageData)) {
            return false;
        }
        // Identical references, including two null paths, count as equal; otherwise a non-null
        // path must equal the other's.
        return path == ((StorageData) object).path || path != null && path.equals(((StorageData) object).path);
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Casts without checking, so comparing with a non-StorageData throws ClassCastException;
        // sort 2 against 5 gives -1.
        return sort > ((StorageData) another).sort ? +1 : sort < ((StorageData) another).sort ? -1 : 0;
    }

    @Override
    public String toString() {
        return "StorageData{" +
                "StoragePath='" + path + '\'' +
                ", FolderName='" + folderName + '\'' +
                ", songCount=" + songCount +
                ", type=" + type +
                ", sort=" + sort +
                ", icon='" + icon + '\'' +
                '}';
    }
}
