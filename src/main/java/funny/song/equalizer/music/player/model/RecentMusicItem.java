/*
 * Track entry carrying an addedTime so entries can be sorted oldest first.
 */
package funny.song.equalizer.music.player.model;

import android.support.annotation.NonNull;

public class RecentMusicItem extends MusicItem implements Comparable {

    public long addedTime;

    @Override
    public int compareTo(@NonNull Object another) {
        int result;
        if (another instanceof RecentMusicItem) {
            RecentMusicItem entry = (RecentMusicItem) another;
            // Yields -1, 0 or 1 by addedTime; any object that is not a RecentMusicItem compares as
            // 0 instead of throwing.
            result = addedTime <= entry.addedTime ? addedTime< entry.addedTime? -1 : 0 : 1;
        } else {
            result = 0;
        }
        return result;
    }
}
