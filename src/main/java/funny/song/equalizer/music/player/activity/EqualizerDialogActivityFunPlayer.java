/*
 * Bottom-anchored picker that shows the available presets in a grid, marks the current one, and on
 * a tap selects the preset through AppContext.selectPreset and notifies an optional listener passed in
 * the launch intent. A trailing "more" tile, or any item whose id is outside 0 to 7, closes the
 * picker and opens EqualizerActivityFunPlayer instead. A touch on the decor view dismisses the
 * window, but only once the shared-element enter transition has finished, which the transitioning
 * flag tracks. After a tap, the grid is refreshed through a handler message delayed by 200 ms.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.transition.Transition;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.utils.ListenerProxyUtils;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.EqGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EqualizerDialogActivityFunPlayer extends FunPlayerBaseActivity {

    private static final String tag = EqualizerDialogActivityFunPlayer.class.getSimpleName();
    /**
     * A copy of AppContext's presets plus, when there are exactly eight, a trailing placeholder
     * with presetId -1.
     */
    private List<EqualizerPreset> items;
    /**
     * Drives both the name label and the selection mark; getView compares presetIds against it.
     */
    private EqualizerPreset selectedItem;
    private EqualizerAdapter adapter;
    private TextView nameText;
    private EqGridView gridView;
    /**
     * Read from the serializable "name" extra; when it is null, taps are not reported back.
     */
    private ListenerProxyUtils.Listener listener;
    /**
     * Set true in addTransitionListener so early touches cannot close the window; only
     * onTransitionEnd clears it.
     */
    private boolean transitioning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_equalizer_dialog);
        addTransitionListener();
        gridView = findViewById(R.id.select_eq_dialog);
        nameText = findViewById(R.id.select_eq_name);

        selectedItem = AppContext.getInstance().getCurrentPreset();
        List<EqualizerPreset> presets = AppContext.getInstance().getPresets();

        // With no presets there is nothing to show, so the picker finishes before items, adapter
        // or listeners are set up.
        if(presets == null || presets.isEmpty()){
            Logger.error(tag, " presets isEmpty or null return ");
            finish();
            return;
        }
        listener = (ListenerProxyUtils.Listener) getIntent().getSerializableExtra("name");
        items = new ArrayList<>();
        items.addAll(presets);

        // Exactly eight presets get a ninth "more" tile; for any other count no tile is added.
        if(presets.size() == 8) {
            items.add(new EqualizerPreset(-1, R.drawable.eq_more_select_max));
        }

        adapter = new EqualizerAdapter(this,items,gridView);
        gridView.setAdapter(adapter);

        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, even when the close is suppressed by the
                // click throttle or by a running transition.
                if (MusicUtils.isClickAllowed() && !transitioning) {
                    finishAfterTransition();
                }
                return true;
            }
        });

        // A non-zero type is a string resource id; otherwise the preset's own name is shown. Taps
        // and grid titles use the same rule.
        nameText.setText(selectedItem.type != 0 ? getString(selectedItem.type) : selectedItem.name);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id comes from getItemId, which is the presetId. The -1 placeholder and any
                // preset with id 8 or more both take this branch, so a tap on the ninth tile opens
                // the full equalizer screen.
                if(id < 0 || id >= 8) {
                    setResult(RESULT_OK);
                    finish();
                    Intent eqIntent = new Intent(EqualizerDialogActivityFunPlayer.this, EqualizerActivityFunPlayer.class);
                    startActivity(eqIntent);
                    MusicAnalytics.logEventWithContext(EqualizerDialogActivityFunPlayer.this,"MU_043");
                    return;
                }
                selectedItem = items.get(position);
                AppContext.getInstance().selectPreset(selectedItem);
                String name = selectedItem.type != 0 ? getString(selectedItem.type) : selectedItem.name;
                nameText.setText(name);
                setResult(RESULT_OK);
                // In the MU_019 event, ids 0 through 21 are reported as type2 and all others as
                // type1.
                boolean isSystemType = selectedItem.presetId >= 0 && selectedItem.presetId <= 21;
                HashMap map = new HashMap();
                map.put("equalizer-name",name);
                map.put("equalizer-type",isSystemType? "type2" : "type1");
                MusicAnalytics.logEventWithParams("MU_019",map);
                // With more than eight entries, the last one is replaced by a fresh placeholder,
                // so the count stays the same.
                if(items.size() > 8) {
                    items.remove(items.size() - 1);
                    items.add(new EqualizerPreset(-1, R.drawable.eq_more_select_max));
                }
                if(listener != null) {
                    listener.action(name);
                }
                // The grid redraw is delayed 200 ms; message 100 is the only one acted on.
                handler.sendEmptyMessageDelayed( 100, 200);
            }
        });
    }

    /**
     * Returns true for every message, including ones it ignores.
     */
    private Handler handler = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Wrapped in try because the window may have no shared-element enter transition; the
            // same guard is used when adding the listener.
            getWindow().getSharedElementEnterTransition().removeListener(transitionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        transitionListener = null;
    }

    /**
     * Sets the flag before registering, so touches are blocked from the start. A failure to reach
     * the transition is only printed.
     */
    private void addTransitionListener() {
        transitioning = true;
        try {
            getWindow().getSharedElementEnterTransition().addListener(transitionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {
            transitioning = true;
        }
        @Override
        public void onTransitionEnd(Transition transition) {
            transitioning = false;
        }
        @Override
        public void onTransitionCancel(Transition transition) {
            transitioning = false;
        }
        @Override
        public void onTransitionPause(Transition transition) {
        }
        @Override
        public void onTransitionResume(Transition transition) {
        }
    };

    /**
     * Wraps the activity's items list itself, not a copy, so changes made in the click handler
     * appear after notifyDataSetChanged.
     */
    private class EqualizerAdapter extends BaseAdapter {

        private Context context;
        private List<EqualizerPreset> itemList;
        private EqGridView gridView;

        public EqualizerAdapter(Context context, List<EqualizerPreset> list, EqGridView gridView) {
            this.context = context;
            itemList = list;
            this.gridView = gridView;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        public EqualizerPreset getItemAt(int position) {
            return itemList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are presetIds, and the click listener uses them to choose its branch.
            return getItemAt(position).presetId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, so the ViewHolder
            // tag is never read back here.
            View view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_eq_dialog_gridview, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.titleText = view.findViewById(R.id.icon_name);
            holder.iconView = view.findViewById(R.id.icon);
            holder.moreContainer = view.findViewById(R.id.more_item);
            holder.moreIcon = view.findViewById(R.id.more_icon);
            holder.selectFlag = view.findViewById(R.id.icon_select_flag);
            holder.iconContainer = view.findViewById(R.id.icon_main);
            view.setTag(holder);
            // While EqGridView is measuring, the bare inflated view is returned; content and
            // height are filled in only on real layout passes.
            if(!((EqGridView)parent).measuring) {
                // Each cell is a third of the grid's inner height: a 930-pixel grid with 15-pixel
                // top and bottom padding gives (930-15-15)/3 = 300-pixel rows.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (gridView.getHeight() - gridView.getPaddingBottom() - gridView.getPaddingTop()) / 3));
                EqualizerPreset e = getItemAt(position);
                String text = e.type != 0 ? getString(e.type) : e.name;
                // The -1 placeholder and ids of 8 or more all get the "more" caption, but only ids
                // of 8 or more use the more container, so the placeholder is drawn with the normal
                // icon layout.
                boolean isMoreLogo = e.presetId == -1;
                boolean isMore = e.presetId >= 8;
                if(isMoreLogo || isMore) {
                    text = getResources().getString(R.string.eq_more_select_txt);
                }
                // Selection is matched by presetId, not by object identity.
                boolean selected = selectedItem != null && selectedItem.presetId == e.presetId;
                if (isMore) {
                    holder.moreContainer.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.GONE);
                    // Bitmaps come from loadRawResourceBitmap, keyed by the preset's position
                    // field.
                    holder.moreIcon.setImageBitmap(AppContext.getInstance().loadRawResourceBitmap(e.position));
                    holder.iconView.setImageBitmap(null);
                    holder.iconContainer.setVisibility(View.GONE);
                } else {
                    holder.iconContainer.setVisibility(View.VISIBLE);
                    holder.moreContainer.setVisibility(View.GONE);
                    holder.selectFlag.setVisibility(selected ? View.VISIBLE : View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageBitmap(AppContext.getInstance().loadRawResourceBitmap(e.position));
                }
                holder.titleText.setText(text);
            }
            return view;
        }

        private class ViewHolder {
            TextView titleText;
            FrameLayout iconContainer;
            ImageView iconView;
            ImageView selectFlag;
            FrameLayout moreContainer;
            ImageView moreIcon;
        }
    }

}
