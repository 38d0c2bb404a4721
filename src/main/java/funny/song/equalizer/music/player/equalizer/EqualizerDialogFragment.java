/*
 * Shows a bottom-anchored dialog holding a WheelLayout of equalizer presets from AppContext, with
 * a text view naming the selected preset. onActivityCreated finds the views and then calls
 * setupWheel, which builds the adapter, so the views must exist before setupWheel runs. The wheel
 * reports back through two listener callbacks: onItemSelected acts on a new position, and
 * onItemSelectedName only refreshes the label. mPosition holds the index last acted on and starts
 * at 0.
 */
package funny.song.equalizer.music.player.equalizer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.view.TripleTextView;
import funny.song.equalizer.music.player.view.WheelLayout;

public class EqualizerDialogFragment extends DialogFragment implements WheelLayout.OnMenuSelectedListener {

    /**
     * Index last acted on; it is also the wheel's initial selection.
     */
    private int mPosition = 0;
    private EqualizerWheelAdapter mAdapter;
    private WheelLayout mWheelLayout;
    private TextView mShowText;
    private TripleTextView mTextUpdateView;
    /**
     * Stays true until the wheel first reports a position other than 0, so early reports of the
     * starting item are ignored.
     */
    private boolean mFirstInit = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity plus full width lays the dialog out as a sheet along the screen's bottom
        // edge.
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eq_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWheelLayout = (WheelLayout) getView().findViewById(R.id.circle_menu_top);

        mWheelLayout.setDialogFragment(this);

        mShowText = (TextView) getView().findViewById(R.id.show_text);

        setupWheel();
    }

    /**
     * Setup WheelLayout adapter, selection and callbacks
     */
    private void setupWheel() {

        // Adapter
        List<EqualizerPreset> presets = AppContext.getInstance().getPresets();
        mAdapter = new EqualizerWheelAdapter(getActivity(),presets);
        mWheelLayout.setAdapter(mAdapter);
        // mPosition is 0 on first setup, so the wheel opens on the first preset.
        mWheelLayout.setInitSelection(mPosition);

        // Callback
        mWheelLayout.setOnMenuSelectedListener(this);

        View baseView = getView();
        if (baseView != null) {
            // A touch delivered to the dialog's root view dismisses the dialog and is consumed.
            baseView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    getDialog().dismiss();
                    return true;
                }
            });
        }

        // The label starts with the preset at mPosition, so it matches the wheel's initial
        // selection.
        mShowText.setText(getEqualizerName(mPosition));
    }

    /**
     * When the adapter gives null for an index, an error is logged and "" is returned, so callers
     * always get a string to show.
     */
    public String getEqualizerName(int index) {
        EqualizerPreset equalizerPreset = mAdapter.getItem(index);
        if (equalizerPreset == null) {
            Log.e("EqualizerDialogFragment", "getPositionEqName: mEqualizerName null");
            return "";
        }
        Logger.debug("EqualizerDialogFragment","---equalizerData.mEqualizerName:" + equalizerPreset.name);
        return nameOf(equalizerPreset);
    }

    /**
     * A built-in preset's name is its string resource (type); a custom one has its own name.
     */
    private String nameOf(EqualizerPreset preset) {
        return preset.type != 0 ? getString(preset.type) : preset.name;
    }

    @Override
    public void onItemSelected(WheelLayout picker, View view, int position) {
        // Example: setup reports 0 and it is ignored; a later report of 3 clears the flag and is
        // handled; after that, position 0 is handled like any other.
        if(mFirstInit){
            if(position == 0){
                return;
            }else {
                mFirstInit = false;
            }
        }

        EqualizerPreset equalizerPreset = mAdapter.getItem(position);
        if(equalizerPreset==null){
            return;
        }
        Logger.debug("EqualizerDialogFragment", "--onItemSelected-mEqualizerData.mEqualizerName:" + equalizerPreset.name + " mPosition:" + mPosition + " pos:" + position);
        // Re-selecting the current position only refreshes the label; mPosition and the neighbour
        // texts stay as they are.
        if (mPosition == position) {
            mShowText.setText(nameOf(equalizerPreset));
        } else {
            mShowText.setText(nameOf(equalizerPreset));
            if (mTextUpdateView != null) {
                // Neighbour labels use position - 1 and position + 1 and go through
                // getEqualizerName, which falls back to "" when the adapter gives null.
                mTextUpdateView.setTexts(getEqualizerName(position - 1), getEqualizerName(position), getEqualizerName(position + 1));
            }
            mPosition = position;
            AppContext appContext = AppContext.getInstance();
            appContext.selectPreset(appContext.getPresets().get(position));
        }
    }

    @Override
    public void onItemSelectedName(int position){
        // Only the label changes here; the update is skipped when it already shows this name, and
        // mPosition is left unchanged.
        EqualizerPreset equalizerPreset = mAdapter.getItem(position);
        if(equalizerPreset==null){
            return;
        }
        try{
            if(mShowText.getText().toString().equals(nameOf(equalizerPreset))){
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.debug("EqualizerDialogFragment", "--onItemSelectedName-mEqualizerData.mEqualizerName:" + equalizerPreset.name + " mPosition:" + mPosition + " pos:" + position);
        mShowText.setText(nameOf(equalizerPreset));
    }

}
