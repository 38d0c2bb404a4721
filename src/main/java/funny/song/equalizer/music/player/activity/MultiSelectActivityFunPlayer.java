/*
 * Shows the device's audio tracks as a checkable list and adds the checked ones to one playlist,
 * whose id and title come from the launching intent. A CursorLoader queries the media store; its
 * callback turns the cursor into MediaEntry items, sorts them and hands them to a SongListAdapter
 * in edit mode. Row taps, and the select-all checkbox in the custom action bar, keep the adapter's
 * checked state and the counter selectedCount in step, and that counter drives the title text and
 * the enabled state of the bottom bar. Tapping the bottom bar inserts one playlist member row per
 * checked song id, shows a toast and closes the screen.
 */
package funny.song.equalizer.music.player.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.SongListAdapter;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.utils.ItemComparator;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSelectActivityFunPlayer extends FunPlayerBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	private View loadingLayout;
	private ListView listView;
	private TextView bottomTitle;
	private TextView emptyTitle;
	private View selectTextLayout;
	private View selectIcon;

	private SongListAdapter adapter;
	private LoaderManager loaderManager;

	private List<MediaEntry> tracks = new ArrayList<MediaEntry>();

	/**
	 * Stays -1 when the intent carries no "playlist_id" extra, and is written into every inserted
	 * member row as it is.
	 */
	private long playlistId = -1;
	private String playlistTitle;
	/**
	 * Optional text from the "audio_id" extra that narrows the track query.
	 */
	private String audioId;
	/**
	 * Running number of checked rows; only checkAll and onItemClick change it after creation, and
	 * it feeds the action-bar title and the success toast.
	 */
	private int selectedCount = 0;


	private CheckBox allChoice;
	private TextView actionTitle;
	private ImageView actionBack;

	/**
	 * Kept in a field so onItemClick can detach it and attach it again around its programmatic
	 * update of the select-all box.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener;

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String selection = MediaQuery.getIgnoreSelection(false);
			// audioId is appended straight after the _ID column name with no operator between, and
			// joined with AND when the base selection is not empty.
			if (!TextUtils.isEmpty(audioId)) {
				if (TextUtils.isEmpty(selection)) {
					selection = MediaStore.Audio.Media._ID + audioId;
				} else {
					selection += " AND " + MediaStore.Audio.Media._ID + audioId;
				}
			}
			// Rows arrive ordered by title_key, but handleCursorLoaded sorts them again with
			// ItemComparator before display.
			return new CursorLoader(MultiSelectActivityFunPlayer.this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaQuery.detailProjection, selection, null, "title_key");
		}

		public void handleCursorLoaded(Loader<Cursor> cl, Cursor cur) {
			loadTracks(cur);
			// On an empty result the list is hidden, the empty-state text is shown and select-all
			// is disabled, so it cannot act on zero rows.
			if (tracks != null) {
				if (tracks.size() > 0) {
					ItemComparator comparator = new ItemComparator(getApplicationContext(), 1);
					Collections.sort(tracks, comparator);
				}
				adapter.setSongs(tracks);

				if (adapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyTitle.setVisibility(View.GONE);
					if (allChoice != null) allChoice.setEnabled(true);
				} else {
					listView.setVisibility(View.GONE);
					emptyTitle.setVisibility(View.VISIBLE);
					if (allChoice != null) allChoice.setEnabled(false);
				}
				// The loading view is hidden once data has arrived, whether or not any tracks were
				// found.
				if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}
				listView.setVisibility(View.GONE);
				emptyTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cl, Cursor c) {
			handleCursorLoaded(cl, c);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cl) {

		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedCount = 0;
		Intent intent = getIntent();
		playlistId = intent.getLongExtra("playlist_id", -1);
		playlistTitle = intent.getStringExtra("title");
		audioId = intent.getStringExtra("audio_id");
		setContentView(R.layout.music_mulit_select_layout);
		adapter = new SongListAdapter(this);
		adapter.setEditMode(true);
		loadingLayout = findViewById(R.id.loading_layout);
		listView = (ListView) findViewById(R.id.list);
		bottomTitle = (TextView) findViewById(R.id.bottom_text_title);
		emptyTitle = (TextView) findViewById(R.id.empty_title);
		selectTextLayout = findViewById(R.id.select_text_layout);
		selectIcon = findViewById(R.id.select_icon);

		selectTextLayout.setOnClickListener(this);

		selectTextLayout.setEnabled(false);
		selectIcon.setEnabled(false);
		bottomTitle.setEnabled(false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loaderManager = getLoaderManager();

		// Loader id 100 must match the id destroyed in onDestroy.
		loaderManager.initLoader(100, null, loaderCallbacks);

		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.multi_select_action_bar, null);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(actionBarLayout);

			allChoice = (CheckBox) actionBarLayout.findViewById(R.id.all_choice);
			actionTitle = (TextView) actionBarLayout.findViewById(R.id.action_title);
			actionBack = (ImageView) actionBarLayout.findViewById(R.id.action_back);
			actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));

			// Enabled only if the adapter already holds rows; handleCursorLoaded sets this again
			// once the cursor arrives.
			allChoice.setEnabled(adapter.getCount() > 0);
			checkedListener = new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The box is disabled while checkAll runs, so a second tap cannot start
					// another bulk toggle until the rows and the counter are updated.
					allChoice.setEnabled(false);
					checkAll(isChecked);
					selectTextLayout.setEnabled(isChecked);
					selectIcon.setEnabled(isChecked);
					bottomTitle.setEnabled(isChecked);
					allChoice.setEnabled(true);
				}
			};
			allChoice.setOnCheckedChangeListener(checkedListener);
			actionBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void checkAll(boolean isChecked) {
		if (adapter == null || !adapter.isEditMode()) return;
		int size = adapter.getCount();
		Logger.debug("MultiSelectActivityFunPlayer", "mCheckAll select: " + size);
		for (int i = 0; i < size; i++) {
			adapter.setChecked(i, isChecked);
		}
		// The counter is set outright rather than adjusted, so it ends equal to the row count or
		// zero whatever was checked before.
		selectedCount = isChecked ? size : 0;
		adapter.notifyDataSetChanged();
		actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loaderManager != null) {
			loaderManager.destroyLoader(100);
			loaderManager = null;
		}
		if (adapter != null) {
			adapter.clearImageCache();
		}
		selectedCount = 0;
	}

	private void loadTracks(Cursor cur) {
		// Each cursor the loader delivers holds the whole list.
		tracks.clear();
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				MusicItem track = new MusicItem();
				track.id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
				track.title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
				track.artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				track.album = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				// Tracks that already appear in the list, as judged by the item class's own
				// equality, are skipped, so duplicate rows from the cursor show up once.
				if (tracks != null && !tracks.contains(track)) {
					tracks.add(track);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null || !adapter.isEditMode()) return;

		// The row's view holder, stored as the view tag, supplies the checkbox; rows without one
		// are ignored.
		final SongListAdapter.ViewHolder holder = (SongListAdapter.ViewHolder) view.getTag();
		if (holder == null || holder.checkBox == null) return;

		holder.checkBox.setChecked(!holder.checkBox.isChecked());

		boolean selected = holder.checkBox.isChecked();
		adapter.setChecked(position, selected);
		if (selected) {
			// The counter moves by one per toggle, so it stays equal to the adapter's checked
			// count only while each toggle also reaches adapter.setChecked.
			selectedCount++;
		} else {
			selectedCount--;
		}
		boolean enabled = selectedCount > 0;
		selectTextLayout.setEnabled(enabled);
		selectIcon.setEnabled(enabled);
		bottomTitle.setEnabled(enabled);

		actionTitle.setText(getResources().getString(R.string.add_to_playlist_num, selectedCount));

		// The listener is detached first; otherwise setChecked would fire checkAll and check or
		// clear every row. For example, with 3 rows, checking the third one sets the box to
		// checked without touching the other rows.
		allChoice.setOnCheckedChangeListener(null);
		allChoice.setChecked(selectedCount == adapter.getCount());
		allChoice.setOnCheckedChangeListener(checkedListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.select_text_layout:
				addSelectedToPlaylist();
				// The toast reports selectedCount and playlistTitle and is shown after the insert
				// call returns, whatever that call did.
				Toast.makeText(this,
						getResources().getString(R.string.toast_insert_play_list_success_num,
								selectedCount, playlistTitle),
						Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	}

	private void addSelectedToPlaylist() {
		// The ids come from the adapter's checked state, not from selectedCount.
		List<Long> idList = adapter.getCheckedSongIds();
		if (idList != null && idList.size() > 0) {
			int size = idList.size();
			// One ContentValues per id, in list order; for example, ids [5, 9] give two rows, each
			// with the same playlist_id and its own audio id.
			ContentValues[] values = new ContentValues[size];
			for (int i = 0; i < size; i++) {
				values[i] = new ContentValues();
				values[i].put("playlist_id", playlistId);
				values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, idList.get(i));
			}
			MusicUtils.addToPlaylist(getApplicationContext(), values);
		}
	}

	/**
	 * Back closes the screen directly, with no insert.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
