/*
 * Caps the length of edited text, showing a toast when an insertion has to be cut short or
 * rejected.
 */
package funny.song.equalizer.music.player.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;

public class MaxLengthFilter implements InputFilter {
    private int maxLength;
    private Context context;
    public MaxLengthFilter(Context context, int maxLength){
        this.maxLength = maxLength;
        this.context = context;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // For example, with a maxLength of 10 and 8 existing characters, inserting 5 leaves 2.
        // That triggers the toast and keeps only the first 2 characters.
        int leftLength = maxLength - (dest.length() - (dend - dstart));
        if(leftLength < end - start){
            AppContext.getInstance().showToast(context.getResources().getString(R.string.reach_max_text_length));
        }
        if(leftLength <= 0){
            return "";
        }
        // Returning null accepts the input unchanged.
        if (leftLength >= end - start) return null;
        return source.subSequence(start, leftLength + start);
    }
}
