/*
 * Runs a saved landscape project against a connected classic device and checks the frames its
 * controls send, the values that received frames set, and the return of the Bluetooth listener on
 * quit. run() starts the app, connects, and builds a project with one tx bool, one tx short, one
 * rx short and one rx float, each with a Value and a control linked to it; it then saves the
 * project and opens it in run mode. txFrame builds the bytes the tests expect for given tx values.
 * Later reads of app.sent() are compared against only the frames each test triggers.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import xnj.lazydog.btcontroller.AppRunner;
import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static xnj.lazydog.btcontroller.AppRunner.await;

/**
 * Run mode: a project's controls exchange data packs with a connected classic device.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlRunTest {
    static final String FILE = "Car_H_20260101-120000.pro";
    /**
     * One AppRunner per test; tearDown stops it after every test, including failed ones.
     */
    AppRunner app = new AppRunner();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Each control sits at 20, 20 with size 10 and on value 1, linked in slot 0 to the first entry
     * of the given direction and type.
     */
    static ViewOptions toy(int uiType, int dir, int type) {
        ViewOptions options = new ViewOptions(uiType);
        options.x = 20; options.y = 20; options.w = 10; options.h = 10;
        options.on_value = 1;
        options.setLink(0, dir, type, 0);
        return options;
    }

    /**
     * transMode is the one input that differs between tests; the rest of the project is the same
     * for each.
     */
    ControlActivity run(int transMode) throws Exception {
        app.start();
        app.connectClassic("HC-05");
        Project project = new Project();
        project.txData[ViewOptions.DATA_BOOL].add("led");
        project.txData[ViewOptions.DATA_SHORT].add("speed");
        project.rxData[ViewOptions.DATA_SHORT].add("temp");
        project.rxData[ViewOptions.DATA_FLOAT].add("volt");
        // A Value is added only for types with a named entry, so each control's link finds an
        // object in values[dir][type].
        for (int type = 0; type < 5; type++) {
            if (!project.txData[type].isEmpty()) project.values[0][type].add(new Value(type));
            if (!project.rxData[type].isEmpty()) project.values[1][type].add(new Value(type));
        }
        project.elements.add(toy(ViewOptions.UI_TYPE_BUTTON, 0, ViewOptions.DATA_BOOL));
        project.elements.add(toy(ViewOptions.UI_TYPE_VALUE_DRAG_BAR, 0, ViewOptions.DATA_SHORT));
        project.elements.add(toy(ViewOptions.UI_TYPE_TEXT, 1, ViewOptions.DATA_SHORT));
        project.elements.add(toy(ViewOptions.UI_TYPE_PLOT, 1, ViewOptions.DATA_FLOAT));
        project.transMode = transMode;
        // With a 100 ms period, 20 ms control period and 2 repeats, one press in on-control mode
        // is expected to give three identical frames.
        project.transPeriodMs = 100;
        project.controlPeriodMs = 20;
        project.repeatTimes = 2;
        ObjectFile.saveObject(RuntimeEnvironment.getApplication(), FILE, project);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeControlActivity.class);
        intent.putExtra("fileName", FILE);
        intent.putExtra("to_design", false);
        ControlActivity activity = Robolectric.buildActivity(LandscapeControlActivity.class, intent).setup().get();
        AppRunner.idle();
        app.sent();
        return activity;
    }

    /**
     * Layout: 0xA5, the bool as one byte, the short low byte first, a one-byte sum of those three
     * data bytes, then 0x5A. For led true and speed 300 (0x012C): sum = 1 + 0x2C + 0x01 = 0x2E.
     */
    static byte[] txFrame(boolean led, short speed) {
        int sum = (led ? 1 : 0) + (speed & 0xFF) + ((speed >> 8) & 0xFF);
        return new byte[]{(byte) 0xA5, (byte) (led ? 1 : 0), (byte) speed, (byte) (speed >> 8), (byte) sum, 0x5A};
    }

    @Test
    public void controlsSendAndShowDataPacksThenHandTheLinkBack() throws Exception {
        ControlActivity activity = run(Project.TRANS_MODE_SEND_ALWAYS);
        BlueToothMaster master = app.master();
        // In run mode the activity's runListener takes the master's listener over from the main
        // screen.
        assertSame(activity.runListener, master.getListener());
        // Pressing the button sets the led to true, and speed is set to 300; the next read drops
        // bytes sent before both changes.
        activity.controlView.toys.get(0).pressed();
        activity.project.values[0][ViewOptions.DATA_SHORT].get(0).set((short) 300);
        app.sent();
        // 450 ms at a 100 ms period must give at least two frames, and the first is compared byte
        // for byte.
        Thread.sleep(450);
        byte[] sent = app.sent();
        byte[] frame = txFrame(true, (short) 300);
        assertTrue(sent.length >= 2 * frame.length);
        assertArrayEquals(frame, Arrays.copyOf(sent, frame.length));

        // The test expects this frame to set temp to 7 and volt to 1.5; the value is polled
        // because the frame is read on another thread.
        byte[] rx = {(byte) 0xA5, 7, 0, 0, 0, (byte) 0xC0, 0x3F, 0x06, 0x5A};
        app.socket().getInputStreamFeeder().write(rx);
        await(() -> activity.project.values[1][ViewOptions.DATA_SHORT].get(0).getShort() == 7);
        assertEquals(1.5f, activity.project.values[1][ViewOptions.DATA_FLOAT].get(0).getFloat(), 0);
        // Only byte 1 changes and the rest of the frame stays as it was; temp staying 7 shows the
        // altered frame is dropped.
        rx[1] = 9;
        app.socket().getInputStreamFeeder().write(rx);
        Thread.sleep(300);
        assertEquals(7, activity.project.values[1][ViewOptions.DATA_SHORT].get(0).getShort());

        // Quitting hands the listener back to the main screen, and the link still sends: a pushed
        // byte ends up as the last one sent.
        activity.runToolBarListener.onQuitEvent();
        assertSame(app.mainListener(), master.getListener());
        master.pushSend(new byte[]{0x42}, 1);
        Thread.sleep(300);
        byte[] tail = app.sent();
        assertEquals(0x42, tail[tail.length - 1]);
    }

    @Test
    public void onControlModeSendsAFrameAndItsRepeats() throws Exception {
        ControlActivity activity = run(Project.TRANS_MODE_SEND_ON_CONTROL);
        Thread.sleep(300);
        // In on-control mode nothing goes out while no control changes.
        assertEquals(0, app.sent().length);
        activity.controlView.toys.get(0).pressed();
        Thread.sleep(500);
        byte[] frame = txFrame(true, (short) 0);
        // The expected bytes are the same frame three times in a row: the first send plus two
        // repeats.
        byte[] three = new byte[frame.length * 3];
        for (int i = 0; i < 3; i++) System.arraycopy(frame, 0, three, i * frame.length, frame.length);
        assertArrayEquals(three, app.sent());
    }

    @Test
    public void transModesMapToMasterModes() {
        // modeOf maps each project transmission mode to one master mode.
        assertEquals(BlueToothMaster.MODE_CONTROL, ControlActivity.modeOf(Project.TRANS_MODE_SEND_ALWAYS));
        assertEquals(BlueToothMaster.MODE_SILENT, ControlActivity.modeOf(Project.TRANS_MODE_LISTENER));
        assertEquals(BlueToothMaster.MODE_TRIGGERED, ControlActivity.modeOf(Project.TRANS_MODE_SEND_ON_CONTROL));
    }
}
