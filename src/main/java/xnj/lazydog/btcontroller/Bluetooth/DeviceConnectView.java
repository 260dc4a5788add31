package xnj.lazydog.btcontroller.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The connect button of a device row: a green rounded bar with 连接 while this row's device is not
 * the connected one, a red one with 断开 while it is. It redraws as the master's state changes.
 */
public class DeviceConnectView extends View {
    public BlueToothMaster master;
    public BluetoothDevice device;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean wasConnected;

    public DeviceConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Checks the connected state every 200 ms while no redraw is due.
     */
    Runnable watcher = new Runnable() {
        @Override
        public void run() {
            // On a change it does not repost; the redraw it asks for reposts it from onDraw.
            if (wasConnected != isConnected()) invalidate();
            else postDelayed(this, 200);
        }
    };

    public boolean isConnected() {
        return master != null && isConnected(master.state, master.deviceConnected);
    }

    protected boolean isConnected(int state, BluetoothDevice connected) {
        return device != null && state == BlueToothMaster.STATE_CONNECTED && connected != null
                && device.getAddress().equals(connected.getAddress());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Kept so the watcher compares against what is on screen.
        wasConnected = isConnected();
        float w = getWidth(), h = getHeight();
        p.setColor(wasConnected ? 0xffe05050 : 0xff3aa55a);
        canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
        p.setColor(0xffffffff);
        p.setTextSize(h * 0.45f);
        // Ascent is negative, so this baseline puts the middle of the text at h / 2.
        canvas.drawText(wasConnected ? "断开" : "连接", w / 2, h / 2 - (p.ascent() + p.descent()) / 2, p);
        // Removing first keeps at most one pending watcher however often onDraw runs.
        removeCallbacks(watcher);
        postDelayed(watcher, 200);
    }
}
