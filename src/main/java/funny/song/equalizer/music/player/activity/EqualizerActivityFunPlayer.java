/*
 * Hosts the equalizer screens in a single container, swapping between the main preset fragment, an
 * "other" fragment and a custom-preset editor, and routes their button clicks through
 * onActionClick. The main fragment is always added under the tag "EqualizerFragment". Back
 * handling and action_back use that tag to tell whether the main screen is showing: if it is
 * missing they return to it with a reverse animation. showCustomDialog asks for a name, hands it
 * to CustomEqualizerFragment.saveWithName, and on success posts message 500 so the handler swaps
 * back to the main fragment half a second later.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.jalmezo.viewsdk.dialog.InputDialogs;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.fragment.CustomEqualizerFragment;
import funny.song.equalizer.music.player.fragment.EqualizerFragment;
import funny.song.equalizer.music.player.fragment.EqualizerOtherFragment;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MaxLengthFilter;

public class EqualizerActivityFunPlayer extends FunPlayerBaseActivity implements EqualizerFragment.OnFragmentInteractionListener {

    /**
     * Kept in a field because the dialog's click and text listeners read its EditText after the
     * dialog is shown.
     */
    private InputDialogs customDialog;
    /**
     * Reassigned on every showEqualizerFragment call, so it always refers to the newest main
     * fragment instance.
     */
    private EqualizerFragment equalizerFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_eq_activity);
        if (savedInstanceState == null) {
            showEqualizerFragment(false);
        }
    }

    /**
     * Always creates a new EqualizerFragment and replaces whatever occupies eq_fragment_main.
     * isPop true selects the back-direction animation used when returning from another fragment.
     * commitAllowingStateLoss lets the swap go through without throwing even if it runs after
     * state has been saved, such as from the delayed message 500.
     */
    private void showEqualizerFragment(boolean isPop) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        equalizerFragment = EqualizerFragment.newInstance();
        if(isPop) {
            transaction.setCustomAnimations(R.animator.music_fragment_animator_in_back, R.animator.music_fragment_animator_out_back);
        }
        transaction.replace(R.id.eq_fragment_main, equalizerFragment, "EqualizerFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onBackPressed() {
        // A null lookup means another fragment has replaced the main one, so back returns to it
        // instead of leaving.
        Fragment fragment = getFragmentManager().findFragmentByTag("EqualizerFragment");
        if(fragment == null) {
           showEqualizerFragment(true);
        } else {
            EqualizerFragment localFragment = (EqualizerFragment)fragment;
            // Edit mode is left first; only a later back press with edit mode off finishes the
            // activity.
            if(localFragment.isEditMode()) {
                localFragment.setEditMode(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * equalizer fragment 关闭当前界面及下方的菜单按钮处理
     * */
    @Override
    public void onActionClick(int id) {
        FragmentManager fragmentManager = getFragmentManager();
        switch (id) {
            case R.id.action_back:
                // Same tag test as onBackPressed: from a sub-screen the button goes back to the
                // main fragment, from the main fragment it closes the activity.
                Fragment fragment =  fragmentManager.findFragmentByTag("EqualizerFragment");
                if(fragment == null){
                    showEqualizerFragment(true);
                } else {
                    finish();
                }
                break;
            case R.id.action_more:
                FragmentTransaction otherFragmentTransaction = fragmentManager.beginTransaction();
                otherFragmentTransaction.setCustomAnimations(R.animator.music_fragment_animator_in, R.animator.music_fragment_animator_out);
                otherFragmentTransaction.replace(R.id.eq_fragment_main, EqualizerOtherFragment.newInstance(), "EqualizerOtherFragment");
                otherFragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.add_eq:
                FragmentTransaction addFragmentTransaction = fragmentManager.beginTransaction();
                addFragmentTransaction.setCustomAnimations(R.animator.music_fragment_animator_in, R.animator.music_fragment_animator_out);
                addFragmentTransaction.replace(R.id.eq_fragment_main, CustomEqualizerFragment.newInstance(), "CustomEqualizerFragment");
                addFragmentTransaction.commitAllowingStateLoss();
                // Only the add-preset path records an event here.
                MusicAnalytics.logEventWithContext(this,"MU_020");
                break;
            default:
                break;
        }
    }

    /**
     * equalizer 保存名称弹窗
     * */
    public void showCustomDialog() {
        customDialog = InputDialogs.show(this,null,null,
                getResources().getString(R.string.add_eq_coustom),
                getResources().getString(android.R.string.cancel),
                getResources().getString(android.R.string.ok),null,
                new OverseaDialogBtnContainer.OnButtonClickListener() {
            @Override
            public void onClick() {
                // Empty or whitespace-only names are ignored: nothing is saved and no message is
                // posted. Otherwise the trimmed text is what gets saved.
                String rawData = customDialog.getEditText().getText().toString();
                if(TextUtils.isEmpty(rawData) || TextUtils.isEmpty(rawData.trim())) {
                    return;
                }
                String data = rawData.trim();
                Fragment customEqualizerFragment  = getFragmentManager().findFragmentByTag("CustomEqualizerFragment");
                // Saving needs a CustomEqualizerFragment under the tag "CustomEqualizerFragment".
                // A missing fragment, or a false result from saveWithName, is only logged.
                if(customEqualizerFragment == null || !(customEqualizerFragment instanceof CustomEqualizerFragment)
                        || !((CustomEqualizerFragment)customEqualizerFragment).saveWithName(data)) {
                    Logger.error("EqualizerActivityFunPlayer", " save error");
                } else {
                    // Clearing pending 500 messages first means that repeated confirms within half
                    // a second lead to a single fragment swap.
                    handler.removeMessages(500);
                    handler.sendMessageDelayed(handler.obtainMessage(500, EqualizerActivityFunPlayer.this), 500);
                }
            }
        });

        EditText editText = customDialog.getEditText();
        if(editText == null) {
            return;
        }
        // Caps the typed name with MaxLengthFilter at Constants.sizeLimit.
        editText.setFilters(new InputFilter[]{new MaxLengthFilter(this, Constants.sizeLimit)});

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the OK button on every edit. It is enabled only if the trimmed name
                // is not blank and no user preset equals a probe preset built from
                // custom_equalizer_next_id (22 when none is stored) and this name. Empty text
                // leaves the previous enabled state unchanged.
                String inputName = customDialog.getEditText().getText().toString();
                if (!TextUtils.isEmpty(inputName)) {
                    EqualizerPreset equalizerPreset;
                    int nextId = AppContext.getInstance().getPreferences().getInt("custom_equalizer_next_id", 22);
                    equalizerPreset = new EqualizerPreset(nextId);
                    equalizerPreset.name = inputName;
                    boolean enable = !AppContext.getInstance().getAllPresets().contains(equalizerPreset) && !inputName.trim().isEmpty();
                    customDialog.setPositiveEnabled(enable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only message 500 is handled; it returns true to mark the message consumed and false for
     * anything else.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch (msg.what) {
                case 500:
                    ret = true;
                    showEqualizerFragment(false);
                    break;
                default:
                    break;
            }
            return ret;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages keeps a delayed fragment swap from running against a destroyed
        // activity; handler is null from here on.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
