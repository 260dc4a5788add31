/*
 * Drives the data pack editor under Robolectric the way a user would. It opens DataPackActivity on
 * the project file p_V_1.pro, taps icons drawn in a DataPackView's bar by their touch coordinates,
 * and answers the name dialog that each tap raises. The first test adds, renames and deletes
 * items, checks the byte-count labels and enters out-of-range transmission settings, then reads
 * the saved Project back and reopens the editor. The second test follows the help button to
 * DataPackHelpActivity and back.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import xnj.lazydog.btcontroller.AppRunner;
import xnj.lazydog.btcontroller.ControlViews.DataPackActivity;
import xnj.lazydog.btcontroller.ControlViews.DataPackHelpActivity;
import xnj.lazydog.btcontroller.ControlViews.Project;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;
import xnj.lazydog.btcontroller.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data pack editor as a project's data pack button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPackEditorTest {
    /**
     * Kept so a test can finish the lifecycle itself; open() overwrites it on each call, so after
     * a reopen it holds the new activity.
     */
    ActivityController<DataPackActivity> editor;

    /**
     * The fileName extra names the project file the editor works on; the first test later loads
     * that same name to check what was saved.
     */
    DataPackActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataPackActivity.class);
        intent.putExtra("fileName", "p_V_1.pro");
        editor = Robolectric.buildActivity(DataPackActivity.class, intent).setup();
        return editor.get();
    }

    /** Taps the bar icon in slot 3 (add), 2 (edit) or 1 (delete), counted from the right. */
    void tapIcon(DataPackView view, int slot) {
        AppRunner.show(view);
        // Finds the centre of the icon in a slot. Icons are bmp_size * bmp_unit_ratio wide and
        // laid out from the right edge, so with a 40-pixel icon slot 3 lands at w - 100 and slot 1
        // at w - 20. The vertical position is half the bar height.
        float x = view.w - view.bmp_size * view.bmp_unit_ratio * (slot - 0.5f);
        AppRunner.touch(view, MotionEvent.ACTION_DOWN, x, view.bar_height / 2);
        AppRunner.touch(view, MotionEvent.ACTION_UP, x, view.bar_height / 2);
    }

    /**
     * Fills the latest dialog's name field and confirms it, then idles so the view has updated
     * before the next tap.
     */
    void answer(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_value_name)).setText(name);
        dialog.findViewById(R.id.new_value_confirm).performClick();
        AppRunner.idle();
    }

    @Test
    public void dataItemsAndTransmissionSettingsAreEditedAndSaved() {
        DataPackActivity activity = open();
        DataPackView txShort = activity.findViewById(R.id.tx_data_pack_view_short);
        DataPackView rxFloat = activity.findViewById(R.id.rx_data_pack_view_float);
        tapIcon(txShort, 3);
        answer("speed");
        tapIcon(txShort, 3);
        answer("angle");
        ((android.view.ViewGroup) activity.findViewById(R.id.data_pack_parent)).getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapIcon(rxFloat, 3);
        answer("volt");
        // Two shorts give a send total of 7 bytes; after one is deleted below, it reads 5, so each
        // short adds 2.
        assertEquals("发送数据包 -- 共 7 字节", ((TextView) activity.findViewById(R.id.tx_data_pack_length)).getText().toString());
        assertEquals("short\n4字节", ((TextView) activity.findViewById(R.id.tx_data_pack_nn_short)).getText().toString());
        assertEquals("接收数据包 -- 共 7 字节", ((TextView) activity.findViewById(R.id.rx_data_pack_length)).getText().toString());

        tapIcon(txShort, 2);
        answer("turn");
        // Set directly so the delete removes index 0. The kept item is then turn, which shows the
        // rename changed the second item, angle.
        txShort.selectedIndex = 0;
        tapIcon(txShort, 1);
        assertEquals("发送数据包 -- 共 5 字节", ((TextView) activity.findViewById(R.id.tx_data_pack_length)).getText().toString());

        // The on-touch period and the repeat count are capped as they are typed: 20000 reads back
        // as 10000 and 30 as 20. The send-always period, last set to an oversized value, is
        // expected to be saved as Project.DEFAULT_TRANS_MS.
        activity.findViewById(R.id.trans_mode_on_touch).performClick();
        ((EditText) activity.findViewById(R.id.trans_on_touch_period)).setText("20000");
        ((EditText) activity.findViewById(R.id.trans_always_period)).setText("5");
        ((EditText) activity.findViewById(R.id.trans_repeat_times)).setText("30");
        assertEquals("10000", ((EditText) activity.findViewById(R.id.trans_on_touch_period)).getText().toString());
        assertEquals("20", ((EditText) activity.findViewById(R.id.trans_repeat_times)).getText().toString());
        ((EditText) activity.findViewById(R.id.trans_always_period)).setText("99999999999");
        ((EditText) activity.findViewById(R.id.trans_on_touch_period)).setText("99999999999");
        activity.findViewById(R.id.data_pack_back_button).performClick();
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so that the file is read only after the activity is fully
        // gone.
        editor.pause().stop().destroy();

        Project saved = (Project) ObjectFile.loadObject(activity, "p_V_1.pro");
        assertEquals(Project.TRANS_MODE_SEND_ON_CONTROL, saved.transMode);
        assertEquals(10000, saved.controlPeriodMs);
        assertEquals(Project.DEFAULT_TRANS_MS, saved.transPeriodMs);
        assertEquals(20, saved.repeatTimes);
        // A second editor on the same file shows only the renamed item.
        DataPackActivity again = open();
        DataPackView reopened = again.findViewById(R.id.tx_data_pack_view_short);
        assertEquals("[turn]", reopened.valueList.toString());
    }

    @Test
    public void helpPageOpensAndCloses() {
        DataPackActivity activity = open();
        activity.findViewById(R.id.data_pack_help).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The help button only starts an intent; the help activity is then built from that intent
        // by hand.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataPackHelpActivity.class.getName(), next.getComponent().getClassName());
        DataPackHelpActivity help = Robolectric.buildActivity(DataPackHelpActivity.class, next).setup().get();
        View back = help.findViewById(R.id.data_pack_help_back_button);
        back.performClick();
        assertTrue(help.isFinishing());
    }
}
