/*
 * Compares two rows by a name picked according to type. It uses a Collator for the first locale of
 * the device configuration, so case and accents sort as that language expects. Both names pass
 * through MediaQuery.nullToEmpty before collation.
 */
package funny.song.equalizer.music.player.utils;

import android.content.Context;

import funny.song.equalizer.music.player.model.ArtistInfoEntry;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.StorageData;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders list rows by their shown name in the device's language: song titles (type 1), artists
 * (type 0) or folder names (types 3 and 6).
 */
public class ItemComparator implements Comparator<MediaEntry> {
    private final Collator collator;
    private final int type;

    public ItemComparator(Context context, int type) {
        this.collator = Collator.getInstance(context.getResources().getConfiguration().getLocales().get(0));
        this.type = type;
    }

    @Override
    public int compare(MediaEntry first, MediaEntry second) {
        return collator.compare(MediaQuery.nullToEmpty(nameOf(first)), MediaQuery.nullToEmpty(nameOf(second)));
    }

    /**
     * Any type other than 0, 3 and 6 is read as a MusicItem title. An entry of another class
     * throws ClassCastException, so the type must match the list's row class.
     */
    private String nameOf(MediaEntry entry) {
        if (type == 0) {
            return ((ArtistInfoEntry) entry).artist;
        } else if (type == 3 || type == 6) {
            return ((StorageData) entry).folderName;
        }
        return ((MusicItem) entry).title;
    }
}
