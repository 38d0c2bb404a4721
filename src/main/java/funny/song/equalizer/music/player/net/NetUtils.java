/*
 * Runs the app's network work on one lazily built OkHttp client: fetching a remote folder list and
 * downloading the files it names. fetchMusicFolder sends the last stored list version, caches the
 * JSON reply in SharedPreferences and hands a parsed list to a ResultCallback. downloadFiles takes
 * such a list, skips entries whose local copy already matches the listed MD5, and enqueues a
 * DownloadCallback for the rest. Requests are asynchronous, so results arrive on OkHttp worker
 * threads.
 */
package funny.song.equalizer.music.player.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.model.RemoteFolder;
import funny.song.equalizer.music.player.utils.Constants;
import funny.song.equalizer.music.player.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    private OkHttpClient client;

    /**
     * Double-checked lazy creation under the NetUtils class lock; the dispatcher caps concurrent
     * requests at 3, so a long folder list downloads three files at a time while the rest queue.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            synchronized (NetUtils.class) {
                if (client == null) {
                    Dispatcher dispatcher = new Dispatcher();
                    dispatcher.setMaxRequests(3);
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(10L, TimeUnit.SECONDS)
                            .writeTimeout(10L, TimeUnit.SECONDS)
                            .readTimeout(10L, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .connectionPool(new ConnectionPool())
                            .dispatcher(dispatcher);
                    client = builder.build();
                }
            }
        }
        return client;
    }

    public void fetchMusicFolder(final ResultCallback<ArrayList<RemoteFolder>> callback) {
        SharedPreferences preferences = AppContext.getInstance().getPreferences();
        // Null on first run, in which case no version header is sent.
        String version = preferences.getString("KEY_REMOTE_FOLDER_VERSION", null);
        // The preference music_folder_url points the fetch at another server, such as a test one.
        String url = preferences.getString("music_folder_url", "http://api.folders.example/music-folder");
        Request.Builder builder = new Request.Builder().url(url).get();
        if (!TextUtils.isEmpty(version)) {
            builder.addHeader("MUSIC-VERSION", version);
        }
        Request request = builder.build();
        // Enqueue returns at once; the handlers below run later, so no data is available when this
        // method returns.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("NetUtils", "onFailure:e:" + e);
                if (callback != null) {
                    callback.onError(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug("NetUtils", "onResponse:response:" + response);
                try {
                    if (callback != null) {
                        if (response != null && response.isSuccessful()) {
                            SharedPreferences preferences = AppContext.getInstance().getPreferences();
                            // Null when the server omits the header; storing null through
                            // putString removes the key, so the next request goes without a
                            // version.
                            String serverVersion = response.header("MUSIC-VERSION");

                            // The body is compared literally, so an empty array written with
                            // whitespace, such as "[ ]", is treated as a new list and cached.
                            String json = response.body().string();
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<RemoteFolder>>() {}.getType();
                            ArrayList<RemoteFolder> data;
                            // an empty list means "unchanged": fall back to the cached copy
                            if ("[]".equals(json)) {
                                String cacheJson = preferences.getString(Constants.remoteFolderKey, null);
                                if (!TextUtils.isEmpty(cacheJson)) {
                                    data = gson.fromJson(cacheJson, type);
                                } else {
                                    // With nothing cached, onSuccess receives a null list.
                                    data = null;
                                }
                            } else {
                                // The raw text is cached before parsing, so a body that fails to
                                // parse is still stored and the catch below reports the error.
                                preferences.edit().putString(Constants.remoteFolderKey, json).apply();
                                data = gson.fromJson(json, type);
                            }
                            // The version is kept only once its list has been read.
                            preferences.edit().putString("KEY_REMOTE_FOLDER_VERSION", serverVersion).apply();
                            callback.onSuccess(data, call, response);

                        } else {
                            // An unsuccessful status reaches onError with a null exception,
                            // whereas transport and parsing failures pass the exception.
                            callback.onError(call, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(call, e);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * Returns at once on a null or empty list; each download is enqueued separately, so files may
     * finish in any order.
     */
    public void downloadFiles(ArrayList<RemoteFolder> folderList) {
        if (folderList == null || folderList.size() == 0) {
            return;
        }
        for (int i = 0; i < folderList.size(); i++) {
            RemoteFolder folder = folderList.get(i);
            String url = folder.url;
            final String fileName = folder.fileName;
            String md5 = folder.md5;
            if (!isFileValid(fileName, md5)) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                Request request = new Request.Builder().url(url).get().build();
                getClient().newCall(request).enqueue(new DownloadCallback(this, fileName));
            }
        }
    }

    /**
     * True only when the directory and a regular file of that name exist and its computed hash
     * equals md5 exactly; the comparison is case-sensitive against lowercase hex, so an uppercase
     * or null md5 never matches and the file is fetched again.
     */
    private boolean isFileValid(String fileName, String md5) {
        boolean result = false;
        File dir = AppContext.getInstance().getFolderImageDir();
        if (dir.exists()) {
            File pf = new File(dir, fileName);
            if (pf.exists() && !pf.isDirectory()) {
                try {
                    // A null hash from a read failure also leaves the result false.
                    String curMD5 = md5(pf);
                    if (md5 != null && md5.equals(curMD5)) {
                        result = true;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Maps the whole file read-only and digests it in one pass; a missing file throws from the
     * stream constructor before the try, while later failures are printed and null is returned.
     */
    public String md5(File file) throws FileNotFoundException {
        String md5 = null;
        FileInputStream in = new FileInputStream(file);
        try {
            FileChannel channel = in.getChannel();
            MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteBuffer);
            BigInteger bi = new BigInteger(1, messageDigest.digest());
            // Signum 1 reads the digest as unsigned and %032x pads with zeros, so a digest whose
            // first byte is 0x00 still prints as 32 lowercase hex characters rather than 30.
            md5 = String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    /**
     * Base for download callbacks that carries the target file name; both handlers do nothing, so
     * subclasses such as DownloadCallback supply the behaviour.
     */
    public class FileSaveCallback implements Callback {

        protected String fileName;

        public FileSaveCallback(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

        }

    }

    /**
     * Result sink for fetchMusicFolder, called on an OkHttp thread; onSuccess may get a null list,
     * and onError a null exception for an unsuccessful HTTP status.
     */
    public interface ResultCallback<T> {
        void onSuccess(T t, Call call, Response response);

        void onError(Call call, Exception e);
    }
}
