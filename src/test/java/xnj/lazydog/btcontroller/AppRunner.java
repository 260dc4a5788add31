package xnj.lazydog.btcontroller;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.reflect.Field;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the phone does: the real BlueToothService, its binder handed to
 * Robolectric for bindService, the radio on, MainActivity from the manifest's launcher intent.
 */
public class AppRunner {
    public ServiceController<BlueToothService> service;
    public ActivityController<MainActivity> main;
    public boolean radioOn = true;

    public AppRunner start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // radioOn is read only here, so set it before start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(radioOn);
        service = Robolectric.buildService(BlueToothService.class).create();
        // bindService now hands back this service's binder, so the activity and the test reach one
        // master; this must come before building the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BlueToothService.class), service.get().onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return this;
    }

    public MainActivity activity() {
        return main.get();
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to five seconds for the master's threads to bring the condition about, moving the
     * main looper's clock on with the real one.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds; a timeout is not an error, the caller's
        // assert decides.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Moves the looper clock too, so delayed posts such as the 200 ms redraw checks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    public static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    public BlueToothMaster.BlueToothEventListener mainListener() {
        return activity().listener;
    }

    public BlueToothMaster master() {
        return service.get().master;
    }

    /** The RFCOMM socket the master opened; its shadow's streams are the device's side. */
    public ShadowBluetoothSocket socket() throws Exception {
        // The socket field is private to the master, so it is read by name; renaming it breaks
        // this.
        Field f = BlueToothMaster.class.getDeclaredField("socket");
        f.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) f.get(master());
        return socket == null ? null : shadowOf(socket);
    }

    /** Reads what the app has sent to the device so far. */
    public byte[] sent() throws Exception {
        InputStream in = socket().getOutputStreamSink();
        // Reads only what is there, without blocking; reading consumes it, so the next call
        // returns only newer bytes.
        byte[] data = new byte[in.available()];
        in.read(data);
        return data;
    }

    public void found(BluetoothDevice device) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** The device list's row for position i, as the adapter binds it. */
    public View row(int i) {
        ListView list = activity().findViewById(R.id.device_listview);
        // A null convertView makes the adapter build a fresh row.
        return list.getAdapter().getView(i, null, list);
    }

    /** A bonded classic device, found and connected through its row. */
    public BluetoothDevice connectClassic(String name) throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        found(device);
        // The device must be the first row.
        row(0).findViewById(R.id.con).performClick();
        await(() -> master().state == BlueToothMaster.STATE_CONNECTED);
        return device;
    }

    /** Draws the view as the screen would, so views that size themselves in onDraw know their size. */
    public static void show(View view) {
        // createBitmap rejects zero sizes, which a view has before layout.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A finger pressed and lifted at the view's centre. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Closes the app as the system does and starts it again on the same saved files. */
    public AppRunner restart() throws Exception {
        // The activity ends before the service, as on the phone.
        main.pause().stop().destroy();
        stop();
        return start();
    }

    /** Ends the master's threads. */
    public void stop() throws Exception {
        if (service == null) return;
        if (master() != null) {
            // Closing the feeder ends the stream the master's reading thread waits on, before the
            // service destroys the master.
            if (socket() != null) socket().getInputStreamFeeder().close();
            service.destroy();
        }
        // Clears shadow device state so the next start sees no old devices.
        ShadowBluetoothDevice.reset();
        service = null;
    }
}
