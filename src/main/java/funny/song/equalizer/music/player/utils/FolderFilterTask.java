/*
 * Refreshes the ignored-folder filter and then restarts loader 1. On a background thread it reads
 * every folder from the app's ignore-dir table, turns the list into two SQL fragments with
 * MediaQuery.getIgnoreDirSql and saves them in preferences under filter_all and owner_filter_all,
 * where MediaQuery.getIgnoreSelection reads them. Back on the main thread the result bundle, empty
 * on success and null on failure, is passed as the loader arguments.
 */
package funny.song.equalizer.music.player.utils;

import android.app.LoaderManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import funny.song.equalizer.music.player.AppContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FolderFilterTask extends AsyncTask<Void, Void, Bundle> {

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private LoaderManager loaderManager;
    /**
     * Held weakly so a pending task does not keep the context alive; if it has been collected the
     * query is skipped and the result is null.
     */
    private WeakReference<Context> contextRef;

    public FolderFilterTask( Context context, LoaderManager loaderManager, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        this.contextRef = new WeakReference<>(context);
        this.loaderManager = loaderManager;
        this.loaderCallbacks = callbacks;
    }

    protected Bundle queryFolders(Void... params) {
        Bundle bundle = null;
        Context context = contextRef.get();
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(MediaQuery.ignoreDirUri, new String[]{"folder"}, null, null, null);
            if (cursor != null) {
                ArrayList<String> ignoreDirs = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        ignoreDirs.add(cursor.getString(0));
                    }
                    bundle = new Bundle();
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sbRemove = new StringBuilder();
                    SharedPreferences sp = AppContext.getInstance().getPreferences();
                    String filterSql = MediaQuery.getIgnoreDirSql(ignoreDirs, false);
                    String filterRemoveSql = MediaQuery.getIgnoreDirSql(ignoreDirs, true);
                    // With no ignored folders both fragments are null, so empty strings are saved
                    // and any earlier filter is cleared.
                    if (!TextUtils.isEmpty(filterSql)){
                        sb.append(filterSql);
                    }
                    if (!TextUtils.isEmpty(filterRemoveSql)) {
                        sbRemove.append(filterRemoveSql);
                    }
                    // The two values go through separate edits, each written asynchronously.
                    sp.edit().putString("filter_all", sb.toString()).apply();
                    sp.edit().putString("owner_filter_all", sbRemove.toString()).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return bundle;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        return queryFolders(params);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        startLoader(result);
    }

    /**
     * The loader is restarted even for a null result, as long as callbacks were given.
     */
    protected void startLoader(Bundle result) {
        if (loaderCallbacks != null) {
            // restartLoader, not initLoader, so an existing loader 1 takes the changed filter.
            loaderManager.restartLoader(1, result, loaderCallbacks);
        }
    }
}
