/*
 * Implements a song search screen that runs a media search as the user types and, when the box is
 * empty, shows saved search keywords instead. Typing fires a SearchTask on the app executor, whose
 * results replace the contents of resultList, the list shared with the adapter. Keyword history
 * lives in historyList: it is loaded from preferences in onCreate, updated by searches, clicks and
 * deletions, and written back in onDestroy. Song rows offer a popup menu for adding to a playlist,
 * deleting or sharing, and clicking a song hands it to the bound media service. A broadcast
 * receiver refreshes the adapter whenever playback metadata or play state changes.
 */
package funny.song.equalizer.music.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalmezo.viewsdk.dialog.DialogButtons;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.adapter.MusicCommitRecyclerViewAdapter;
import funny.song.equalizer.music.player.adapter.SearchRecycleViewAdapter;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.model.MusicItem;
import funny.song.equalizer.music.player.model.SongIdentity;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.EmptyRecyclerView;

import java.util.ArrayList;

/**
 * The adapter calls back into this activity through SearchListener for history clicks, deletions,
 * the more menu and song clicks, while TextWatcher drives live searching.
 */
public class SearchActivityFunPlayer extends DeleteFunPlayerBaseActivity implements TextWatcher, SearchRecycleViewAdapter.SearchListener {
    private final String tag = "SearchActivityFunPlayer";
    private ImageView clearButton;
    private EditText searchInput;
    private EmptyRecyclerView recyclerView;
    private SearchRecycleViewAdapter adapter;
    /**
     * Holds at most one search in flight; a running task is cancelled before a new one is started
     * or when the activity is destroyed.
     */
    private SearchTask searchTask;
    /**
     * Backing list handed to the adapter at construction, so every change here is followed by
     * adapter.refreshPlayingId().
     */
    private ArrayList<SongIdentity> resultList;
    private SharedPreferences prefs;
    /**
     * Keyword rows (KIND_HISTORY), newest first, followed by one KIND_DIVIDER row whenever the
     * list has any keywords.
     */
    private ArrayList<SongIdentity> historyList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initViews();

        // Must follow initViews, because loadHistory writes into resultList and calls the
        // adapter, both of which initViews creates.
        loadHistory();
        IntentFilter f = new IntentFilter();
        f.addAction("funny.song.equalizer.music.player.metachanged");
        f.addAction("funny.song.equalizer.music.player.playstatechanged");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, f);
    }

    /**
     * Rebuilds historyList from the saved delimited string and shows it. For example,
     * "rock@_@_@jazz@_@_@" becomes [rock, jazz, divider]. With no saved string, historyList stays
     * empty and resultList is not touched.
     */
    private void loadHistory() {
        prefs = AppContext.getInstance().getPreferences();
        String content = prefs.getString("key_search_for_save", "");
        Logger.info(tag, " initData " + content);
        historyList = new ArrayList<>();
        if(!TextUtils.isEmpty(content)){
            // String.split drops trailing empty strings, so the delimiter that onDestroy writes
            // after the last keyword adds no extra element; any other empty pieces are skipped by
            // the isEmpty check below.
            String[] result = content.split("@_@_@");
            if(result.length > 0){
                for(int i = 0; i < result.length; i++){
                    SongIdentity song = new SongIdentity();
                    if(!TextUtils.isEmpty(result[i])){
                        song.title = result[i];
                        song.kind = SongIdentity.KIND_HISTORY;
                        historyList.add(song);
                    }
                }
                // The divider is appended only when at least one keyword survived, so an input
                // made only of delimiters yields an empty history.
                if(historyList.size() > 0){
                    SongIdentity divide = new SongIdentity();
                    divide.kind = SongIdentity.KIND_DIVIDER;
                    historyList.add(divide);
                }
            }
            resultList.addAll(historyList);
            adapter.refreshPlayingId();
        }

    }

    private void initViews() {
        clearButton = (ImageView) findViewById(R.id.search_clear_img);
        searchInput = (EditText) findViewById(R.id.etSearchInput);
        searchInput.addTextChangedListener(this);
        recyclerView = (EmptyRecyclerView) findViewById(R.id.recycleView);
        resultList = new ArrayList<>();
        // The adapter keeps a reference to resultList, so the code below changes its contents in
        // place instead of replacing the list.
        adapter = new SearchRecycleViewAdapter(getLayoutInflater(), resultList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.ic_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                finish();
            }
        });
        // EmptyRecyclerView receives the empty-state views together with the search input.
        recyclerView.setEmptyViews(findViewById(R.id.emptyView), findViewById(R.id.emptyHint), searchInput);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    String content = searchInput.getText().toString();
                    // Whitespace-only text is ignored; otherwise the trimmed text is stored as
                    // history without refreshing the list on screen.
                    if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
                        String keyword = content.trim();
                        addHistory(keyword);
                    }
                }
                // Returning true consumes every editor action, including actions other than
                // search.
                return true;
            }
        });

        // Any change in scroll state hides the keyboard, so dragging the results dismisses it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
    }

    /**
     * Putting the keyword into the input fires afterTextChanged, which starts the search; the
     * cursor is then moved to the end.
     */
    @Override
    public void onHistoryClick(String key) {
        searchInput.setText(key);
        searchInput.setSelection(key.length());
    }

    /**
     * When the list has exactly two rows (one keyword plus the divider), deleting that keyword
     * also drops the divider by clearing everything.
     */
    @Override
    public void onHistoryDelete(String key) {
        if(key != null){
            if(historyList.size() == 2){
                historyList.clear();
                resultList.clear();
                adapter.refreshPlayingId();
            } else {
                SongIdentity song = new SongIdentity();
                song.title = key;
                song.kind = SongIdentity.KIND_HISTORY;
                // Finding the row depends on SongIdentity equality with a freshly built KIND_HISTORY
                // row that carries the same keyword.
                if(historyList.contains(song)){
                    historyList.remove(song);
                    resultList.clear();
                    resultList.addAll(historyList);
                    adapter.refreshPlayingId();
                }
            }
            Logger.info(tag, " history size1 = " + historyList.size());
        }
    }

    /**
     * Clears both the history and the visible list; the empty history is saved in onDestroy.
     */
    @Override
    public void onClearHistory() {
        historyList.clear();
        resultList.clear();
        adapter.refreshPlayingId();
        Logger.info(tag, " history size1 = " + historyList.size());
    }

    /**
     * Builds a popup for one song row; each menu choice logs an MU_009 event with a different
     * value, and opening the popup logs MU_040.
     */
    @Override
    public void onMoreClick(View view, final SongIdentity song) {
        // Captured as a final local so the anonymous listeners below can use it after this method
        // returns.
        final long songId = song.songId;

        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.more_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_add_to_playlist:
                        showAddToPlaylistDialog(songId, false);
                        MusicAnalytics.logEventWithParam("MU_009", "play-more", "1");
                        break;
                    case R.id.menu_delete:
                        String title = null;
                        String content = getResources().getString(R.string.delete_menu_dialog_str);
                        String leftString = getResources().getString(R.string.dialog_left_text);
                        String rightString = getResources().getString(R.string.dialog_right_text);
                        // The right button confirms the delete; null is passed for the title and
                        // the left-button listener.
                        DialogButtons.show(SearchActivityFunPlayer.this,
                                title, content, leftString, rightString, null, new OverseaDialogBtnContainer.OnButtonClickListener() {

                                    @Override
                                    public void onClick() {
                                        // Guards against the row having left resultList while the
                                        // dialog was open, for example after a new search replaced
                                        // the list.
                                        if(resultList.contains(song)){
                                            ArrayList<MusicItem> removedSongs = new ArrayList<>();
                                            MusicItem removedSong = new MusicItem();
                                            removedSong.id = songId;
                                            removedSongs.add(removedSong);
                                            // The media-store deletion runs in the background with
                                            // only the songId filled in, while the row is removed
                                            // from the list at once.
                                            new DeleteSongFilesTask(getApplicationContext()).executeOnExecutor(AppContext.getInstance().getExecutor(), new ArrayList[]{removedSongs});
                                            resultList.remove(song);
                                            adapter.refreshPlayingId();
                                        }
                                    }

                                })
                                .setButtonMode(DialogInterface.BUTTON_POSITIVE);
                        MusicAnalytics.logEventWithParam("MU_009", "play-more", "3");
                        break;
                    case R.id.menu_share:
                        MusicUtils.shareSong(SearchActivityFunPlayer.this, songId);
                        MusicAnalytics.logEventWithParam("MU_009", "play-more", "2");
                        break;
                    case R.id.menu_set_ringtone:
                        MusicUtils.setRingtone(SearchActivityFunPlayer.this, songId);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        MusicAnalytics.logEventName("MU_040");
        popupMenu.show();
    }

    /**
     * Records the keyword, then hands the song to the media service: if it is already queued, it
     * is removed first and the result of removeTrack decides the next step.
     */
    @Override
    public void onSongClick(long songId, String keyword) {
        addHistory(keyword);
        try {
            if (mediaService != null) {
                long[] list = mediaService.getQueue();
                boolean contains = false;
                int position = 0;
                // The loop does not stop at the first match, so position ends up at the last
                // occurrence of songId in the queue.
                for (int i = 0; i < list.length; i++) {
                    if (list[i] == songId) {
                        contains = true;
                        position = i;
                    }
                }
                // A song that is not in the queue is given sectionId 1, which always takes the
                // enqueue branch.
                int sectionId = contains ? mediaService.removeTrack(list[position]) : 1;

                // Positive means re-enqueue the single song with mode 2. Zero or less instead
                // toggles playback, for example pausing if the service reports isPlaying().
                if (sectionId > 0) {
                    long[] ids = new long[1];
                    ids[0] = songId;
                    mediaService.enqueue(ids, 2);
                } else {
                    if (!mediaService.isPlaying()) {
                        mediaService.play();
                    } else {
                        mediaService.pause();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the keyword to the front of the history, keeping one divider last. For example, [a, b,
     * div] plus "c" gives [c, a, b, div], and adding "a" again gives [a, c, b, div]. The visible
     * list is not refreshed here.
     */
    private void addHistory(String keyword) {
        if(!TextUtils.isEmpty(keyword)){
            SongIdentity song = new SongIdentity();
            song.title = keyword;
            song.kind = SongIdentity.KIND_HISTORY;
            // Removing an existing equal entry first keeps each keyword only once.
            if(historyList.contains(song)){
                historyList.remove(song);
            }
            historyList.add(0, song);
            // trim the oldest entry while keeping the trailing divider
            if(historyList.size() > 6){
                historyList.remove(historyList.size() - 2);
            }
            // Size 1 only happens when the history was empty before this call, so that is the
            // moment the divider has to be added.
            if(historyList.size() == 1) {
                SongIdentity divide = new SongIdentity();
                divide.kind = SongIdentity.KIND_DIVIDER;
                historyList.add(divide);
            }
            Logger.info(tag, " history size1 = " + historyList.size());
        }
    }

    @Override
    protected MusicCommitRecyclerViewAdapter getSongAdapter() {
        return null;
    }

    /**
     * The work is split into searchSongs, which runs on the executor, and showResults, which runs
     * on the UI thread; the constructor argument is not stored.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<SongIdentity>> {

        public SearchTask(Context context) {
        }

        @Override
        protected ArrayList<SongIdentity> doInBackground(String... strings) {
            return searchSongs(strings);
        }

        @Override
        protected void onPostExecute(ArrayList<SongIdentity> songIdentities) {
            showResults(songIdentities);
        }

        /**
         * Searches with only the first filter string and maps each MusicItem to a KIND_RESULT row
         * holding the track title. A null context or a null query result returns
         * null, which showResults ignores.
         */
        protected ArrayList<SongIdentity> searchSongs(String... filter) {
            Context context = AppContext.getInstance().getContext();
            if(context == null){
                return null;
            }
            ArrayList<MusicItem> songs = MediaQuery.searchSongs(context, filter[0]);
            if (songs == null) {
                return null;
            }

            ArrayList<SongIdentity> results = new ArrayList<>(songs.size());
            for (int i = 0; i < songs.size(); i++) {
                SongIdentity song = new SongIdentity();
                MusicItem data = songs.get(i);
                song.songId = data.id;
                song.title = data.title;
                // The literal "<unknown>" artist is replaced by the localized unknown-artist
                // string.
                song.artistName = "<unknown>".equals(data.artist) ? getString(R.string.unknow_artist) : data.artist;
                song.kind = SongIdentity.KIND_RESULT;
                results.add(song);
            }
            return results;
        }

        /**
         * The isDestroyed check stops results from arriving after the screen is gone; results then
         * replace the whole visible list.
         */
        protected void showResults(ArrayList<SongIdentity> res) {
            super.onPostExecute(res);
            if(isDestroyed()){
                return;
            }
            if (res != null) {
                resultList.clear();
                resultList.addAll(res);
                adapter.refreshPlayingId();
            }
        }

    }

    /**
     * Saves the history and then releases the receiver and any pending search.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves only KIND_HISTORY rows at indices 0 to 4, each followed by the delimiter. For example,
        // [x, y, div] is saved as "x@_@_@y@_@_@", and an empty history is saved as an empty
        // string.
        if(historyList != null && historyList.size() > 0){
            StringBuilder sb = new StringBuilder(historyList.size());
            for(int i = 0; i < historyList.size(); i++){
                SongIdentity song = historyList.get(i);
                if(song.kind == SongIdentity.KIND_HISTORY){
                    if(i < 5) {
                        sb.append(song.title).append("@_@_@");
                    }
                }
            }
            // apply() writes the preference asynchronously, so onDestroy does not wait for the
            // disk write.
            prefs.edit().putString("key_search_for_save", sb.toString()).apply();
            Logger.info(tag, " save " + sb.toString());
        } else {
            prefs.edit().putString("key_search_for_save", "").apply();
        }
        // Every receiver registered in onCreate must be unregistered here, or the activity's
        // receiver stays registered with the system.
        unregisterReceiver(receiver);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    /**
     * Any edit cancels a running search so its results cannot overwrite those of the new text.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.debug("searchdbg", "beforeTextChanged s = " + s);
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.debug("searchdbg", "onTextChanged s = " + s);
    }

    @Override
    public void afterTextChanged(Editable input) {
        if (!TextUtils.isEmpty(input)) {
            clearButton.setVisibility(View.VISIBLE);
            // Text made only of spaces still shows the clear button but starts no search.
            if(!TextUtils.isEmpty(input.toString().replace(" ", ""))) {
                startSearch(input.toString());
            }
        } else {
            clearButton.setVisibility(View.GONE);
            resultList.clear();
            Logger.info(tag, " history size2 = " + historyList.size());
            resultList.addAll(historyList);
            adapter.refreshPlayingId();
        }
        Logger.debug("searchdbg", "afterTextChanged s = " + input);
    }

    /**
     * Cancels a search that is still running, then starts a new one on the shared app executor.
     */
    private void startSearch(String input) {
        if (!TextUtils.isEmpty(input)) {
            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                searchTask.cancel(true);
                searchTask = null;
            }
            searchTask = new SearchTask(this);
            searchTask.executeOnExecutor(AppContext.getInstance().getExecutor(), input.toString());
        }

    }

    /**
     * Both playback broadcasts lead to the same adapter refresh, so the rows follow the currently
     * playing song.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("funny.song.equalizer.music.player.metachanged".equals(action)) {
                adapter.refreshPlayingId();
            }
            if ("funny.song.equalizer.music.player.playstatechanged".equals(action)) {
                adapter.refreshPlayingId();
            }
        }
    };
}
