/*
 * Checks that the Robolectric application is FunPlayerApplication and that starting it fills
 * AppContext. The test looks at the context, default shared preferences and an executor whose
 * threads carry a fixed name. It also checks a lifecycle handler that follows whether an activity
 * is in the foreground.
 */
package funny.song.equalizer.music.player;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunPlayerApplicationTest {

    @Test
    public void onCreatePublishesTheAppContext() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FunPlayerApplication);
        AppContext appContext = AppContext.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), appContext.getContext());
        assertSame(FunPlayerApplication.appContext, RuntimeEnvironment.getApplication());

        // commit writes synchronously, so the read through PreferenceManager sees 7 at once. This
        // shows getPreferences returns the default shared preferences.
        appContext.getPreferences().edit().putInt("probe", 7).commit();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("probe", 0));

        // get blocks until the task has run on the executor and returns that worker thread's name.
        Future<String> done = appContext.getExecutor().submit(() -> Thread.currentThread().getName());
        assertEquals("Music_ThreadPoolExecutor", done.get());

        // The lifecycle handler is registered: it sees an activity come to the foreground and leave.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(appContext.getLifecycleHandler().isInForeground());
        // Pausing the only activity is enough for the handler to report the app as no longer in
        // the foreground.
        controller.pause();
        assertFalse(appContext.getLifecycleHandler().isInForeground());
    }
}
