/*
 * Builds a master on the Robolectric application with Bluetooth enabled and an rx layout of two
 * booleans, one byte, one short, no ints and one float. Its listener records each parsed frame as
 * a string, each found device address, and the last statistic. The private readToBuffer, errCount
 * and updateStatistic are reached by reflection, so bytes can be fed in and rates computed without
 * a socket. Each test destroys its master afterwards.
 */
package xnj.lazydog.btcontroller.Bluetooth;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xnj.lazydog.btcontroller.AppRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the Bluetooth jobs rest on: frames, the device-name filter and statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueToothMasterTest {
    Application app;
    BlueToothMaster master;
    List<String> frames = new ArrayList<>();
    List<String> found = new ArrayList<>();
    BlueToothMaster.Statistic lastStatistic;

    BlueToothMaster.BlueToothEventListener listener = new BlueToothMaster.BlueToothEventListener() {
        public void onScannedDevice(List<BluetoothDevice> list, BluetoothDevice newAdd) { found.add(newAdd.getAddress()); }
        public void onPreSend(BlueToothMaster.TxPackage txPackage) { }
        public void onReceived(BlueToothMaster.RxPackage p) {
            frames.add(p.getBoolean(0) + "," + p.getBoolean(1) + "," + p.getByte(0) + "," + p.getShort(0) + "," + p.getFloat(0));
        }
        public void onReceived(byte[] data, int length) { }
        public void onScanningStarted() { }
        public void onScanningFinished() { }
        public void onConnected(BluetoothDevice device) { }
        public void onDataSent(byte[] data, int length) { }
        public void onDisConnected() { }
        public void onStatisticUpdated(BlueToothMaster.Statistic statistic) { lastStatistic = statistic; }
        public void onPowerOn() { }
        public void onPaired() { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        master = new BlueToothMaster(app, listener);
        // The counts 2, 1, 1, 0, 1 match exactly the fields that frame() adds.
        master.setRxStructure(2, 1, 1, 0, 1);
    }

    @After
    public void tearDown() {
        master.onDestroy(app);
    }

    /** A frame of 2 booleans, a byte, a short and a float as TxPackage.pack builds it. */
    byte[] frame() {
        // TxPackage is an inner class, so it is created through the master.
        BlueToothMaster.TxPackage tx = master.new TxPackage();
        tx.add(true);
        tx.add(false);
        tx.add((byte) -5);
        tx.add((short) 1000);
        tx.add(2.5f);
        tx.pack();
        // pack_data can be longer than the frame, so only pack_length bytes are kept.
        return Arrays.copyOf(tx.pack_data, tx.pack_length);
    }

    void receive(byte[] data) throws Exception {
        Method read = BlueToothMaster.class.getDeclaredMethod("readToBuffer", byte[].class, int.class);
        read.setAccessible(true);
        read.invoke(master, data, data.length);
    }

    int errors() throws Exception {
        java.lang.reflect.Field f = BlueToothMaster.class.getDeclaredField("errCount");
        f.setAccessible(true);
        return f.getInt(master);
    }

    @Test
    public void packBuildsTheFrame() {
        // After the first byte: 0x01 packs true and false as bits, 0xFB is -5, E8 03 is 1000
        // little-endian, and 00 00 20 40 is 2.5f. 0x47 is the low byte of the payload sum
        // 1+251+232+3+32+64 = 583 = 0x247, and the last byte closes the frame.
        byte[] expected = {(byte) 0xA5, 0x01, (byte) 0xFB, (byte) 0xE8, 0x03, 0x00, 0x00, 0x20, 0x40, 0x47, 0x5A};
        assertArrayEquals(expected, frame());
    }

    @Test
    public void receivedFramesAreParsedAndBadOnesCounted() throws Exception {
        receive(frame());
        assertEquals(Arrays.asList("true,false,-5,1000,2.5"), frames);

        byte[] bad = frame();
        // 0xE8 becomes 0xE9, so the sum no longer matches 0x47; the frame must be dropped and
        // counted as one error.
        bad[3]++;
        receive(bad);
        assertEquals(1, frames.size());
        assertEquals(1, errors());

        // The junk includes a stray closing byte and a stray opening byte; the test expects one
        // error per junk byte and the real frame after it still parsed.
        byte[] junk = {0x11, 0x5A, (byte) 0xA5};
        byte[] f = frame();
        byte[] both = new byte[junk.length + f.length];
        System.arraycopy(junk, 0, both, 0, junk.length);
        System.arraycopy(f, 0, both, junk.length, f.length);
        receive(both);
        assertEquals(2, frames.size());
        assertEquals(1 + junk.length, errors());
    }

    @Test
    public void aFrameAcrossTheRingEndIsParsed() throws Exception {
        // Zero bytes advance the ring so the next 11-byte frame starts 4 bytes before position
        // 20480 and wraps past it.
        receive(new byte[20480 - 4]);
        // Clears anything the zero bytes produced, so only the wrapped frame is checked.
        frames.clear();
        receive(frame());
        assertEquals(Arrays.asList("true,false,-5,1000,2.5"), frames);
    }

    @Test
    public void nameFilterKeepsMatchingDevices() {
        // Expects either space-separated word to match anywhere in the name, ignoring case: HC-05
        // and ble_Sensor pass, while Phone and a nameless device do not.
        master.setDeviceFilter(true, "hc sens");
        String[][] devices = {{"00:11:22:33:44:01", "HC-05"}, {"00:11:22:33:44:02", "ble_Sensor"},
                {"00:11:22:33:44:03", "Phone"}, {"00:11:22:33:44:04", null}};
        for (String[] d : devices) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, AppRunner.device(d[0], d[1], BluetoothDevice.DEVICE_TYPE_CLASSIC));
            app.sendBroadcast(found);
        }
        AppRunner.idle();
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"), found);
        // With the filter off, the previously rejected Phone must be reported.
        master.setDeviceFilter(false, "");
        Intent again = new Intent(BluetoothDevice.ACTION_FOUND);
        again.putExtra(BluetoothDevice.EXTRA_DEVICE, AppRunner.device("00:11:22:33:44:03", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        app.sendBroadcast(again);
        AppRunner.idle();
        assertTrue(found.contains("00:11:22:33:44:03"));
    }

    @Test
    public void statisticsMoveHalfwayAndDropToZero() throws Exception {
        Method update = BlueToothMaster.class.getDeclaredMethod("updateStatistic");
        update.setAccessible(true);
        // The first call only sets the baseline time for the rates below.
        update.invoke(master);
        // Each second the rate moves halfway toward the new count: 0 to (0+500)/2 = 250, then
        // (250+500)/2 = 375. A count of 0 drops the rate straight to 0 instead of 187.
        int[] expected = {250, 375, 0};
        int[] bytes = {500, 500, 0};
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            master.txCount = bytes[i];
            master.rxCount = bytes[i] * 2;
            update.invoke(master);
            assertEquals(expected[i], lastStatistic.txRate);
            assertEquals(expected[i] * 2, lastStatistic.rxRate);
        }
        // The tx total is the sum of the counts fed in: 500 + 500 + 0.
        assertEquals(1000, lastStatistic.tx);
    }
}
