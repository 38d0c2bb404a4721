/*
 * Lets the user edit the current equalizer preset band by band and save the result as a custom
 * preset. onAttach fetches the AppContext singleton, and onActivityCreated builds one EqSeekBar
 * per band from its band frequencies, level range and current preset. Each slider move goes to the
 * equalizer at once through setBandLevel and is also written into a working copy of the preset,
 * created on the first move. The OK button asks the host activity for a name dialog, after which
 * saveWithName stores the copy through selectPreset; leaving by back restores the current preset's
 * levels when they differ.
 */
package funny.song.equalizer.music.player.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.activity.EqualizerActivityFunPlayer;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.view.EqSeekBar;

import java.util.Locale;

public class CustomEqualizerFragment extends Fragment implements
        View.OnClickListener {

    public static CustomEqualizerFragment newInstance() {
        return new CustomEqualizerFragment();
    }

    /**
     * The host activity, cast in onAttach and cleared in onDetach, so clicks after detaching skip
     * the forwarding branch of onClick.
     */
    private EqualizerFragment.OnFragmentInteractionListener listener;

    private LinearLayout seekBarContainer;
    private ImageButton addOkButton;
    private AppContext manager;
    /**
     * Working copy of the current preset; it stays null until the first slider change, and onClick
     * treats null as "nothing edited".
     */
    private EqualizerPreset equalizer;
    private EqualizerActivityFunPlayer activity;

    public CustomEqualizerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().getWindow().setStatusBarColor(
                getResources()
                        .getColor(android.R.color.white, null));
        return inflater.inflate(R.layout.costom_fragment_equalizer, container,
                false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach, so manager is already set when the band data is read below.
        seekBarContainer = (LinearLayout) getView().findViewById(
                R.id.seek_bar_all);
        getView().findViewById(R.id.action_back).setOnClickListener(this);
        addOkButton = (ImageButton) getView().findViewById(R.id.add_ok);
        addOkButton.setOnClickListener(this);
        // OK stays disabled until the first slider change creates the working copy.
        addOkButton.setEnabled(false);
        int bands[] = manager.getBandFrequencies();
        EqualizerPreset currentPreset = manager.getCurrentPreset();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // first is the upper level and second the lower, as the labels show; the labels divide by
        // 100, and by 200 for the midpoint (the mean of both ends); e.g. (1500, -1500) gives 15,
        // -15 and 0, with integer division truncating toward zero.
        Pair<Short, Short> levelRange = manager.getBandRange();

        ((TextView) seekBarContainer.findViewById(R.id.z_db))
                .setText(String.valueOf((levelRange.second + levelRange.first) / 200));
        ((TextView) seekBarContainer.findViewById(R.id.max_db))
                .setText(String.valueOf(levelRange.first / 100));
        ((TextView) seekBarContainer.findViewById(R.id.min_db))
                .setText(String.valueOf(levelRange.second / 100));

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.item_seekBar);
        // Builds only as many sliders as both the frequency list and the preset have bands, so
        // neither array is indexed past its end.
        for (short i = 0; i < bands.length && i < currentPreset.bands.length; i++) {
            View seekbarItem = inflater
                    .inflate(R.layout.item_seekbar_linearlayout, layout, false);
            layout.addView(seekbarItem);
            EqSeekBar seekBar = (EqSeekBar) seekbarItem
                    .findViewById(R.id.eq_seekbar);
            // setRange takes the lower bound first, hence second before first.
            seekBar.setRange(levelRange.second,
                    levelRange.first);
            // The band index is stored as a boxed Short tag; the listener unboxes it to know which
            // band moved.
            seekBar.setTag(i);
            // Progress is set before the listener is attached, so loading the preset's levels does
            // not count as an edit.
            seekBar.setProgress(currentPreset.bands[i]);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            ((TextView) seekbarItem.findViewById(R.id.seek_bar_item_txt))
                    .setText(formatFrequency(bands[i]));
        }
    }

    /**
     * Converts millihertz to a label: 60000 becomes "60 Hz", 3600000 becomes "3.6 kHz", and
     * 14000000 becomes "14 kHz".
     */
    private String formatFrequency(int millihertz) {
        String ret;
        String hz = getString(R.string.eq_hz);
        String khz = getString(R.string.eq_khz);
        double freq = millihertz;
        // The first division turns millihertz into hertz; values of 1000 or less are left as they
        // are and shown in Hz.
        if (freq > 1000) {
            freq = freq / 1000;
        }
        // Only values above 1000 Hz switch to kHz, so exactly 1000000 mHz still prints as "1000
        // Hz".
        if (freq > 1000) {
            freq = freq / 1000;
            ret = khz;
        } else {
            ret = hz;
        }
        if (ret.equals(hz)) {
            ret = String.format(Locale.getDefault(), "%.0f", freq) + " " + ret;
        } else {
            // kHz keeps one decimal only when the value is not whole, e.g. 3.6 but not 14.0.
            if (Math.round(freq) != freq) {
                ret = String.format(Locale.getDefault(), "%.1f", freq) + " "
                        + ret;
            } else {
                ret = String.format(Locale.getDefault(), "%.0f", freq) + " "
                        + ret;
            }
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        manager = AppContext.getInstance();
        activity = (EqualizerActivityFunPlayer) context;
        if (context instanceof EqualizerFragment.OnFragmentInteractionListener) {
            listener = (EqualizerFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The copy exists only after a slider change, so OK with a null copy falls through and is
        // forwarded like any other click.
        if (id == R.id.add_ok && equalizer != null) {//添加
            activity.showCustomDialog();
        } else if (listener != null) {
            // Leaving after edits puts the current preset's bands back on the equalizer when it
            // differs from the edited copy.
            if (id == R.id.action_back && equalizer != null) {
                EqualizerPreset currentPreset = manager.getCurrentPreset();
                if (!equalizer.equals(currentPreset)) {
                    for (short band = 0; band < currentPreset.bands.length; band++) {
                        manager.setBandLevel(band, currentPreset.bands[band]);
                    }
                }
            }
            // Back and every other click end up here and are forwarded to the host with the view
            // id.
            listener.onActionClick(id);
        }
    }

    private EqSeekBar.OnSeekBarChangeListener seekBarListener = new EqSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(EqSeekBar seekBar, double progress) {
            if (equalizer == null) {
                // The copy starts with id 22 and the custom name and icon; saveWithName later
                // overwrites the id and name.
                equalizer = manager.getCurrentPreset().copyWith(
                        22,
                        getString(R.string.eq_name_custom),
                        R.drawable.eq_customize);
            }

            if (!addOkButton.isEnabled()) {
                addOkButton.setEnabled(true);
            }
            short band = (short) seekBar.getTag();
            // The level is applied immediately and mirrored into the copy, so the copy tracks what
            // has been set on the equalizer.
            manager.setBandLevel(band, (short) progress);
            equalizer.bands[band] = (short) progress;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false and changes nothing for a null or empty name; otherwise gives the copy the id
     * stored under custom_equalizer_next_id (22 if absent) and the given name, then selects it
     * through manager; it needs a slider to have moved first, since equalizer is null before that.
     */
    public boolean saveWithName(String name) {
        boolean rc = false;
        if (!TextUtils.isEmpty(name)) {
            SharedPreferences preferences = AppContext.getInstance().getPreferences();
            int nextCustomId = preferences.getInt("custom_equalizer_next_id", 22);
            equalizer.presetId = nextCustomId;
            equalizer.name = name;
            manager.selectPreset(equalizer);
            rc = true;
        }

        return rc;
    }
}
