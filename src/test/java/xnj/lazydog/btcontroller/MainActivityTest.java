/*
 * Drives the main screen through AppRunner, which starts the activity with its service on
 * Robolectric's Bluetooth classes. Tests cover scanning and the name filter, connecting, pairing
 * and auto-connect, the talk tab's text and hex sending and its log, auto send, the send buttons,
 * the project list, byte-rate labels, settings kept across a restart, and quitting.
 * BlueToothMaster does its socket work on its own threads, so tests poll with await or sleep
 * before checking its state, and idle() runs pending main-looper work. A test that restarts the
 * app reads app.activity() again afterwards.
 */
package xnj.lazydog.btcontroller;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;
import xnj.lazydog.btcontroller.Bluetooth.DeviceConnectView;
import xnj.lazydog.btcontroller.ControlViews.ItemProject;
import xnj.lazydog.btcontroller.MyViews.SwitchButton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xnj.lazydog.btcontroller.AppRunner.await;
import static xnj.lazydog.btcontroller.AppRunner.device;
import static xnj.lazydog.btcontroller.AppRunner.idle;
import static xnj.lazydog.btcontroller.AppRunner.tap;

/**
 * The main screen's Bluetooth jobs, with Robolectric's radio, device and RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    AppRunner app = new AppRunner();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Looks the view up in app.activity() on every call, so it follows the activity after a
     * restart.
     */
    String text(int id) {
        return ((TextView) app.activity().findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsFoundDevicesUntilDiscoveryFinishes() throws Exception {
        app.start();
        MainActivity main = app.activity();
        // Two clicks are expected to leave scanning on.
        main.scanView.performClick();
        main.scanView.performClick();
        assertTrue(main.scanView.isGoing);
        app.found(device("00:11:22:33:44:01", "HC-05", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // A device with no name still gets a row, shown with a placeholder name, and each device
        // type gets its own icon.
        app.found(device("00:11:22:33:44:02", null, BluetoothDevice.DEVICE_TYPE_LE));
        ListView list = main.findViewById(R.id.device_listview);
        assertEquals(2, list.getAdapter().getCount());
        View classic = app.row(0), le = app.row(1);
        assertEquals("HC-05", ((TextView) classic.findViewById(R.id.name)).getText().toString());
        assertEquals("00:11:22:33:44:01", ((TextView) classic.findViewById(R.id.address)).getText().toString());
        assertEquals("未知设备", ((TextView) le.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.blue, shadowOf(((android.widget.ImageView) classic.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.blue_le, shadowOf(((android.widget.ImageView) le.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Classic rows hide the device_set icon, which LE rows use to open the UUID dialog.
        assertEquals(View.GONE, classic.findViewById(R.id.device_set).getVisibility());

        // The discovery-finished broadcast is what turns the scan indicator off.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(main.scanView.isGoing);
    }

    @Test
    public void settingsNameFilterKeepsOnlyMatchingDevices() throws Exception {
        app.start();
        MainActivity main = app.activity();
        ((EditText) main.findViewById(R.id.text_device_to_keep)).setText("hc");
        tap(main.findViewById(R.id.switch_filter_devices));
        app.found(device("00:11:22:33:44:01", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        app.found(device("00:11:22:33:44:02", "my-HC-06", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        ListView list = main.findViewById(R.id.device_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("my-HC-06", ((BluetoothDevice) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void connectAndDisconnectThroughTheRow() throws Exception {
        app.start();
        app.connectClassic("HC-05");
        // After connecting, bt_state shows the device's name followed by the connected text.
        assertEquals("HC-05 已连接", text(R.id.bt_state));
        DeviceConnectView con = app.row(0).findViewById(R.id.con);
        assertTrue(con.isConnected());

        // Clicking the row's connect control while connected disconnects; the master is polled
        // until idle because that work runs off the main thread.
        con.performClick();
        await(() -> app.master().state == BlueToothMaster.STATE_IDLE);
        assertEquals("未连接设备", text(R.id.bt_state));
        assertFalse(con.isConnected());

        // The disconnect closed the device's socket; connecting on it again now throws this.
        app.socket().setConnectException(new java.io.IOException("refused"));
        // A click on the disconnected row tries to connect again, and with the connect failing the
        // master must be idle again after 600 ms.
        con.performClick();
        Thread.sleep(600);
        assertEquals(BlueToothMaster.STATE_IDLE, app.master().state);
    }

    @Test
    public void unbondedDeviceAsksForPairing() throws Exception {
        app.start();
        BluetoothDevice device = device("00:11:22:33:44:66", "New", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // With createBond set to succeed, a click on an unbonded device bonds it, and the master
        // is still idle 500 ms later: pairing comes first, not a connection.
        shadowOf(device).setCreatedBond(true);
        app.found(device);
        app.row(0).findViewById(R.id.con).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        Thread.sleep(500);
        assertEquals(BlueToothMaster.STATE_IDLE, app.master().state);
    }

    @Test
    public void autoConnectReconnectsToTheSavedDevice() throws Exception {
        // Auto-connect is on and the saved address matches this bonded device, so finding it
        // connects with no click.
        RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit()
                .putBoolean("auto_connect", true).putString("device_address", "00:11:22:33:44:55").commit();
        app.start();
        BluetoothDevice device = device("00:11:22:33:44:55", "HC-05", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.found(device);
        await(() -> app.master().state == BlueToothMaster.STATE_CONNECTED);
        assertEquals("HC-05 已连接", text(R.id.bt_state));
    }

    @Test
    public void talkSendsTextAndHexAndLogsBothWays() throws Exception {
        app.start();
        app.connectClassic("HC-05");
        MainActivity main = app.activity();
        // Tab 1 is the talk page, which holds the text field, the send button and the log.
        main.setTab(1, false);
        EditText toSend = main.findViewById(R.id.text_to_send);
        toSend.setText("hi\nyou");
        // The activity's index and HexStr's static mode are both set to 2, so "hi\nyou" goes out
        // as "hi\r\nyou" and the log shows it after "<- ".
        main.turn_line_index = 2;
        xnj.lazydog.btcontroller.HexStringUtils.HexStr.setTurnLine(2);
        main.findViewById(R.id.send_button).performClick();
        await(() -> text(R.id.record_text).contains("<- "));
        assertEquals("hi\r\nyou", new String(app.sent(), "utf-8"));
        assertTrue(text(R.id.record_text).contains("<- hi\r\nyou\n"));

        View toolView = main.findViewById(R.id.toolView);
        AppRunner.show(toolView);
        // A touch at 1, 1 on the tool view turns hex mode on; the text watcher then formats "a5b"
        // as "A5 B", which is sent as 0xA5 0x0B and logged with the padded byte.
        AppRunner.touch(toolView, android.view.MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(main.isTalk_Hex);
        toSend.setText("a5b");
        assertEquals("A5 B", toSend.getText().toString());
        main.findViewById(R.id.send_button).performClick();
        await(() -> text(R.id.record_text).contains("<- A5 0B"));
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x0B}, app.sent());

        // Received bytes are logged in hex after "-> ", and text_back shows them as text: 0x31
        // 0x32 reads "12".
        app.socket().getInputStreamFeeder().write(new byte[]{0x31, 0x32});
        await(() -> text(R.id.record_text).contains("-> 31 32"));
        assertTrue(text(R.id.record_text).contains("-> 31 32\n"));
        assertEquals("12", text(R.id.text_back));

        // Events given straight to the main listener must reach the log in call order, one line
        // each.
        BlueToothMaster.BlueToothEventListener events = app.mainListener();
        events.onDataSent(new byte[]{0x41}, 1);
        events.onDataSent(new byte[]{0x42}, 1);
        events.onReceived(new byte[]{0x43}, 1);
        events.onReceived(new byte[]{0x44}, 1);
        idle();
        assertTrue(text(R.id.record_text).endsWith("<- 41\n<- 42\n-> 43\n-> 44\n"));
    }

    @Test
    public void autoSendRepeatsTheTextFromTheUiThread() throws Exception {
        app.start();
        app.connectClassic("HC-05");
        MainActivity main = app.activity();
        main.setTab(1, false);
        ((EditText) main.findViewById(R.id.text_to_send)).setText("ping");
        ((EditText) main.findViewById(R.id.auto_duration)).setText("100");
        View toolView = main.findViewById(R.id.toolView);
        // The touch point depends on the width, so layout must have happened; 0.6 of the width is
        // the spot the test touches to toggle auto send.
        await(() -> toolView.getWidth() > 0);
        AppRunner.show(toolView);
        AppRunner.touch(toolView, android.view.MotionEvent.ACTION_DOWN, toolView.getWidth() * 0.6f, 1);
        // Sleeping alone sends nothing, because the repeats run from the UI thread; two sends
        // appear in the log once await has run.
        Thread.sleep(350);
        assertEquals(0, app.sent().length);
        await(() -> text(R.id.record_text).contains("<- ping\n<- ping\n"));
        // The second touch at the same spot stops auto send; the bytes sent before it start with
        // two pings.
        AppRunner.touch(toolView, android.view.MotionEvent.ACTION_DOWN, toolView.getWidth() * 0.6f, 1);
        assertTrue(new String(app.sent(), "utf-8").startsWith("pingping"));
    }

    @Test
    public void bleSettingsIconShowsUuidDialogAndSavesTheChoice() throws Exception {
        app.start();
        BluetoothDevice device = device("00:11:22:33:44:77", "BLE", BluetoothDevice.DEVICE_TYPE_LE);
        app.found(device);
        // The settings icon on an LE row opens a GATT connection; once the device reports a
        // service with two characteristics, a dialog offers them for tx and rx.
        app.row(0).findViewById(R.id.device_set).performClick();
        await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        android.bluetooth.BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        UUID serviceId = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        UUID tx = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), rx = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
        service.addCharacteristic(new BluetoothGattCharacteristic(tx, 0, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(rx, 0, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(android.bluetooth.BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        await(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.Spinner txSpinner = dialog.findViewById(R.id.settings_char_tx);
        android.widget.Spinner rxSpinner = dialog.findViewById(R.id.settings_char_rx);
        // Both characteristics are offered for tx, and tx stays on item 0 while rx takes item 1.
        assertEquals(2, txSpinner.getAdapter().getCount());
        rxSpinner.setSelection(1);
        idle();
        dialog.findViewById(R.id.settings_device_button).performClick();
        idle();
        // The choice is saved by MAC address and read back as service, tx and rx UUIDs, in that
        // order.
        String[] saved = app.master().getUUIDByMAC("00:11:22:33:44:77");
        assertEquals(serviceId.toString(), saved[0]);
        assertEquals(tx.toString(), saved[1]);
        assertEquals(rx.toString(), saved[2]);
    }

    @Test
    public void statisticsFollowTheBytesMoved() throws Exception {
        app.start();
        app.connectClassic("HC-05");
        // Five writes of 200 bytes must give a nonzero received rate, while the error rate stays
        // at zero.
        for (int i = 0; i < 5; i++) app.socket().getInputStreamFeeder().write(new byte[200]);
        await(() -> !text(R.id.rx_label).equals("Rx: 0B/s"));
        assertTrue(text(R.id.rx_label), text(R.id.rx_label).matches("Rx: [1-9][0-9]*B/s"));
        assertEquals("Err: 0B/s", text(R.id.err_label));
    }

    @Test
    public void sendButtonsSendEditAndKeepTheirTexts() throws Exception {
        app.start();
        MainActivity main = app.activity();
        // Tab 3 holds the send buttons; with no connection, a tap shows the device view instead of
        // sending.
        main.setTab(3, false);
        Button first = main.findViewById(R.id.send_button1);
        tap(first);
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_view).getVisibility());

        app.connectClassic("HC-05");
        main.setTab(3, false);
        tap(first);
        // An unedited first button sends "A" and shows it in text_go.
        await(() -> text(R.id.text_go).equals("A"));
        Thread.sleep(200);
        assertEquals("A", new String(app.sent(), "utf-8"));

        // In edit mode a tap opens the editor instead of sending; the name, down text and up text
        // confirmed there are saved.
        tap(main.findViewById(R.id.button_edit_switch));
        tap(first);
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.button_name)).setText("Go");
        ((EditText) editor.findViewById(R.id.down_text)).setText("down");
        ((EditText) editor.findViewById(R.id.up_text)).setText("up");
        editor.findViewById(R.id.confirm_button).performClick();
        idle();

        app.restart();
        main = app.activity();
        // After the restart the button keeps its new name, and one tap sends the down text and
        // then the up text, with text_go showing the last one.
        assertEquals("Go", ((Button) main.findViewById(R.id.send_button1)).getText().toString());
        app.connectClassic("HC-05");
        main.setTab(3, false);
        tap(main.findViewById(R.id.send_button1));
        await(() -> text(R.id.text_go).equals("up"));
        Thread.sleep(200);
        assertEquals("downup", new String(app.sent(), "utf-8"));
    }

    @Test
    public void quitStopsTheServiceAndTheMastersThreads() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit()
                .putBoolean("auto_discovery", false).commit();
        // The adapter starts off with auto discovery disabled; the await shows the app switching
        // the radio on.
        app.radioOn = false;
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        app.start();
        BlueToothMaster master = app.master();
        await(() -> android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Back asks for confirmation, with a neutral button as well; the positive button finishes
        // the activity and stops BlueToothService.
        app.activity().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.activity().isFinishing());
        assertEquals(BlueToothService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must end all three of the master's threads, read by reflection,
        // and leave the adapter off again.
        app.service.destroy();
        for (String name : new String[]{"managerThread", "txThread", "rxThread"}) {
            java.lang.reflect.Field f = BlueToothMaster.class.getDeclaredField(name);
            f.setAccessible(true);
            assertFalse(name, ((Thread) f.get(master)).isAlive());
        }
        assertFalse(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        app.service = null;
    }

    /** Opens the add or edit dialog, fills it and confirms. */
    android.app.Dialog projectDialog(View opener) {
        opener.performClick();
        // The dialog is read only after the main looper has advanced 300 ms, which covers any
        // delay before it shows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void projectListAddsEditsDeletesAndKeepsProjects() throws Exception {
        app.start();
        MainActivity main = app.activity();
        main.setTab(2, false);
        android.app.Dialog add = projectDialog(main.findViewById(R.id.add_new_button));
        // A cancelled add dialog adds nothing; the second adds "Car" with the second type button,
        // and the third is confirmed with an empty name and type 0.
        add.findViewById(R.id.project_add_cancel).performClick();
        add = projectDialog(main.findViewById(R.id.add_new_button));
        ((EditText) add.findViewById(R.id.project_name)).setText("Car");
        android.widget.RadioGroup type = add.findViewById(R.id.project_type_radio);
        type.check(type.getChildAt(1).getId());
        add.findViewById(R.id.project_add_confirm).performClick();
        add = projectDialog(main.findViewById(R.id.add_new_button));
        add.findViewById(R.id.project_add_confirm).performClick();
        idle();
        // The last project added comes first in the list, so new projects go to the front.
        assertEquals(2, main.projectList.itemProjects.size());
        assertEquals("", main.projectList.itemProjects.get(0).name);
        assertEquals(0, main.projectList.itemProjects.get(0).type);
        assertEquals("Car", main.projectList.itemProjects.get(1).name);
        assertEquals(1, main.projectList.itemProjects.get(1).type);
        ListView list = main.findViewById(R.id.control_view_listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Car", ((TextView) row.findViewById(R.id.project_item_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.project_item_time)).getText().toString().startsWith("今天"));

        // Tapping the row's trigger layout reveals its edit and delete controls.
        row.findViewById(R.id.project_settings_trigger_layout).performClick();
        android.app.Dialog edit = projectDialog(row.findViewById(R.id.project_item_edit));
        assertEquals("Car", ((EditText) edit.findViewById(R.id.project_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.project_name)).setText("Boat");
        android.widget.RadioGroup editType = edit.findViewById(R.id.project_type_radio);
        editType.check(editType.getChildAt(0).getId());
        edit.findViewById(R.id.project_add_confirm).performClick();
        assertEquals("Boat", main.projectList.itemProjects.get(1).name);
        assertEquals(0, main.projectList.itemProjects.get(1).type);
        // Renaming to Boat with type 0 rebuilds the file name from the new name followed by "_V_".
        assertTrue(main.projectList.itemProjects.get(1).fileName.startsWith("Boat_V_"));

        View first = list.getAdapter().getView(0, null, list);
        first.findViewById(R.id.project_settings_trigger_layout).performClick();
        // Delete asks for confirmation; after the positive button only Boat is left, both now and
        // after a restart.
        first.findViewById(R.id.project_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, main.projectList.itemProjects.size());

        app.restart();
        assertEquals(1, app.activity().projectList.itemProjects.size());
        assertEquals("Boat", app.activity().projectList.itemProjects.get(0).name);

        // The in-memory list is replaced with three items, and after a restart it must come back
        // ordered by time, newest first: 42262 (C), 41115 (A), 39255 (B) give "CAB".
        java.util.List<ItemProject> items = app.activity().projectList.itemProjects;
        items.clear();
        long[] times = {41115, 39255, 42262};
        for (int i = 0; i < 3; i++) {
            items.add(new ItemProject("ABC".substring(i, i + 1), 0));
            items.get(i).time = times[i];
        }
        app.restart();
        String order = "";
        for (ItemProject item : app.activity().projectList.itemProjects) order += item.name;
        assertEquals("CAB", order);
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        app.start();
        MainActivity main = app.activity();
        // Every setting below is changed through its own view, as a user would change it.
        tap(main.findViewById(R.id.switch_auto_discovery));
        tap(main.findViewById(R.id.switch_auto_connect));
        ((EditText) main.findViewById(R.id.text_device_to_keep)).setText("hc");
        tap(main.findViewById(R.id.switch_filter_devices));
        ((EditText) main.findViewById(R.id.settings_wait_ms)).setText("5");
        ((android.widget.Spinner) main.findViewById(R.id.turnline)).setSelection(2);
        ((android.widget.RadioButton) ((android.widget.RadioGroup) main.findViewById(R.id.code_group)).getChildAt(1)).setChecked(true);
        idle();
        // A wait of 5 comes out as 10, both in waitMs now and in the field after the restart.
        assertEquals(10, main.waitMs);

        // The old activity's connection is kept to check that the restart unbound the service from
        // it.
        android.content.ServiceConnection connection = main.serviceConnection;
        app.restart();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        main = app.activity();
        assertFalse(main.isAutoDiscovery);
        assertTrue(main.isAutoConnect);
        assertTrue(main.isFilterDevices);
        assertEquals("hc", ((EditText) main.findViewById(R.id.text_device_to_keep)).getText().toString());
        assertEquals("10", ((EditText) main.findViewById(R.id.settings_wait_ms)).getText().toString());
        assertEquals(2, ((android.widget.Spinner) main.findViewById(R.id.turnline)).getSelectedItemPosition());
        assertTrue(((android.widget.RadioButton) ((android.widget.RadioGroup) main.findViewById(R.id.code_group)).getChildAt(1)).isChecked());
        // Code button 1 selects gbk, and with auto discovery switched off no scan is running after
        // the restart.
        assertEquals("gbk", main.charSetName);
        assertFalse(app.activity().scanView.isGoing);
    }
}
