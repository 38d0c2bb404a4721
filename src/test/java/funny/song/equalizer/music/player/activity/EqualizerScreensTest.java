/*
 * Tests the equalizer screens and EqualizerManager against a playback session started in setUp.
 * The service is bound, song 1 is played, and the manager's equalizer and effects are read by
 * reflection to check what the screens applied. Tests cover the now-playing label, the preset
 * picker, custom presets saved from the band editor, the editor's survival across recreation and
 * its undo on leaving, and effects kept across a restart. A newly constructed EqualizerManager is
 * used to read back what was persisted.
 */
package funny.song.equalizer.music.player.activity;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.jalmezo.viewsdk.dialog.InputDialogs;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.equalizer.EqualizerManager;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.utils.ListenerProxyUtils;
import funny.song.equalizer.music.player.utils.MusicUtils;
import funny.song.equalizer.music.player.view.EqSeekBar;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static funny.song.equalizer.music.player.Screens.launch;
import static funny.song.equalizer.music.player.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The manager is made once per process; this test's process starts here.
        ReflectionHelpers.setStaticField(EqualizerManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        Host.install(app, new File("stubs/music"));
        // The service is bound through a throwaway activity with a null callback. settle lets the
        // connection complete before playAll uses it.
        MusicUtils.bindToService(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        settle();
        // Song 1 is playing before each test starts.
        MusicUtils.playAll(app, new long[]{1}, 0, false, -5);
    }

    private Equalizer sessionEqualizer() {
        // Reads the singleton's private equalizer field. The generic getField infers the Equalizer
        // return type.
        return ReflectionHelpers.getField(EqualizerManager.getInstance(), "equalizer");
    }

    /** Runs the action on the grid item with the preset id, on whichever page it is. */
    private void onPreset(EqualizerActivityFunPlayer screen, long presetId, boolean longPress) {
        // Only pages the pager currently holds as children are searched.
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        for (int page = 0; page < pager.getChildCount(); page++) {
            GridView grid = (GridView) pager.getChildAt(page).findViewById(R.id.gridview);
            shadowOf(grid).populateItems();
            for (int i = 0; i < grid.getCount(); i++) {
                // Presets are matched by item id rather than position, so the helper does not
                // depend on which page or slot a preset lands in.
                if (grid.getItemIdAtPosition(i) == presetId) {
                    if (longPress) {
                        // The long press calls the grid's long-click listener directly with the
                        // same arguments a click would pass.
                        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, presetId);
                    } else {
                        grid.performItemClick(grid.getChildAt(i), i, presetId);
                    }
                    return;
                }
            }
        }
        // Reached when no searched page holds the preset id.
        throw new AssertionError("no preset " + presetId);
    }

    @Test
    public void theNowPlayingLabelOpensThePickerThatNamesThePreset() throws Exception {
        MediaPlaybackActivityFunPlayer nowPlaying = launch(MediaPlaybackActivityFunPlayer.class,
                new Intent(app, MediaPlaybackActivityFunPlayer.class));
        // The label starts the picker activity. Its intent is captured here and launched by hand
        // below.
        nowPlaying.findViewById(R.id.eq_current_text_parent).performClick();
        Intent open = shadowOf(nowPlaying).getNextStartedActivity();
        assertEquals(EqualizerDialogActivityFunPlayer.class.getName(), open.getComponent().getClassName());

        EqualizerDialogActivityFunPlayer picker = launch(EqualizerDialogActivityFunPlayer.class, open);
        GridView grid = (GridView) picker.findViewById(R.id.select_eq_dialog);
        shadowOf(grid).populateItems();
        // Picking item 2 must show "Bass boost" on the still-open now-playing screen once settle
        // has run.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        settle();
        assertEquals("Bass boost", ((android.widget.TextView) nowPlaying.findViewById(R.id.eq_current_text)).getText().toString());
    }

    @Test
    public void thePickerSelectsAPresetAndAppliesItsBands() throws Exception {
        final String[] label = new String[1];
        ListenerProxyUtils.Listener listener = s -> label[0] = s;
        // The value register returns travels in the name extra. The picker must call the listener
        // with the chosen preset's name.
        Intent open = new Intent(app, EqualizerDialogActivityFunPlayer.class).putExtra("name", ListenerProxyUtils.register(listener));
        EqualizerDialogActivityFunPlayer picker = launch(EqualizerDialogActivityFunPlayer.class, open);
        GridView grid = (GridView) picker.findViewById(R.id.select_eq_dialog);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

        assertEquals("Rock", label[0]);
        // The chosen preset's id, 1, is stored in the app preferences under
        // select_equalizer_tag_id.
        assertEquals(1, AppContext.getInstance().getPreferences().getInt("select_equalizer_tag_id", -1));
        // Rock's five band levels in millibels, which the session equalizer must hold after the
        // pick.
        short[] rock = {500, 300, -100, 300, 500};
        for (short band = 0; band < 5; band++) {
            assertEquals(rock[band], sessionEqualizer().getBandLevel(band));
        }
    }

    @Test
    public void aCancelledEntryStillLetsATouchOutsideClose() throws Exception {
        EqualizerDialogActivityFunPlayer picker = launch(EqualizerDialogActivityFunPlayer.class,
                new Intent(app, EqualizerDialogActivityFunPlayer.class));
        // The enter transition is cancelled part way through. The looper then runs a full second
        // so anything posted has finished before the touch.
        ReflectionHelpers.callInstanceMethod(picker.getWindow().getSharedElementEnterTransition(), "cancel");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        picker.getWindow().getDecorView().dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theBandEditorStaysOnARecreatedScreen() throws Exception {
        org.robolectric.android.controller.ActivityController<EqualizerActivityFunPlayer> controller =
                Robolectric.buildActivity(EqualizerActivityFunPlayer.class, new Intent(app, EqualizerActivityFunPlayer.class)).setup();
        controller.get().findViewById(R.id.add_eq).performClick();
        settle();
        controller.recreate();
        settle();
        // The band editor opened before recreation must still be present and visible by its tag
        // afterwards.
        assertTrue(controller.get().getFragmentManager().findFragmentByTag("CustomEqualizerFragment").isVisible());
    }

    @Test
    public void aCustomPresetIsSavedUnderAFreeNameKeptAndDeleted() throws Exception {
        EqualizerActivityFunPlayer screen = launch(EqualizerActivityFunPlayer.class, new Intent(app, EqualizerActivityFunPlayer.class));
        saveCustom(screen, "Mine");
        settle();
        // A newly built manager lists "Mine", so the save is persisted. Band 0 holds the 1200 mB
        // set in saveCustom.
        assertTrue(names(new EqualizerManager()).contains("Mine"));
        assertEquals(1200, sessionEqualizer().getBandLevel((short) 0));
        // The ids used below assume that "Mine" and "Two" got 22 and 23, in save order.
        saveCustom(screen, "Two");
        settle();
        saveCustom(screen, "Three");
        settle();

        // A used name keeps OK disabled.
        screen.findViewById(R.id.add_eq).performClick();
        settle();
        moveFirstBand(screen, 800);
        screen.findViewById(R.id.add_ok).performClick();
        InputDialogs dialog = (InputDialogs) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText("Mine");
        // "Mine" is already taken, so OK stays disabled. A free name re-enables it.
        assertFalse(dialog.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).isEnabled());
        dialog.getEditText().setText("Other");
        assertTrue(dialog.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).isEnabled());
        dialog.dismiss();
        // Back leaves the editor without saving the 800 mB change.
        screen.onBackPressed();
        settle();

        // Preset 1 is selected, then a long press on 22 ("Mine") puts the grids into edit mode.
        onPreset(screen, 1, false);
        onPreset(screen, 22, true);
        settle();
        View delete = null;
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        // Edit mode is expected to show a visible select_del mark. The search takes the last
        // visible mark on the first page that has one.
        for (int page = 0; page < pager.getChildCount() && delete == null; page++) {
            GridView grid = (GridView) pager.getChildAt(page).findViewById(R.id.gridview);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View mark = grid.getChildAt(i).findViewById(R.id.select_del);
                if (mark.getVisibility() == View.VISIBLE) {
                    delete = mark;
                }
            }
        }
        delete.performClick();
        // A new manager no longer lists "Mine", so the deletion is persisted immediately.
        assertFalse(names(new EqualizerManager()).contains("Mine"));

        // Out of edit mode, a later one chosen is still the one selected after a restart.
        screen.onBackPressed();
        onPreset(screen, 23, false);
        // Selecting 23 outside edit mode must persist, so a new manager reports "Two" as selected.
        assertEquals("Two", new EqualizerManager().getSelectedPreset().name);
    }

    @Test
    public void leavingTheBandEditorWithoutSavingPutsThePresetsBandsBack() throws Exception {
        EqualizerActivityFunPlayer screen = launch(EqualizerActivityFunPlayer.class, new Intent(app, EqualizerActivityFunPlayer.class));
        onPreset(screen, 1, false);
        screen.findViewById(R.id.add_eq).performClick();
        settle();
        moveFirstBand(screen, 800);
        // The session equalizer follows the bar live while the editor is open.
        assertEquals(800, sessionEqualizer().getBandLevel((short) 0));
        screen.findViewById(R.id.action_back).performClick();
        settle();
        // Leaving through action_back restores Rock's first band, 500 mB, selected before the
        // editor opened.
        assertEquals(500, sessionEqualizer().getBandLevel((short) 0));
    }

    private void moveFirstBand(EqualizerActivityFunPlayer screen, int millibels) {
        EqSeekBar bar = (EqSeekBar) screen.findViewById(R.id.eq_seekbar);
        // The bar's progress counts from the bottom of the device's -1500..1500 mB range.
        bar.onProgressChanged(bar, millibels + 1500, true);
    }

    private void saveCustom(EqualizerActivityFunPlayer screen, String name) {
        screen.findViewById(R.id.add_eq).performClick();
        settle();
        moveFirstBand(screen, 1200);
        // add_ok opens the name dialog, and btn2 confirms the save under the typed name.
        screen.findViewById(R.id.add_ok).performClick();
        InputDialogs dialog = (InputDialogs) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(name);
        dialog.findViewById(com.jalmezo.viewsdk.R.id.talpaossdk_dialog_btn2).performClick();
    }

    private java.util.List<String> names(EqualizerManager manager) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names come back in the order getPresets returns them.
        for (EqualizerPreset preset : manager.getPresets()) {
            names.add(preset.name);
        }
        return names;
    }

    @Test
    public void bassSurroundAndReverbAreKeptAcrossARestart() throws Exception {
        EqualizerActivityFunPlayer screen = launch(EqualizerActivityFunPlayer.class, new Intent(app, EqualizerActivityFunPlayer.class));
        // action_more shows the bass, surround and reverb controls.
        screen.findViewById(R.id.action_more).performClick();
        settle();
        SeekBar bass = (SeekBar) screen.findViewById(R.id.bass_seekbar);
        // The listeners are called directly with fromUser true, as a drag would call them.
        shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 800, true);
        SeekBar surround = (SeekBar) screen.findViewById(R.id.surround_seekbar);
        shadowOf(surround).getOnSeekBarChangeListener().onProgressChanged(surround, 300, true);
        ((android.widget.RadioGroup) screen.findViewById(R.id.reverb_group)).check(3);
        EqualizerManager running = EqualizerManager.getInstance();
        // The running manager's effects already carry the new strengths.
        assertEquals(800, ((BassBoost) ReflectionHelpers.getField(running, "bassBoost")).getRoundedStrength());
        assertEquals(300, ((Virtualizer) ReflectionHelpers.getField(running, "virtualizer")).getRoundedStrength());

        EqualizerManager restarted = new EqualizerManager();
        // Attaching the new manager to a fresh MediaPlayer applies the stored surround strength to
        // its own virtualizer.
        restarted.attachToPlayer(new MediaPlayer());
        assertEquals(300, ((Virtualizer) ReflectionHelpers.getField(restarted, "virtualizer")).getRoundedStrength());
        // The persisted effect settings hold all three values set above.
        assertEquals(800, restarted.getEffectSettings().bassStrength);
        assertEquals(300, restarted.getEffectSettings().surroundStrength);
        assertEquals(2, restarted.getEffectSettings().reverbPreset);
    }
}
