/*
 * The Robolectric host's part for this app, what a device would give it: a MediaStore of the
 * audio files of one folder, MediaPlayer media info for those files, the device's audio effects
 * (AudioEffects), bindService delivering the real playback service's binder (a binding that stays
 * until the last unbind, as on Android), the storage permissions a user grants, and the stand-in
 * server of recommended folders (FolderServer), which a preference points the app at.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import funny.song.equalizer.music.player.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static FolderServer folderServer;

    /** Installs the host's parts for the given music folder and returns the MediaStore stand-in. */
    public static MediaStoreStandIn install(Application app, File musicFolder) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        if (musicFolder != null) {
            mediaStore.scan(musicFolder);
        }
        addMediaInfo(app);
        AudioEffects.addDescriptors();
        bindPlaybackService(app);
        FolderServer server = folderServer();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("music_folder_url", server.url()).commit();
        if (musicFolder != null) {
            server.recommend(musicFolder.getAbsolutePath(), "Featured");
        }
        return mediaStore;
    }

    /** The stand-in folder server, started once on a loopback port with the icons of stubs/folder-icons. */
    public static FolderServer folderServer() throws IOException {
        if (folderServer == null) {
            folderServer = new FolderServer(new File("stubs/folder-icons"));
        }
        return folderServer;
    }

    /** Creates the real playback service and has bindService deliver its binder, as Android would. */
    public static MediaPlaybackService bindPlaybackService(Application app) {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Android tells a connection of a lost service only when the service dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        return service;
    }

    /** Gives MediaPlayer the duration of every file the MediaStore holds, by path and by content URI. */
    public static void addMediaInfo(Application app) {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(media, new String[]{"_id", "_data", "duration"}, null, null, null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(1)), info);
                Uri uri = Uri.withAppendedPath(media, c.getString(0));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
            }
        }
    }
}
