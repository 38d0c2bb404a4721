/*
 * Exercises the viewsdk dialogs under Robolectric. Each test shows dialogs on an activity built
 * fresh in setUp and presses buttons or list rows through their views. It then checks which
 * callback ran, what the callback received and whether the dialog closed. Choice callbacks append
 * to one shared list, so later assertions index into it in the order the choices were made.
 */
package com.jalmezo.viewsdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.model.DialogItem;
import com.jalmezo.viewsdk.dialog.view.LimitedWHLinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * JUnit creates a new test instance per test method, so this list starts empty in each test.
     */
    private final List<Object> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only BUTTON_POSITIVE resolves to btn2. Every other index, BUTTON_NEGATIVE included, resolves
     * to btn1.
     */
    private Button button(BaseDialog dialog, int index) {
        return (Button) dialog.findViewById(index == DialogInterface.BUTTON_POSITIVE
                ? R.id.talpaossdk_dialog_btn2 : R.id.talpaossdk_dialog_btn1);
    }

    @Test
    public void aConfirmRunsTheActionOnTheRightButtonAndDismisses() {
        final int[] confirmed = new int[1];
        // The title is null, and the assertions expect the title view to be hidden. The counter is
        // a one-element array because a lambda may capture only effectively final locals.
        DialogButtons dialog = DialogButtons.showWithSubtitle(activity, null, "Delete?", "3 songs", "Cancel", "OK", null,
                () -> confirmed[0]++);
        // The assertions below expect that after this call the two buttons show different text
        // colors.
        dialog.setButtonMode(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("3 songs", ((TextView) dialog.findViewById(R.id.talpaossdk_dialog_subtitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.talpaossdk_dialog_title).getVisibility());
        assertNotEquals(button(dialog, DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor(),
                button(dialog, DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());

        // Pressing the positive button must run the action once and also dismiss the dialog.
        button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());

        // The left button with no listener only dismisses.
        DialogButtons other = DialogButtons.show(activity, "Title", "Delete?", "Cancel", "OK", null, () -> confirmed[0]++);
        button(other, DialogInterface.BUTTON_NEGATIVE).performClick();
        // The count stays at 1 because the action is attached to the positive button, not the
        // negative one.
        assertEquals(1, confirmed[0]);
        assertFalse(other.isShowing());
    }

    @Test
    public void theInputDialogKeepsItsTextAndCanDisableOk() {
        final String[] saved = new String[1];
        // The holder lets the callback reach the dialog it was passed to, since the variable is
        // assigned only after show returns.
        final InputDialogs[] holder = new InputDialogs[1];
        // The third argument becomes the edit text's hint, as the next assertion checks.
        holder[0] = InputDialogs.show(activity, null, "Name", "New playlist", "Cancel", "OK", null,
                () -> saved[0] = holder[0].getEditText().getText().toString());
        assertEquals("Name", holder[0].getEditText().getHint().toString());
        holder[0].setPositiveEnabled(false);
        // Disabling the positive button makes it report not enabled. It is enabled again before
        // the text is set and the button pressed.
        assertFalse(button(holder[0], DialogInterface.BUTTON_POSITIVE).isEnabled());
        holder[0].setPositiveEnabled(true);
        holder[0].getEditText().setText("Road");
        button(holder[0], DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Road", saved[0]);
        // create builds the dialog without showing it, unlike show.
        assertFalse(InputDialogs.create(activity, "x", null, null, null, "OK", null, null).isShowing());
    }

    @Test
    public void theCheckBoxDialogReportsTheBoxState() {
        final boolean[] deleteSource = new boolean[1];
        final CheckBoxDialog[] holder = new CheckBoxDialog[1];
        // This dialog comes from create, so it has to be shown explicitly before its views are
        // used.
        holder[0] = CheckBoxDialog.create(activity, "Remove from playlist", null, false, "Also delete the file", null,
                "Cancel", "OK", null, () -> deleteSource[0] = holder[0].getCheckBox().isChecked());
        holder[0].show();
        assertFalse(holder[0].getCheckBox().isChecked());
        // The click flips the box from unchecked to checked before OK is pressed, so the callback
        // reads true.
        holder[0].getCheckBox().performClick();
        button(holder[0], DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(deleteSource[0]);
    }

    @Test
    public void choiceListsReportTheChosenRowAndClose() {
        // The fourth argument, 0, is the initially checked row.
        SingleChoiceDialogs dialog = SingleChoiceDialogs.show(activity, new CharSequence[]{"Off", "15 min", "30 min"},
                "Sleep timer", 0, (position, item) -> chosen.add(position + ":" + item));
        ListView list = dialog.listView;
        // populateItems makes the ListView build its rows so that checks and clicks can act on
        // them.
        shadowOf(list).populateItems();
        assertTrue(list.isItemChecked(0));
        shadowOf(list).performItemClick(2);
        // The callback receives the position and the row's label, here "2:30 min".
        assertEquals(Arrays.asList("2:30 min"), chosen);
        // The dialog is still showing right after the click. It closes only once the main looper
        // has advanced 400 ms, so the dismissal is posted with a delay of no more than that.
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(dialog.isShowing());

        DialogItem playlist = new DialogItem(android.R.drawable.star_on, "Road", null, false);
        ChooserDialogs chooser = ChooserDialogs.show(activity,
                Arrays.asList(new DialogItem(android.R.drawable.ic_input_add, "New playlist", null, false), playlist),
                -1, "Add to playlist", (position, item) -> chosen.add(item));
        shadowOf(chooser.listView).populateItems();
        // populateItems lays rows out from position 0, so child 1 is the second item, "Road".
        View row = chooser.listView.getChildAt(1);
        assertEquals("Road", ((TextView) row.findViewById(R.id.talpaossdk_item_tv)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.talpaossdk_item_iv)).getDrawable() != null);
        shadowOf(chooser.listView).performItemClick(1);
        // Index 1 because index 0 still holds "2:30 min" from the first half. assertSame shows the
        // callback gets the very DialogItem object that was passed in.
        assertSame(playlist, chosen.get(1));
    }

    @Test
    public void theDialogPanelIsCappedAtItsMaximumHeight() {
        LimitedWHLinearLayout panel = new LimitedWHLinearLayout(activity, null);
        View tall = new View(activity);
        tall.setMinimumHeight(5000);
        panel.addView(tall);
        panel.setMaxHeight(300);
        // Width is exact, but an UNSPECIFIED height would let the 5000-pixel child set the height.
        // The cap of 300 must win.
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, panel.getMeasuredHeight());
    }
}
