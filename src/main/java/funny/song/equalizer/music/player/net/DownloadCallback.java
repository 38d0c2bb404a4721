/*
 * Saves one downloaded file into the app's folder image directory and records where it went.
 * NetUtils.downloadFiles enqueues one instance per file; on a successful response onResponse
 * streams the body to a file named by the inherited fileName and, only after the full copy, stores
 * its absolute path in the preferences under Constants.folderPrefixKey plus the name. Failed calls
 * and IO errors add no preference entry, and a later downloadFiles call requests the file again
 * while its MD5 does not match.
 */
package funny.song.equalizer.music.player.net;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

class DownloadCallback extends NetUtils.FileSaveCallback {

    final NetUtils owner;

    DownloadCallback(NetUtils netUtils, String fileName) {
        // FileSaveCallback is an inner class of NetUtils, so its constructor needs this qualified
        // super call with an enclosing instance, which must be non-null.
        netUtils.super(fileName);
        owner = netUtils;
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            if (response.isSuccessful()) {
                inputStream = response.body().byteStream();
                if (inputStream != null) {
                    File dir = AppContext.getInstance().getFolderImageDir();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, fileName);
                    // Names such as "../x" that resolve outside the directory are refused and
                    // nothing is written.
                    if (!isInsideDir(dir, file)) {
                        return;
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    AppContext.getInstance().getPreferences().edit()
                            .putString(Constants.folderPrefixKey + fileName, file.getAbsolutePath())
                            .apply();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            response.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Appending the separator keeps a sibling such as /a/img2 from passing for /a/img, and
        // also rejects a name like "." that resolves to the directory itself.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
