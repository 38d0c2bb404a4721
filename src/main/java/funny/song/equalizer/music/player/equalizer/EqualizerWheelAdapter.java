/*
 * Feeds equalizer presets to a WheelLayout as image items: each slot shows its preset's image, and
 * slots past the list end show a hidden item.
 */
package funny.song.equalizer.music.player.equalizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.view.WheelLayout;

import java.util.List;

/**
 * 均衡器适配器。模拟旋转展示
 */
public class EqualizerWheelAdapter extends WheelLayout.WheelAdapter {


    private List<EqualizerPreset> presets;

    private LayoutInflater inflater;

    public EqualizerWheelAdapter(Context context, List<EqualizerPreset> presets) {

        this.presets = presets;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        // The wheel always has 15 slots whatever the list size; slots past the end get null from
        // getItem and are hidden.
        return 15;
    }

    @Override
    public View getView(View itemView, int position) {
        EqualizerPreset data = getItem(position);
        // A new view is inflated on every call; the passed itemView is not reused.
        itemView = inflater.inflate(R.layout.wheel_image_item, null, false);

        ImageView icon = (ImageView) itemView.findViewById(R.id.wheel_menu_item_iv);
        if (data == null) {
            icon.setVisibility(View.INVISIBLE);
            itemView.setVisibility(View.INVISIBLE);
        } else {
            // The preset's position field is used as a drawable resource id.
            icon.setImageResource(data.position);
        }

        return itemView;
    }

    public EqualizerPreset getItem(int position) {
        // Out-of-range positions, negative ones included, return null instead of throwing.
        if (position < presets.size() && position >= 0) {
            return presets.get(position);
        } else {
            return null;
        }
    }

}
