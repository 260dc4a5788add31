/*
 * Loads the project named by the "fileName" extra, or starts an empty one, and shows it in a
 * ControlView with a side tool bar chosen by the "to_design" extra. In design mode the bar's
 * buttons add, delete, link and configure controls; linking writes both the project's options and
 * the control's live Value references. In run mode the activity binds the shared service, installs
 * runListener on its master, packs tx values before each send and unpacks rx values on each
 * receive, and forwards every other event to the listener it replaced. quit must run on leaving:
 * it hands that listener back, unbinds, and saves the project and its snapshot.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.BlueToothService;
import xnj.lazydog.btcontroller.Bluetooth.BlueToothMaster;
import xnj.lazydog.btcontroller.ControlViews.ControlViews.ControlElement;
import xnj.lazydog.btcontroller.MyViews.SideToolBar;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;
import xnj.lazydog.btcontroller.R;

/**
 * A project's control panel. With "to_design" the controls are laid out and linked to data; without
 * it they exchange data packs with the connected device through the service's BlueToothMaster.
 */
public class ControlActivity extends Activity {
    /**
     * The position picked in the add dialog goes straight into new ViewOptions, so the order here
     * is the order of the numbers ViewOptions receives.
     */
    static final String[] TOY_NAMES = {"按钮", "开关", "文本", "输入框", "数值条", "拖动条", "摇杆", "XY曲线", "波形图", "数值按钮"};
    /**
     * Labels for the five data types, indexed by the same type number (0 to 4) that every loop
     * over the data lists uses.
     */
    static final String[] TYPE_NAMES = {"bool", "byte", "short", "int", "float"};

    String fileName;
    Project project;
    boolean toDesign;
    ControlView controlView;
    SideToolBar sideToolBar;
    /**
     * Null until onServiceConnected runs, and null again after quit; toyListener checks for null
     * before triggering.
     */
    BlueToothMaster master;
    /**
     * The master's listener before runListener took over; quit restores it. It is null when there
     * was none or when it was runListener itself.
     */
    BlueToothMaster.BlueToothEventListener oldListener;
    /**
     * Holds the result of bindService, so quit unbinds only a binding that was made.
     */
    boolean isBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_layout);
        fileName = getIntent().getStringExtra("fileName");
        // Defaults to true, so an intent without the extra opens the designer.
        toDesign = getIntent().getBooleanExtra("to_design", true);
        project = (Project) ObjectFile.loadObject(this, fileName);
        if (project == null)
            project = new Project();

        controlView = findViewById(R.id.control_view);
        sideToolBar = findViewById(R.id.side_tool_bar);
        sideToolBar.controlView = controlView;
        controlView.isForDesign = toDesign;
        controlView.init(project);

        if (toDesign) {
            // The three tools report indices 0 to 2 (move, scale, rotate), which become
            // controlView.editMode; the four buttons report 0 to 3 (add, delete, link, settings),
            // which onButtonEvent dispatches on.
            sideToolBar.configure(R.drawable.tool_quit, designToolBarListener);
            sideToolBar.addTool(R.drawable.tool_move);
            sideToolBar.addTool(R.drawable.tool_scale);
            sideToolBar.addTool(R.drawable.tool_rotate);
            sideToolBar.addButton(R.drawable.tool_add);
            sideToolBar.addButton(R.drawable.tool_delete);
            sideToolBar.addButton(R.drawable.tool_link);
            sideToolBar.addButton(R.drawable.tool_settings);
        } else {
            sideToolBar.configure(R.drawable.tool_quit, runToolBarListener);
            // Lets control value changes reach toyListener, which triggers sends in the
            // send-on-control mode.
            controlView.initToyValueListener(toyListener);
            // Gives every data name in both directions a Value first, because fillTxPackage and
            // readRxPackage index project.values by the positions of the name lists.
            for (int dir = 0; dir < 2; dir++)
                for (int type = 0; type < 5; type++)
                    growValues(dir, type);
            // The master is not available yet; it arrives asynchronously in onServiceConnected.
            isBound = bindService(new Intent(this, BlueToothService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    SideToolBar.SideToolBarListener designToolBarListener = new SideToolBar.SideToolBarListener() {
        @Override
        public void onQuitEvent() {
            quit();
        }

        @Override
        public void onToolEvent(int index) {
            controlView.editMode = index;
        }

        @Override
        public void onButtonEvent(int index) {
            // Adding needs no selection; the other buttons act on the selected control and stop
            // with a toast when none is selected.
            if (index == 0) {
                showAddDialog();
                return;
            }
            ControlElement toy = controlView.selectedToy;
            if (toy == null) {
                Toast.makeText(ControlActivity.this, "请先选择一个控件", Toast.LENGTH_SHORT).show();
                return;
            }
            // Button 1 deletes, 2 links, and any other index opens the control's settings.
            if (index == 1)
                controlView.removeToy();
            else if (index == 2)
                showLinkDialog(toy);
            else
                toy.showSettingsDialog(ControlActivity.this);
        }
    };

    SideToolBar.SideToolBarListener runToolBarListener = new SideToolBar.SideToolBarListener() {
        @Override
        public void onQuitEvent() {
            quit();
        }

        @Override
        public void onToolEvent(int index) { }

        @Override
        public void onButtonEvent(int index) { }
    };

    void showAddDialog() {
        new AlertDialog.Builder(this).setTitle("添加控件")
                .setItems(TOY_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controlView.addNewToy(new ViewOptions(which));
                    }
                }).create().show();
    }

    /**
     * The plot has six slots, the stick and the x-y plot two (x and y), every other control one.
     */
    static int slotCount(int uiType) {
        if (uiType == ViewOptions.UI_TYPE_PLOT) return 6;
        if (uiType == ViewOptions.UI_TYPE_2AXIS_STICK || uiType == ViewOptions.UI_TYPE_2AXIS_PLOT) return 2;
        return 1;
    }

    void showLinkDialog(final ControlElement toy) {
        int count = slotCount(toy.options.uiType);
        // A control with a single slot skips the slot chooser and goes straight to slot 0.
        if (count == 1) {
            showLinkSlotDialog(toy, 0);
            return;
        }
        String[] slots = new String[count];
        // Two slots are labelled "X" and "Y"; six become 曲线1 to 曲线6.
        for (int i = 0; i < count; i++)
            slots[i] = count == 2 ? (i == 0 ? "X" : "Y") : "曲线" + (i + 1);
        // A slot that is already linked shows its data name, for example "X: speed".
        for (int i = 0; i < count; i++)
            if (toy.valuesName[i] != null) slots[i] += ": " + toy.valuesName[i];
        new AlertDialog.Builder(this).setTitle("选择通道")
                .setItems(slots, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLinkSlotDialog(toy, which);
                    }
                }).create().show();
    }

    void showLinkSlotDialog(final ControlElement toy, final int slot) {
        // The direction is fixed by the control type's default, not chosen here; it selects the tx
        // or the rx name lists.
        final int dir = ViewOptions.DEFAULT_DATA_DIR[toy.options.uiType];
        List<String>[] data = dir == ViewOptions.DATA_TX ? project.txData : project.rxData;
        final List<int[]> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add("无");
        // Flattens all names in type order; names has "无" in front, so names position p matches
        // items position p - 1.
        for (int type = 0; type < 5; type++) {
            for (int i = 0; i < data[type].size(); i++) {
                items.add(new int[]{type, i});
                names.add(TYPE_NAMES[type] + "  " + data[type].get(i));
            }
        }
        // With no data of that direction there is nothing to link, so only a toast is shown.
        if (items.isEmpty()) {
            Toast.makeText(this, "请先在数据包编辑中添加" + (dir == ViewOptions.DATA_TX ? "发送" : "接收") + "数据",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("链接数据")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 0 is "无", which removes the link.
                        if (which == 0) {
                            unlink(toy, slot);
                            return;
                        }
                        // Shifted by the leading "无": which = 1 selects items[0], the first name
                        // of the lowest type present.
                        int[] item = items.get(which - 1);
                        link(toy, slot, dir, item[0], item[1]);
                        if (toy.settingsAfterLink)
                            toy.showSettingsDialog(ControlActivity.this);
                    }
                }).create().show();
    }

    /**
     * Links the slot as ControlView.generateToys does, adding Values while project.values is
     * shorter than the data list.
     */
    void link(ControlElement toy, int slot, int dir, int type, int index) {
        // The options record is what is saved with the project; the fields below are the live
        // state for this session.
        toy.options.setLink(slot, dir, type, index);
        // Ensures a Value exists at this index even when the name was added after the activity
        // started.
        growValues(dir, type);
        // The control holds the same Value object as project.values, so what readRxPackage writes
        // or fillTxPackage reads is what the control shows or sets.
        toy.linkedValues[slot] = project.values[dir][type].get(index);
        toy.valuesName[slot] = (dir == ViewOptions.DATA_TX ? project.txData : project.rxData)[type].get(index);
        toy.data_dir_tx[slot] = dir == ViewOptions.DATA_TX;
    }

    void unlink(ControlElement toy, int slot) {
        // Clears the saved link and the live references; data_dir_tx is left unchanged.
        toy.options.removeLink(slot);
        toy.linkedValues[slot] = null;
        toy.valuesName[slot] = null;
    }

    /**
     * Appends new Value(type) until the value list is as long as the name list, e.g. three names
     * and one value add two; it never removes values.
     */
    void growValues(int dir, int type) {
        List<String> data = (dir == ViewOptions.DATA_TX ? project.txData : project.rxData)[type];
        List<Value> values = project.values[dir][type];
        while (values.size() < data.size())
            values.add(new Value(type));
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getBTMaster only uses runListener when it creates the master; otherwise it returns
            // the existing master, whose current listener is read next.
            master = ((BlueToothService.MyBinder) service).getBTMaster(runListener);
            oldListener = master.getListener();
            // If the master already had runListener, keeping it as oldListener would make each
            // forwarded event call runListener again without end.
            if (oldListener == runListener) oldListener = null;
            master.setListener(runListener);
            // Tells the master how many fields of each type an incoming frame carries, in the same
            // type order readRxPackage reads.
            master.setRxStructure(project.rxData[0].size(), project.rxData[1].size(), project.rxData[2].size(),
                    project.rxData[3].size(), project.rxData[4].size());
            // The listener mode sets no tx period; send-always uses transPeriodMs and
            // send-on-control uses controlPeriodMs.
            master.setMode(modeOf(project.transMode));
            if (project.transMode == Project.TRANS_MODE_SEND_ALWAYS)
                master.setTxPeriod(project.transPeriodMs);
            else if (project.transMode == Project.TRANS_MODE_SEND_ON_CONTROL)
                master.setTxPeriod(project.controlPeriodMs);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * Listener maps to silent and send-on-control to triggered; any other mode, send-always
     * included, maps to control.
     */
    static int modeOf(int transMode) {
        switch (transMode) {
            case Project.TRANS_MODE_LISTENER:
                return BlueToothMaster.MODE_SILENT;
            case Project.TRANS_MODE_SEND_ON_CONTROL:
                return BlueToothMaster.MODE_TRIGGERED;
            default:
                return BlueToothMaster.MODE_CONTROL;
        }
    }

    /**
     * Adds the tx values type by type, in the order of project.txData.
     */
    void fillTxPackage(BlueToothMaster.TxPackage tx) {
        // Field order is type 0 to 4, then index within each type, the same layout readRxPackage
        // reads back.
        for (int type = 0; type < 5; type++) {
            for (int i = 0; i < project.txData[type].size(); i++) {
                Value v = project.values[ViewOptions.DATA_TX][type].get(i);
                switch (type) {
                    case ViewOptions.DATA_BOOL: tx.add(v.getBoolean()); break;
                    case ViewOptions.DATA_BYTE: tx.add(v.getByte()); break;
                    case ViewOptions.DATA_SHORT: tx.add(v.getShort()); break;
                    case ViewOptions.DATA_INT: tx.add(v.getInt()); break;
                    // The default branch covers type 4, the float fields.
                    default: tx.add(v.getFloat());
                }
            }
        }
    }

    /**
     * Writes each received field into the rx values by index, then lets every control show them.
     */
    void readRxPackage(BlueToothMaster.RxPackage rx) {
        for (int type = 0; type < 5; type++) {
            // The rx getters take the index within the field's own type, not its position in the
            // whole frame.
            for (int i = 0; i < project.rxData[type].size(); i++) {
                Value v = project.values[ViewOptions.DATA_RX][type].get(i);
                switch (type) {
                    case ViewOptions.DATA_BOOL: v.set(rx.getBoolean(i)); break;
                    case ViewOptions.DATA_BYTE: v.set(rx.getByte(i)); break;
                    case ViewOptions.DATA_SHORT: v.set(rx.getShort(i)); break;
                    case ViewOptions.DATA_INT: v.set(rx.getInteger(i)); break;
                    default: v.set(rx.getFloat(i));
                }
            }
        }
        // Controls are notified only after every rx value has been written, so each sees a
        // complete frame.
        for (ControlElement toy : controlView.toys)
            toy.onRxData();
    }

    /**
     * Data pack events are handled here; the rest go on to the listener this one replaced, so
     * the main screen stays right.
     */
    BlueToothMaster.BlueToothEventListener runListener = new BlueToothMaster.BlueToothEventListener() {
        @Override
        public void onPreSend(BlueToothMaster.TxPackage txPackage) {
            // Called by the master before each send; the package carries whatever the tx Values
            // hold at that moment.
            fillTxPackage(txPackage);
        }

        @Override
        public void onReceived(BlueToothMaster.RxPackage rxPackage) {
            readRxPackage(rxPackage);
        }

        @Override
        public void onScannedDevice(List<BluetoothDevice> list, BluetoothDevice newAdd) {
            // Events this activity does not use are passed on so the main screen's listener keeps
            // up with scans and connection changes.
            if (oldListener != null) oldListener.onScannedDevice(list, newAdd);
        }

        @Override
        public void onReceived(byte[] data, int length) {
            if (oldListener != null) oldListener.onReceived(data, length);
        }

        @Override
        public void onScanningStarted() {
            if (oldListener != null) oldListener.onScanningStarted();
        }

        @Override
        public void onScanningFinished() {
            if (oldListener != null) oldListener.onScanningFinished();
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            if (oldListener != null) oldListener.onConnected(device);
        }

        @Override
        public void onDataSent(byte[] data, int length) {
            if (oldListener != null) oldListener.onDataSent(data, length);
        }

        @Override
        public void onDisConnected() {
            if (oldListener != null) oldListener.onDisConnected();
        }

        @Override
        public void onStatisticUpdated(BlueToothMaster.Statistic statistic) {
            if (oldListener != null) oldListener.onStatisticUpdated(statistic);
        }

        @Override
        public void onPowerOn() {
            if (oldListener != null) oldListener.onPowerOn();
        }

        @Override
        public void onPaired() {
            if (oldListener != null) oldListener.onPaired();
        }
    };

    ControlView.ToyListener toyListener = new ControlView.ToyListener() {
        @Override
        public void onToyValueChanged() {
            // Only the send-on-control mode sends on a value change; project.repeatTimes is passed
            // as the repeat count.
            if (master != null && project.transMode == Project.TRANS_MODE_SEND_ON_CONTROL)
                master.trigger(project.repeatTimes);
        }

        @Override
        public void onShowLink(ControlElement tempToy) {
            // In run mode a control can request the link dialog itself.
            showLinkDialog(tempToy);
        }

        @Override
        public void onPicture(boolean ok) {
            Toast.makeText(ControlActivity.this, ok ? "截图已保存" : "截图保存失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Hands the link back to the main screen, saves the project and its snapshot, the logo that
     * the project list shows, and finishes.
     */
    void quit() {
        // Restores the previous listener and chat mode, then drops the reference so toyListener
        // stops triggering sends.
        if (master != null) {
            master.setListener(oldListener);
            master.setMode(BlueToothMaster.MODE_CHAT);
            master = null;
        }
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        // The project is saved before the snapshot, so a failed snapshot does not lose it.
        ObjectFile.saveObject(this, fileName, project);
        // An unlaid-out view has zero size, and Bitmap.createBitmap rejects a zero width or
        // height, so the snapshot is skipped.
        if (controlView.getWidth() > 0 && controlView.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(controlView.getWidth(), controlView.getHeight(), Bitmap.Config.ARGB_8888);
            // Clears the selection and draws in snapshot, non-design state; isForSnap is reset
            // afterwards, but isForDesign is left false.
            controlView.selectToy(-1);
            controlView.isForSnap = true;
            controlView.isForDesign = false;
            controlView.draw(new Canvas(bitmap));
            controlView.isForSnap = false;
            ObjectFile.saveBitmap(bitmap, fileName + ".png");
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the quit tool, so the link is handed back and the project
        // saved either way.
        quit();
    }
}
