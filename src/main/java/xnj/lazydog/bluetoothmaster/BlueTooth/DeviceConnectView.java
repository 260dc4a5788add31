package xnj.lazydog.bluetoothmaster.BlueTooth;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The connect button of a device row of this package's BlueToothMaster; the drawing is the
 * btcontroller one, answering the connected question from this master.
 */
public class DeviceConnectView extends xnj.lazydog.btcontroller.Bluetooth.DeviceConnectView {
    public BlueToothMaster master;

    public DeviceConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent's watcher and onDraw call this; it reads this class's own master field, which
     * hides the parent's.
     */
    @Override
    public boolean isConnected() {
        return master != null && isConnected(master.state, master.deviceConnected);
    }
}
