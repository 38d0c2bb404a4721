/*
 * Shows the controls for the effects beside the bands and writes each user change straight to the
 * AppContext singleton. onCreateView reads the stored EqualizerExData once and sets two SeekBars
 * from its strengths. It also builds one RadioButton per name in R.array.reverb_presets and checks
 * the stored preset. After that, user moves go through the AppContext setters, and a click on the
 * back action is handed to the hosting activity's onActionClick.
 */
package funny.song.equalizer.music.player.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.EqualizerExData;

/**
 * The effects beside the bands: bass boost and surround (virtualizer) strength, 0 to 1000, and
 * the reverb preset.
 */
public class EqualizerOtherFragment extends Fragment implements View.OnClickListener {
    private EqualizerFragment.OnFragmentInteractionListener listener;

    public static EqualizerOtherFragment newInstance() {
        return new EqualizerOtherFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EqualizerFragment.OnFragmentInteractionListener; any
        // other host makes this cast throw ClassCastException.
        listener = (EqualizerFragment.OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_equalizer_other, container, false);
        final AppContext appContext = AppContext.getInstance();
        EqualizerExData settings = appContext.getEqualizerSettings();
        root.findViewById(R.id.action_back).setOnClickListener(this);

        bindStrength(root, R.id.bass_seekbar, settings.bassStrength, new StrengthListener() {
            @Override
            void onStrength(short strength) {
                appContext.setBassStrength(strength);
            }
        });
        bindStrength(root, R.id.surround_seekbar, settings.surroundStrength, new StrengthListener() {
            @Override
            void onStrength(short strength) {
                appContext.setVirtualizerStrength(strength);
            }
        });

        RadioGroup reverb = (RadioGroup) root.findViewById(R.id.reverb_group);
        CharSequence[] names = getResources().getTextArray(R.array.reverb_presets);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            // Preset index i gets view id i + 1, so preset 0 is id 1; the change listener below
            // subtracts the 1 again.
            button.setId(i + 1);
            button.setText(names[i]);
            reverb.addView(button);
        }
        // Checking the stored preset before the listener is attached keeps it from being written
        // straight back.
        reverb.check(settings.reverbPreset + 1);
        reverb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For example, checkedId 3 stores preset 2.
                appContext.setReverbPreset((short) (checkedId - 1));
            }
        });
        return root;
    }

    private static void bindStrength(View root, int id, short strength, StrengthListener listener) {
        SeekBar seekBar = (SeekBar) root.findViewById(id);
        // Progress is set before the listener is attached, and StrengthListener would in any case
        // drop changes not made by the user.
        seekBar.setProgress(strength);
        seekBar.setOnSeekBarChangeListener(listener);
    }

    @Override
    public void onClick(View view) {
        // Only action_back gets this listener, so the id passed on is that view's.
        listener.onActionClick(view.getId());
    }

    private abstract static class StrengthListener implements SeekBar.OnSeekBarChangeListener {
        abstract void onStrength(short strength);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user drags reach AppContext; a short holds up to 32767, well above the 1000
                // the class comment gives as the top.
                onStrength((short) progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
