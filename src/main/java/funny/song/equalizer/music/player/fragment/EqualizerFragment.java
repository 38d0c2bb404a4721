/*
 * Shows every equalizer preset as a paged grid of nine tiles per page and applies the one the user
 * taps. initViewPager orders the presets into allEqualizers, slices that list into one
 * EqualizerGridAdapter per page and hands the page views to a ViewPager with a dot indicator.
 * selectPosition holds the chosen preset's id, which getView uses to highlight its tile; a tap
 * also selects the preset through AppContext and logs an analytics event. A long press on an
 * unselected preset with id 22 or more turns on editMode, in which delete icons appear and each
 * deletion re-slices the pages through refreshPages. Header clicks are forwarded to the host
 * activity as view ids.
 */
package funny.song.equalizer.music.player.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.equalizer.EqualizerManager;
import funny.song.equalizer.music.player.model.EqualizerExData;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.DeviceUtils;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.view.ViewPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EqualizerFragment extends Fragment implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * One adapter per page; adapter i shows allEqualizers from index 9*i up to 9*i+9, clamped to
     * the list size.
     */
    private List<EqualizerGridAdapter> gridAdapters = new ArrayList<EqualizerFragment.EqualizerGridAdapter>();
    /**
     * The same list object the pager adapter reads, so removals here change the pager's page
     * count.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Display order of all presets; each grid adapter holds a subList view into it.
     */
    private List<EqualizerPreset> allEqualizers;
    private ImageButton backButton;
    private ImageButton moreButton;

    private EqualizerPageAdapter pagerAdapter;
    private ViewPageIndicator pageIndicator;
    private ImageButton addButton;
    /**
     * Index of the page whose indicator dot is selected.
     */
    private int currentPage;
    private EqualizerPreset selectedEqualizer;

    private OnFragmentInteractionListener listener;
    /**
     * Holds a presetId, not a grid position; -1 matches no tile until it is set.
     */
    private int selectPosition = -1;
    /**
     * When true, taps are ignored, delete icons show on deletable tiles and the more and add
     * buttons are disabled.
     */
    private boolean editMode = false;


    public static EqualizerFragment newInstance() {
        return new EqualizerFragment();
    }

    public EqualizerFragment() {
    }


    /**
     * Loads the current preset from AppContext on first use and keeps it until a tile is tapped.
     */
    private EqualizerPreset getSelectedEqualizer() {
        if (selectedEqualizer == null) {
            selectedEqualizer = AppContext.getInstance().getCurrentPreset();
        }
        return selectedEqualizer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unchecked cast: a host that does not implement OnFragmentInteractionListener fails here
        // with a ClassCastException.
        listener = (OnFragmentInteractionListener) context;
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
                        .getColor(R.color.activity_bg, null));
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        backButton = (ImageButton) getView().findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        addButton = (ImageButton) getView().findViewById(R.id.add_eq);
        addButton.setOnClickListener(this);
        moreButton = (ImageButton) getView().findViewById(R.id.action_more);
        // Level 1 is shown when, with a headset connected, the extra settings exist and differ
        // from EqualizerExData(500, 0, 0), or, without a headset, when they exist with a non-zero
        // reverbPreset; otherwise level 0.
        LevelListDrawable levelListDrawable = (LevelListDrawable) moreButton.getDrawable();
        Logger.debug("EqualizerFragment", "----------levelListDrawable:" + levelListDrawable);
        if (levelListDrawable != null) {
            AppContext manager = AppContext.getInstance();
            EqualizerExData equalizerExData = manager.getEqualizerSettings();
            Logger.debug("EqualizerFragment", "----------exData:" + equalizerExData);
            if (DeviceUtils.isHeadsetConnected(getActivity())) {
                if (equalizerExData == null
                        || equalizerExData.equals(new EqualizerExData(500, 0, 0))) {

                    levelListDrawable.setLevel(0);
                } else {
                    levelListDrawable.setLevel(1);
                }
            } else {
                if (equalizerExData == null || equalizerExData.reverbPreset == 0) {
                    levelListDrawable.setLevel(0);
                } else {
                    levelListDrawable.setLevel(1);
                }
            }
        }
        // Called for its side effect of loading selectedEqualizer, which the next line reads
        // directly.
        getSelectedEqualizer();
        setSelectPosition(selectedEqualizer.presetId);
        moreButton.setOnClickListener(this);
        pageIndicator = (ViewPageIndicator) getView().findViewById(R.id.pageindicator);
        initViewPager();
    }

    /**
     * Re-slices allEqualizers after a deletion and drops pages that became empty; e.g. 10 items on
     * two pages, after one delete, give page 1 the empty slice subList(9, 9), so its view is
     * removed and the indicator is hidden.
     */
    private void refreshPages() {
        int size = allEqualizers.size();
        int i = 0;
        int end1 = 0;
        int start1 = 0;
        List<EqualizerPreset> items = null;
        for (EqualizerGridAdapter adapter : gridAdapters) {// page
            start1 = i * 9;//items start position
            // Clamping keeps both bounds within size so subList never throws; pages past the end
            // get an empty slice.
            if (start1 >= size) {
                start1 = size;
            }
            end1 = (i + 1) * 9;//items last position
            if (end1 >= size) {
                end1 = size;
            }
            items = allEqualizers.subList(start1, end1);
            adapter.setItems(items);
            // The emptied page's adapter stays in gridAdapters with an empty list; only its view
            // leaves pageViews, and getItemPosition then reports it as POSITION_NONE so the pager
            // drops it.
            if (items.size() == 0 && pageViews.size() > i) {
                pageViews.remove(i);
                pagerAdapter.notifyDataSetChanged();
                Logger.debug("EqualizerFragment", "---mPageViews:" + pageViews.size() + " i:" + i);
                if (pageViews.size() == 1) {
                    pageIndicator.setVisibility(View.INVISIBLE);
                } else {
                    pageIndicator.setPageCount(pageViews.size());
                    pageIndicator.selectDot(currentPage);
                }
            }
            i++;
        }
    }


    /**
     * Order: user presets minus built-ins, sorted, then the default preset first, then the built-ins.
     * Example: 20 items give ceil(20/9.0) = 3 pages of 9, 9 and 2.
     */
    private void initViewPager() {
        AppContext manager = AppContext.getInstance();
        // Both lists are new copies, so the removals and sorting below only touch this fragment's
        // lists.
        allEqualizers = new ArrayList<EqualizerPreset>(manager.getAllPresets());
        Logger.debug("EqualizerFragment", "initViewPager---mAllEqualizerDatas:" + allEqualizers.size());
        List<EqualizerPreset> presets = new ArrayList<EqualizerPreset>(manager.getPresets());
        // Dropping index 8 from the exclusion list keeps that built-in inside allEqualizers, where
        // it is sorted with the user presets instead of being appended with the rest.
        if (presets.size() > 8) {
            presets.remove(8);
        }
        // removeAll matches by EqualizerPreset.equals.
        allEqualizers.removeAll(presets);
        Collections.sort(allEqualizers);
        // The default preset is removed from the built-ins so it appears only once, at the front.
        presets.remove(EqualizerManager.defaultPreset);
        allEqualizers.add(0, EqualizerManager.defaultPreset);
        allEqualizers.addAll(presets);
        int size = allEqualizers.size();
        int pages = (int) Math.ceil(size / 9.0);//page数量
        Logger.debug("EqualizerFragment", "initViewPager---pages:" + pages + " ----size:" + size + " " + size / 9);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int start = 0;
        int end = 0;
        gridAdapters.clear();
        for (int i = 0; i < pages; i++) {
            // Inflated without a parent because the pager attaches each page itself in
            // instantiateItem.
            View eqGridMap = inflater.inflate(R.layout.eq_gridview, null);//page
            GridView gridView = (GridView) eqGridMap.findViewById(R.id.gridview);
            start = i * 9;//items start position
            if (start >= size) {
                start = size;
            }
            end = (i + 1) * 9;//items last position
            if (end >= size) {
                end = size;
            }
            // subList returns a view backed by allEqualizers; after any removal from allEqualizers
            // these views cannot be used, which is why the delete handler calls refreshPages to
            // hand out fresh slices.
            List<EqualizerPreset> items = allEqualizers.subList(start, end);
            EqualizerGridAdapter adapter = new EqualizerGridAdapter(getActivity(), items, gridView);
            gridAdapters.add(adapter);
            gridView.setAdapter(adapter);
            gridView.setSelected(true);
            gridView.setFocusableInTouchMode(true);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Logger.debug("EqualizerFragment", "----onItemClick:" + id);
                    // Taps are ignored in edit mode so deleting cannot also change the selection.
                    if (editMode) {
                        return;
                    }
                    EqualizerGridAdapter adapter = (EqualizerGridAdapter) parent.getAdapter();
                    // The id passed in is the presetId from getItemId, which is what
                    // selectPosition compares against.
                    setSelectPosition((int) id);
                    selectedEqualizer = adapter.getEqualizer(position);
                    AppContext.getInstance().selectPreset(selectedEqualizer);

                    // Ids 0 to 21 are logged as type2, all others as type1.
                    boolean isStyle = (selectedEqualizer.presetId >= 0 && selectedEqualizer.presetId <= 21);

                    // A non-zero type is a string resource id; otherwise the preset's own name is
                    // used.
                    String name = selectedEqualizer.type != 0 ? getString(selectedEqualizer.type) : selectedEqualizer.name;
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("equalizer-name", name);
                    hashMap.put("equalizer-type", isStyle ? "type2" : "type1");
                    MusicAnalytics.logEventWithParams("MU_019", hashMap);

                    // Only this page is redrawn; the others pick up the new highlight when their
                    // page is selected.
                    adapter.notifyDataSetChanged();
                }

            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    Logger.debug("EqualizerFragment", "----onItemLongClick:" + id + "----mSelectPosition:" + selectPosition);
                    // A long press on the selected tile or on a preset with id below 22 does
                    // nothing but is still consumed.
                    if (id != selectPosition) {
                        if (id >= 22) {
                            EqualizerGridAdapter adapter = (EqualizerGridAdapter) parent.getAdapter();
                            editMode = true;
                            updateButtons();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Returning true consumes the press, so no item click follows it.
                    return true;
                }

            });
            pageViews.add(eqGridMap);
        }

        pagerAdapter = new EqualizerPageAdapter(pageViews);

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(1);
        // With a single page the indicator is hidden instead of showing one dot.
        if (pageViews.size() == 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            pageIndicator.setPageCount(pageViews.size());
            pageIndicator.selectDot(currentPage);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Redraws the page as it comes into view so it shows selection or edit-mode
                // changes made on another page.
                gridAdapters.get(position).notifyDataSetChanged();
                pageIndicator.selectDot(position);
                pageIndicator.deselectDot(currentPage);
                currentPage = position;

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The null checks let setEditMode run before onActivityCreated has bound the buttons.
     */
    private void updateButtons() {
        if (moreButton != null) {
            moreButton.setEnabled(!editMode);
        }

        if (addButton != null) {
            addButton.setEnabled(!editMode);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // In edit mode back only leaves edit mode; otherwise the click goes to the host.
        if (view.getId() == R.id.action_back && editMode) {
            setEditMode(false);
        } else if (listener != null) {
            listener.onActionClick(view.getId());
        }
    }

    /**
     * Implemented by the host activity and shared with CustomEqualizerFragment; receives the id of
     * the clicked header view.
     */
    public interface OnFragmentInteractionListener {
        void onActionClick(int id);
    }

    /**
     * Serves the stored page views; pages is the same list as pageViews.
     */
    private class EqualizerPageAdapter extends PagerAdapter {
        private List<View> pages;

        public EqualizerPageAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Views removed from pages report POSITION_NONE, so notifyDataSetChanged makes the
            // pager destroy them.
            return pages.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        /**
         * Reuses the stored view rather than inflating a new one, so each page keeps its grid and
         * adapter.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }
    }

    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    private class EqualizerGridAdapter extends BaseAdapter {

        private Context context;
        private List<EqualizerPreset> items;
        private GridView gridView;
        private int selectedElevation;

        public EqualizerGridAdapter(Context context, List<EqualizerPreset> items, GridView gridview) {
            this.context = context;
            this.items = items;
            gridView = gridview;
            // Elevation applied only to the selected tile.
            selectedElevation = context.getResources().getDimensionPixelSize(R.dimen.select_eq_item_shadow);
        }

        public void setItems(List<EqualizerPreset> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEqualizer(position);
        }

        public EqualizerPreset getEqualizer(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The presetId becomes the id handed to the click and long-click listeners.
            return getEqualizer(position).presetId;

        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            GridItemHolder mHolder;

            // A new view gets a holder in its tag; a recycled view reuses its holder and is
            // rebound below.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(
                        R.layout.item_eq_gridview, parent, false);
                mHolder = new GridItemHolder();
                mHolder.nameView = (TextView) convertView.findViewById(R.id.icon_name);
                mHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                mHolder.selectView = (ImageView) convertView.findViewById(R.id.select);
                mHolder.deleteView = (ImageView) convertView.findViewById(R.id.select_del);

                convertView.setTag(mHolder);
            } else {
                mHolder = (GridItemHolder) convertView.getTag();
            }
            // three rows per page
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, gridView.getHeight()
                    / 3));

            EqualizerPreset eqData = getEqualizer(position);

            mHolder.nameView.setText(eqData.type != 0 ? getString(eqData.type)
                    : eqData.name);

            // The preset's position field is passed as a drawable resource id for the icon.
            mHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(
                    getResources(), eqData.position, null));

            if (editMode) {
                // Only presets with id 22 or more can be deleted, and never the selected one.
                boolean viewable = (eqData.presetId >= 22);
                if (eqData.equals(getSelectedEqualizer())) {
                    viewable = false;
                }
                mHolder.deleteView.setVisibility(viewable ? View.VISIBLE : View.INVISIBLE);
                final EqualizerPreset preset = eqData;
                mHolder.deleteView.setTag(preset);
                mHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EqualizerPreset eqData = (EqualizerPreset) v.getTag();
                        allEqualizers.remove(eqData);
                        AppContext.getInstance().removePreset(preset);
                        // Rebuilds the slices because the removal above invalidated every subList
                        // view of allEqualizers.
                        refreshPages();
                        // Edit mode ends once the list shrinks to 22 entries, or 23 when the
                        // selected preset has id 22 or more and so cannot be deleted.
                        boolean isLast = allEqualizers.size() == (selectedEqualizer.presetId >= 22 ? 23 : 22);
                        if (isLast) {
                            setEditMode(false);
                        }
                    }
                });
            } else {
                mHolder.deleteView.setVisibility(View.INVISIBLE);
            }

            boolean isSelect = (selectPosition == eqData.presetId);
            mHolder.selectView
                    .setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);

            // Background and elevation are set in both branches because a recycled view may still
            // carry the selected look.
            convertView.setBackgroundResource(isSelect ? android.R.color.white : R.color.activity_bg);
            if (isSelect) {
                convertView.setElevation(selectedElevation);
            } else {
                convertView.setElevation(0f);
            }
            return convertView;
        }

        private class GridItemHolder {
            ImageView iconView;
            TextView nameView;
            ImageView selectView;
            ImageView deleteView;
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Refreshes the buttons and every page so delete icons appear or disappear on all grids.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateButtons();
        for (EqualizerGridAdapter adapter : gridAdapters) {
            adapter.notifyDataSetChanged();
        }
    }

}
