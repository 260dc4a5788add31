/*
 * Runs a project's control panel in design mode through the portrait activity. Each test saves a
 * Project under one fixed file name, opens the activity with that name and a design flag, then
 * calls the design tool bar's listener with button and tool indices. The dialogs these calls open
 * are answered by clicking list items or by filling and confirming settings views, and drags go
 * through the side tool bar. Results are checked on the selected element, on the activity's
 * project, and on the project file and PNG snapshot found after quitting.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import xnj.lazydog.btcontroller.AppRunner;
import xnj.lazydog.btcontroller.ControlViews.ControlViews.ControlElement;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;
import xnj.lazydog.btcontroller.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Design mode of a project's control panel, opened as the project's design button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlDesignTest {
    /**
     * The one file name every test writes and reads, so reopening a project in the same test
     * overwrites the earlier file.
     */
    static final String FILE = "Car_V_20260101-120000.pro";

    /**
     * The project is saved before the activity starts so it can be found by the "fileName" extra;
     * "to_design" true asks for design mode, and setup() carries the activity through create,
     * start and resume.
     */
    ControlActivity open(Project project) {
        ObjectFile.saveObject(RuntimeEnvironment.getApplication(), FILE, project);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortraitControlActivity.class);
        intent.putExtra("fileName", FILE);
        intent.putExtra("to_design", true);
        return Robolectric.buildActivity(PortraitControlActivity.class, intent).setup().get();
    }

    /**
     * Gives one tx short (speed), one rx short (temp) and one rx float (volt), so link lists have
     * entries in both directions and in two data types.
     */
    static Project withData() {
        Project project = new Project();
        project.txData[ViewOptions.DATA_SHORT].add("speed");
        project.rxData[ViewOptions.DATA_SHORT].add("temp");
        project.rxData[ViewOptions.DATA_FLOAT].add("volt");
        return project;
    }

    /**
     * Tool bar button 0 opens the list of control types, and clicking item `type` adds that
     * control; callers then read the view's selectedToy, so a new control is expected to come out
     * selected.
     */
    void add(ControlActivity activity, int type) {
        activity.designToolBarListener.onButtonEvent(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
        AppRunner.idle();
    }

    /** Picks item n of the latest list dialog. */
    void pick(int n) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
        // Runs the main-looper work posted by the click before the next dialog or assertion is
        // read.
        AppRunner.idle();
    }

    /**
     * Sends a down, two moves (half the offset, then all of it) and an up at the given pixel
     * point, so the element sees a drag of dx, dy pixels.
     */
    void drag(ControlActivity activity, float x, float y, float dx, float dy) {
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_DOWN, x, y);
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void designLinksAndSavesControls() {
        ControlActivity activity = open(withData());
        ControlView view = activity.controlView;
        add(activity, ViewOptions.UI_TYPE_BUTTON);
        ControlElement button = view.selectedToy;
        // The new button's pixel position is the start point for all three drags; the resize and
        // rotate drags start 2 px inside it.
        float x = button.x_pix, y = button.y_pix;
        int x0 = button.options.x;
        drag(activity, x, y, ControlView.mm2Pix(10), 0);
        // A drag of mm2Pix(10) pixels adds exactly 10 to options.x, so option coordinates count in
        // millimetres.
        assertEquals(x0 + 10, button.options.x);
        // Tool 1 makes the next drag resize: a 20 mm drag to the left must change the width away
        // from the button default.
        activity.designToolBarListener.onToolEvent(1);
        drag(activity, x + 2, y + 2, ControlView.mm2Pix(-20), 0);
        assertNotEquals(ViewOptions.DEFAULT_WIDTH[0], button.options.w);
        // Tool 2 makes the drag rotate, and a 20 mm vertical drag must leave a nonzero angle.
        activity.designToolBarListener.onToolEvent(2);
        drag(activity, x + 2, y + 2, 0, ControlView.mm2Pix(20));
        assertNotEquals(0, button.options.deg);

        // Button 2 opens the link list for the selected control; item 0 is "none", so item 1 is
        // the first tx entry, speed, which the reopened project later shows as this button's value
        // name.
        activity.designToolBarListener.onButtonEvent(2);
        pick(1);
        // With settingsAfterLink left on, linking opens this settings dialog; on_edit holds the on
        // value, and clicking R.id.button applies it to the options.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.on_edit)).setText("100");
        settings.findViewById(R.id.button).performClick();
        assertEquals(100, button.options.on_value, 0);

        // The text control also takes item 1, which for it is an rx entry: the saved second
        // element links in the rx direction.
        add(activity, ViewOptions.UI_TYPE_TEXT);
        activity.designToolBarListener.onButtonEvent(2);
        pick(1);
        add(activity, ViewOptions.UI_TYPE_SWITCH);
        // Button 1 deletes the selected control, the switch just added, so the button and the text
        // remain.
        activity.designToolBarListener.onButtonEvent(1);
        assertEquals(2, view.toys.size());

        // The view is shown so it has a size; the quit must finish the activity and leave both the
        // project file and a PNG named after it in ObjectFile.extSnapDir.
        AppRunner.show(view);
        activity.designToolBarListener.onQuitEvent();
        assertTrue(activity.isFinishing());
        Project saved = (Project) ObjectFile.loadObject(activity, FILE);
        assertEquals(2, saved.elements.size());
        ViewOptions first = saved.elements.get(0);
        assertEquals(x0 + 10, first.x);
        assertEquals(100, first.on_value, 0);
        assertEquals(ViewOptions.DATA_SHORT, first.links[0].type);
        assertEquals(ViewOptions.DATA_RX, saved.elements.get(1).links[0].dir);
        android.graphics.Bitmap snap = android.graphics.BitmapFactory.decodeFile(new File(ObjectFile.extSnapDir, FILE + ".png").getPath());
        // The snapshot pixel 1.5 mm from the left edge, at the view's vertical middle, is expected
        // to be 0, fully transparent.
        assertEquals(0, snap.getPixel((int) ControlView.mm2Pix(1.5f), (int) view.rectF.centerY()));

        // Opening the saved project again restores the link name and the rotation from the file.
        ControlActivity again = open(saved);
        assertEquals("speed", again.controlView.toys.get(0).valuesName[0]);
        assertEquals(first.deg, again.controlView.toys.get(0).options.deg);
    }

    @Test
    public void linkRulesSlotsNoneAndGrowingValues() {
        // slotCount gives how many values a control type can link: six for a plot, two for each
        // two-axis type, one for a value bar.
        assertEquals(6, ControlActivity.slotCount(ViewOptions.UI_TYPE_PLOT));
        assertEquals(2, ControlActivity.slotCount(ViewOptions.UI_TYPE_2AXIS_STICK));
        assertEquals(2, ControlActivity.slotCount(ViewOptions.UI_TYPE_2AXIS_PLOT));
        assertEquals(1, ControlActivity.slotCount(ViewOptions.UI_TYPE_VALUE_BAR));

        Project project = withData();
        ControlActivity activity = open(project);
        add(activity, ViewOptions.UI_TYPE_PLOT);
        ControlElement plot = activity.controlView.selectedToy;
        // Turned off so linking opens no settings dialog and each pick() below lands on a list.
        plot.settingsAfterLink = false;
        activity.designToolBarListener.onButtonEvent(2);
        // Slot 4 is chosen first; in the rx list, item 0 is none, item 1 temp and item 2 volt.
        pick(4);
        pick(2);
        assertEquals("volt", plot.valuesName[4]);
        // Linking creates the Value on demand: the project now holds one rx float value, and slot
        // 4 of the plot points at that same object.
        assertEquals(1, activity.project.values[ViewOptions.DATA_RX][ViewOptions.DATA_FLOAT].size());
        assertSame(activity.project.values[1][4].get(0), plot.linkedValues[4]);
        activity.designToolBarListener.onButtonEvent(2);
        // Picking item 0 for the same slot unlinks it, clearing both the live value and the stored
        // link.
        pick(4);
        pick(0);
        assertNull(plot.linkedValues[4]);
        assertNull(plot.options.links[4]);

        // With the tx short list emptied, the new switch has nothing to link to, so button 2 shows
        // a toast instead of a list.
        add(activity, ViewOptions.UI_TYPE_SWITCH);
        activity.project.txData[ViewOptions.DATA_SHORT].clear();
        activity.designToolBarListener.onButtonEvent(2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("数据包"));

        // withData adds no Value objects, so opening a project that already stores a link must
        // create the value the bar points at and restore its name.
        Project stored = withData();
        stored.elements.add(new ViewOptions(ViewOptions.UI_TYPE_VALUE_BAR));
        stored.elements.get(0).setLink(0, ViewOptions.DATA_RX, ViewOptions.DATA_FLOAT, 0);
        ControlActivity loaded = open(stored);
        ControlElement bar = loaded.controlView.toys.get(0);
        assertSame(loaded.project.values[1][4].get(0), bar.linkedValues[0]);
        assertEquals("volt", bar.valuesName[0]);
    }

    @Test
    public void switchTogglesWhenItsOnValueIsBelowItsOffValue() {
        ControlActivity activity = open(withData());
        add(activity, ViewOptions.UI_TYPE_SWITCH);
        ControlElement toggle = activity.controlView.selectedToy;
        activity.designToolBarListener.onButtonEvent(2);
        pick(1);
        // On is set to 0 and off to 1; the first click gives 1 and the second gives 0, so the
        // switch still toggles when on is below off.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.on_edit)).setText("0");
        ((EditText) settings.findViewById(R.id.off_edit)).setText("1");
        settings.findViewById(R.id.button).performClick();
        toggle.clicked(activity);
        assertEquals(1, toggle.linkedValues[0].getShort());
        toggle.clicked(activity);
        assertEquals(0, toggle.linkedValues[0].getShort());
    }

    @Test
    public void plotPeriodFromItsSettingsMovesTheTimeAxisAndZeroStillDraws() throws Exception {
        ControlActivity activity = open(withData());
        add(activity, ViewOptions.UI_TYPE_PLOT);
        final ControlElement plot = activity.controlView.selectedToy;
        // secPerData is private and is read by reflection: a period of 20 from the settings
        // becomes 20 / 1000 = 0.02, and 0 becomes 0.
        java.lang.reflect.Field secPerData = plot.getClass().getDeclaredField("secPerData");
        secPerData.setAccessible(true);
        for (String period : new String[]{"20", "0"}) {
            // Button 3 opens the settings dialog of the selected plot directly.
            activity.designToolBarListener.onButtonEvent(3);
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.on_edit)).setText(period);
            settings.findViewById(R.id.button).performClick();
            assertEquals(Integer.parseInt(period) / 1000f, secPerData.getFloat(plot), 1e-6);
        }
        plot.update();
        final android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888));
        // Drawing runs on a daemon thread joined for at most 5 s, so a draw that never returns
        // with a zero period fails the test instead of hanging it.
        Thread draw = new Thread(() -> plot.draw(canvas));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void deleteAndSettingsNeedASelection() {
        ControlActivity activity = open(withData());
        add(activity, ViewOptions.UI_TYPE_BUTTON);
        // Deleting leaves nothing selected, and button 3 then answers with a toast instead of a
        // settings dialog.
        activity.designToolBarListener.onButtonEvent(1);
        assertNull(activity.controlView.selectedToy);
        activity.designToolBarListener.onButtonEvent(3);
        assertEquals("请先选择一个控件", ShadowToast.getTextOfLatestToast());
        add(activity, ViewOptions.UI_TYPE_BUTTON);
        add(activity, ViewOptions.UI_TYPE_TEXT);
        // A down and up at x 1, one pixel above the view's bottom edge, is expected to clear the
        // selection.
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_DOWN, 1, activity.controlView.h - 1);
        AppRunner.touch(activity.sideToolBar, MotionEvent.ACTION_UP, 1, activity.controlView.h - 1);
        assertNull(activity.controlView.selectedToy);
    }
}
