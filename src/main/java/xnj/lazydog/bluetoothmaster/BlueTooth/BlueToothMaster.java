/*
 * Drives one Bluetooth link, either classic RFCOMM or BLE GATT, from scanning through connecting
 * to raw or framed data exchange, and reports each event to a BlueToothEventListener. The public
 * methods mostly set flags such as toScan, toConnect, deviceToConnect and new_device.
 * ManagerThread polls those flags every MANAGE_PERIOD ms, opens or closes links and moves the
 * shared state field through IDLE, SCANNING, CONNECTING and CONNECTED. TxThread sends either the
 * queued raw chat bytes or, in the other modes, a TxPackage the listener fills each tx_period.
 * Received bytes come from RxThread reading the socket or from the GATT notification callback;
 * chat mode hands them on in batches, while the other modes parse head/checksum/tail frames out of
 * a ring buffer into an RxPackage.
 */
package xnj.lazydog.bluetoothmaster.BlueTooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import xnj.lazydog.bluetoothmaster.R;

public class BlueToothMaster {
    /**
     * Values of state. gattCallback, the scan receiver, ManagerThread and RxThread all write it,
     * so it changes from several threads.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Modes choose how data moves. In MODE_CHAT, raw bytes are queued by pushSend and received
     * bytes are batched. In the other modes, TxThread sends packed frames and reception goes
     * through readToBuffer. MODE_CONTROL sends one frame each tx_period, MODE_TRIGGERED sends the
     * count set by trigger, and MODE_SILENT sends none.
     */
    public static final int MODE_CHAT = 0;
    public static final int MODE_CONTROL = 1;
    public static final int MODE_SILENT = 2;
    public static final int MODE_TRIGGERED = 3;
    /**
     * Capacity of each package's pack_data array, which holds one frame's bytes.
     */
    private static final int MAX_PACK_SIZE = 8192;
    /**
     * Size of the ring buffer rxBuffer that readToBuffer fills; a single input longer than this is
     * dropped.
     */
    private static final int MAX_BUFFER_SIZE = 20480;
    /**
     * Milliseconds a BLE write may wait for onCharacteristicWrite before ManagerThread releases
     * the waiting sender.
     */
    private static final int SEND_OVER_TIME = 300;
    private final static String TAG = "BlueToothMaster";
    /**
     * Every frame starts with PACK_HEAD and ends with PACK_TAIL; readToBuffer checks both to find
     * frame boundaries in the byte stream.
     */
    private static final byte PACK_HEAD = (byte) 0xA5;
    private static final byte PACK_TAIL = (byte) 0x5A;
    public int state = STATE_IDLE;
    public List<BluetoothDevice> devices;
    BlueToothDeviceAdapter arrayAdapter;
    BluetoothDevice deviceConnected;
    /**
     * deviceToConnect is the target chosen by connect(). ManagerThread copies it into
     * deviceConnected when it starts a connection, and deviceConnected's type then decides how
     * sending and receiving work.
     */
    BluetoothDevice deviceToConnect;
    /**
     * When true, scan results go in through arrayAdapter, which wraps the devices list, so the
     * list and its view update together.
     */
    public boolean runWithArrayAdapter = false;
    String[] namesToFilter;
    ListView lv;
    final BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BlueToothEventListener listener;
    private BroadcastReceiver receiver;
    private ScanCallback callback;
    private Set<BluetoothDevice> bondedDevices;
    private Context context;
    private SharedPreferences uuidPreference;
    private TxPackage txPackage;
    private RxPackage rxPackage;
    private ManagerThread managerThread;
    private TxThread txThread;
    private RxThread rxThread;
    /**
     * Records whether Bluetooth was on at construction. ManagerThread turns the adapter on, and
     * onDestroy turns it off again only if it was off at the start.
     */
    private boolean isPastPowerOn = true;
    /**
     * Set by startScan and consumed by ManagerThread, which starts classic discovery and the BLE
     * scan together and then clears it.
     */
    private boolean toScan = false;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * read_stack counts pending chat-read timers in DelayHandler. tx_period is the frame send
     * interval in ms, 200 by default (STATISTIC_PERIOD / 5), and setTxPeriod clamps it.
     */
    private int read_stack = 0, tx_period = STATISTIC_PERIOD / 5;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic tx_characteristic;
    private BluetoothGattCharacteristic rx_characteristic;
    private int mode = MODE_CHAT;
    /**
     * recvIndex and readIndex are running byte counts, not wrapped positions. Their difference is
     * the number of unparsed bytes, and each count modulo MAX_BUFFER_SIZE gives its slot in
     * rxBuffer.
     */
    private long recvIndex = 0, readIndex = 0, startTime = 0;
    private byte[] rxBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Default frame layout expected from the remote: 8 booleans, 1 byte, 1 short, 2 ints and 3
     * floats. That gives 1 + 1 + 2 + 8 + 12 = 24 data bytes and a 27-byte frame; setRxStructure
     * replaces it.
     */
    private PackageStructure rxStructure = new PackageStructure(8, 1, 1, 2, 3);
    /**
     * Rebuilt by TxPackage.pack from the value counts it holds, every time it packs.
     */
    private PackageStructure txStructure = new PackageStructure(0, 0, 0, 0, 0);
    /**
     * toConnect stays true while a link is wanted; disconnect() clears it, and ManagerThread then
     * tears the link down. new_device marks that a different device was chosen while connected, so
     * ManagerThread closes the current link first.
     */
    private boolean toConnect = false,
            new_device = false;
    /**
     * Raw chat sends waiting for TxThread. pushSend stops adding at 10 entries.
     */
    private List<TxData> txDataQueue = new ArrayList<>();
    private static final int MANAGE_PERIOD = 200;
    private static final int STATISTIC_PERIOD = 1000;
    /**
     * BLE chat bytes gather here until a pause of waitMs, a nearly full buffer or an overflowing
     * chunk makes them go to onReceived.
     */
    private final int RX_BLE_DATA_BUFFER_SIZE = 4096;
    private byte[] rxBLEDataBuffer = new byte[RX_BLE_DATA_BUFFER_SIZE];
    private int rxBLEDataLength = 0;
    /**
     * Time of the last BLE notification. RxThread uses it to detect the pause that ends a chat
     * batch.
     */
    private long lastBLERxTime = 0;
    long lastStatisticTime = 0;
    int statisticCount = 0;
    /**
     * Per-period counters written by send, readBLE, RxThread and readToBuffer, then folded into
     * statistic by updateStatistic. noResponseTime tracks BLE writes that timed out.
     */
    int txCount = 0, rxCount = 0, errCount = 0, noResponseTime = 0;
    Statistic statistic = new Statistic();
    /**
     * GATT events arrive on a binder thread, not on ManagerThread, so they run alongside the
     * worker threads.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w("GATT", "connect--" + newState);
            // Services must be discovered before onServicesDiscovered can look up the service and
            // characteristics.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                state = STATE_CONNECTING;
            }
            // On link loss, notifications are turned off and the GATT handle is closed.
            // disconnect() then clears toConnect so ManagerThread does not open the link again.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (rx_characteristic!=null)
                gatt.setCharacteristicNotification(rx_characteristic, false);
                gatt.close();
                state = STATE_IDLE;
                listener.onDisConnected();
                disconnect();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            Log.w(">>----", "-----");
            for (BluetoothGattService bluetoothGattService : gattServices) {
                List<BluetoothGattCharacteristic> chars = bluetoothGattService.getCharacteristics();
                Log.w("GATT", "service--" + bluetoothGattService.getUuid());
                for (BluetoothGattCharacteristic ch : chars)
                    Log.w("GATT", "   characteristic---" + ch.getUuid());
            }
            Log.w("----", "-----<<");


            // When the link was opened from the settings icon, the service log above is all that
            // is wanted, so the connection is dropped again.
            if (toShowUUIDDialog) {
                disconnect();
                return;
            }
            // Index 0 is the service, index 1 the entry stored as tx_char and index 2 the one
            // stored as rx_char. Here index 2 is used for writing and index 1 for notifications;
            // with the defaults, both name the same characteristic.
            String[] uuids = getUUIDByMAC(gatt.getDevice().getAddress());
            service = gatt.getService(UUID.fromString(uuids[0]));
            if (service == null)
                disconnect();
            else {
                tx_characteristic = service.getCharacteristic(UUID.fromString(uuids[2]));
                rx_characteristic = service.getCharacteristic(UUID.fromString(uuids[1]));
                // Without both characteristics the link cannot carry data, so it is dropped.
                if (tx_characteristic == null || rx_characteristic == null)
                    disconnect();
                else {
                    // Notifications must be enabled both locally and on the remote. The 0x2902
                    // descriptor is the standard Client Characteristic Configuration, and writing
                    // 0x01 0x00 to it turns notifications on.
                    boolean n = gatt.setCharacteristicNotification(rx_characteristic, true);
                    state = STATE_CONNECTED;
                    BluetoothGattDescriptor descriptor = rx_characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    byte[] val = new byte[]{0x01, 0x00};
                    if (descriptor != null) {
                        descriptor.setValue(val);
                        Log.w(TAG, "onServicesDiscovered: " + n + "  " + gatt.writeDescriptor(descriptor));
                    }
                    listener.onConnected(deviceConnected);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // send() waits on sendLock after each chunk; this wakes it so the next chunk can be
            // written.
            synchronized (sendLock) {
                sendLock.notify();

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Stamps the arrival time so RxThread can flush the chat buffer after waitMs of
            // silence.
            lastBLERxTime = SystemClock.uptimeMillis();
            readBLE(characteristic.getValue(), characteristic.getValue().length);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.w("MTU", "mtu: " + mtu);
            // The ATT header takes 3 bytes of each packet, so the usable write payload is mtu - 3.
            // For example, the minimum MTU of 23 gives 20, the starting value.
            MAX_BLE_BUFFER_LENGTH = mtu - 3;
        }
    };
    /**
     * Largest chunk send() puts in one BLE write. It starts at 20 and follows onMtuChanged.
     */
    private int MAX_BLE_BUFFER_LENGTH = 20;
    /**
     * A Handler built here is bound to the looper of the thread running the constructor, so its
     * messages run on that thread.
     */
    private DelayHandler recHandler = new DelayHandler();
    /**
     * sendLock pairs each BLE write with its completion callback or timeout. socket_out_lock keeps
     * classic writes and socket closing from overlapping.
     */
    private final Object sendLock = new Object();
    private final Object socket_out_lock = new Object();
    /**
     * Frames still to send in the framed modes. TxThread resets it on every loop for CONTROL and
     * SILENT, and trigger() sets it for TRIGGERED.
     */
    private int leftTxTimes = 0;
    boolean isFilterDevice = false;
    private long lastSendTime;
    /**
     * Silence in ms that ends a chat receive batch, used for both BLE and classic links.
     */
    int waitMs = 50;
    /**
     * True while send() waits for a BLE write callback; ManagerThread releases the wait after
     * SEND_OVER_TIME.
     */
    private boolean isWritingBusy = false;
    /**
     * Set by the device settings icon and cleared by the connect button. While it is true, a BLE
     * connection only logs its services and then drops.
     */
    boolean toShowUUIDDialog=false;

    /**
     * The context must be an Activity: the constructor may request coarse location (needed for
     * scanning on API 23 and up) and finishes the Activity when no adapter exists. It takes the
     * adapter from BluetoothManager, falling back to the default adapter. It then sets up the scan
     * callback and the receiver and starts the three worker threads, which loop until onDestroy.
     */
    public BlueToothMaster(Context context, BlueToothEventListener listener) {
        this.mode = MODE_CHAT;
        this.context = context;
        this.listener = listener;
        if (Build.VERSION.SDK_INT>=23) {
            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},12);
            }

        }
        initUUIDList(context);
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        if (adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
        } else {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
                scanner = adapter.getBluetoothLeScanner();
        }
        // Without an adapter the constructor returns early, before devices, the callbacks and the
        // threads are created.
        if (adapter == null) {
            Toast.makeText(context, "手机蓝牙状态异常", Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
            return;
        }
        isPastPowerOn = adapter.isEnabled();
        devices = new ArrayList<>();
        // Handles BLE scan results. Null devices, devices of unknown type, duplicates and, when
        // filtering is on, names that fail the filter are skipped; classic discovery results go
        // through the receiver below with the same checks.
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (device == null || device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN || devices.contains(device)) {
                    return;
                }
                if (isFilterDevice && !canPassFilter(device.getName())) {
                    return;
                }
                // arrayAdapter wraps devices, so adding through it updates both the list and the
                // view.
                if (runWithArrayAdapter && arrayAdapter != null) {
                    arrayAdapter.add(device);
                } else {
                    devices.add(device);
                }
                int rssi = result.getRssi();
                Log.w("SCAN BLE", device.getName() + "   " + rssi + "  " + isFilterDevice + "  ");
                if (listener != null) {
                    listener.onScannedDevice(devices, device);
                }

            }
        };
        // Handles classic discovery results, the end of discovery and bonding changes.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN && !devices.contains(device)) {
                        if (isFilterDevice && !canPassFilter(device.getName()))
                            return;
                        if (runWithArrayAdapter && arrayAdapter != null) {
                            arrayAdapter.add(device);
                        } else {
                            devices.add(device);
                        }
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                        Log.w("SCAN", device.getName() + "   " + rssi + "  " + isFilterDevice + "  ");
                        if (listener != null) {
                            listener.onScannedDevice(devices, device);
                        }
                    }
                }
                // The end of classic discovery also stops the BLE scan, so both scans finish
                // together and state returns to IDLE.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    adapter.getBluetoothLeScanner().stopScan(callback);
                    if (scanner != null) {
                        scanner.stopScan(callback);
                    }
                    for (BluetoothDevice d : devices) {
                        Log.w("DEVICE", d.getName() + "  " + d.getAddress() + "  " + d.getType());
                    }
                    state = STATE_IDLE;
                    if (listener != null)
                        listener.onScanningFinished();
                }
                // Reports the outcome of a createBond started by connect for an unbonded classic
                // device.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int n = device.getBondState();
                    if (n == BluetoothDevice.BOND_NONE) {
                        Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
                    }
                    if (n == BluetoothDevice.BOND_BONDED) {
                        listener.onPaired();
                        Toast.makeText(context, "配对成功", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered here and unregistered in onDestroy.
        context.registerReceiver(receiver, filter);
        txPackage = new TxPackage();
        rxPackage = new RxPackage();
        managerThread = new ManagerThread();
        txThread = new TxThread();
        rxThread = new RxThread();
        // All three threads start at once and loop until onDestroy clears their isr flags.
        managerThread.start();
        txThread.start();
        rxThread.start();
    }

    /**
     * Works only in MODE_TRIGGERED. leftTxTimes becomes length + 1, so trigger(3) lets TxThread
     * send 4 frames, one per tx_period, the first one at once.
     */
    public void trigger(int length) {
        if (mode == MODE_TRIGGERED) {
            leftTxTimes = length + 1;
        }
    }

    /**
     * UUIDs are stored per MAC address in SharedPreferences under the keys mac.service,
     * mac.tx_char and mac.rx_char. Missing keys fall back to fixed defaults, with the same default
     * for both characteristics.
     */
    public String[] getUUIDByMAC(String mac) {
        String[] uuids = new String[3];
        uuids[0] = uuidPreference.getString(mac + ".service", "0000ffe0-0000-1000-8000-00805f9b34fb");
        uuids[1] = uuidPreference.getString(mac + ".tx_char", "0000ffe1-0000-1000-8000-00805f9b34fb");
        uuids[2] = uuidPreference.getString(mac + ".rx_char", "0000ffe1-0000-1000-8000-00805f9b34fb");
        Log.w(TAG, "getUUIDByMAC: " + uuids[0] + "\n" + uuids[1] + "\n" + uuids[2]);
        return uuids;
    }

    /**
     * apply() writes to disk asynchronously, but getUUIDByMAC sees the new values in memory at
     * once.
     */
    public void putUUID(String MAC, String uuids, String tx_char, String rx_char) {
        Log.w(TAG, "putUUID: " + MAC + "\n" + uuids + "\n" + tx_char + "\n" + rx_char);
        uuidPreference.edit().putString(MAC + ".service", uuids)
                .putString(MAC + ".tx_char", tx_char)
                .putString(MAC + ".rx_char", rx_char)
                .apply();
    }

    private void initUUIDList(Context context) {
        uuidPreference = context.getSharedPreferences("uuid_list", Context.MODE_PRIVATE);
    }

    /**
     * Names are split on single spaces. A null or empty string still switches filtering on or off
     * but keeps the previous name list.
     */
    public void setDeviceFilter(boolean isFilter, final String namesToFilter) {

        isFilterDevice = isFilter;
        Log.w(TAG, "setDeviceFilter: " + isFilter);
        if (namesToFilter != null && namesToFilter.length() > 0) {
            this.namesToFilter = namesToFilter.split(" ");
            for (String s : this.namesToFilter) {
                Log.w(TAG, "setDeviceFilter:" + s + "   " + s.length());
            }
        }

    }

    /**
     * A name passes when it contains any non-empty filter word, ignoring case; for example, the
     * filter "hc ble" passes "HC-05". It returns false when filtering is off or the device name is
     * null, though callers ask only when filtering is on.
     */
    private boolean canPassFilter(String device_name) {
        boolean pass = false;
        if (!isFilterDevice) {
            return false;
        }
        if (device_name != null && namesToFilter != null && namesToFilter.length > 0) {
            for (String name : namesToFilter) {
                if (name.length() > 0 && device_name.toUpperCase().contains(name.toUpperCase()))
                    pass = true;
            }
        }
        return pass;
    }

    /**
     * Must match what the remote sends. readToBuffer cuts frames by its packLength, and
     * RxPackage.unpack rejects data of any other length.
     */
    public void setRxStructure(int numOfBool, int numOfByte, int numOfShort, int numOfInt, int numOfFloat) {
        this.rxStructure = new PackageStructure(numOfBool, numOfByte, numOfShort, numOfInt, numOfFloat);
    }

    public void setListener(BlueToothEventListener listener) {
        this.listener = listener;
    }

    public BlueToothEventListener getListener() {
        return this.listener;
    }

    /**
     * After this, scan results and the connected device go through the adapter, which shows each
     * device as a row with connect and settings controls.
     */
    public void linkListView(ListView lv, int item_layout_id, int bt_classic_id, int bt_le_id, int connect_id, int disconnect_id) {
        arrayAdapter = new BlueToothDeviceAdapter(item_layout_id, bt_classic_id, bt_le_id, connect_id, disconnect_id);
        runWithArrayAdapter = true;
        lv.setDividerHeight(0);
        lv.setAdapter(arrayAdapter);
        this.lv = lv;
    }

    /**
     * Plays big_small and then big_small_2 on the same view, chaining them through the end
     * listener.
     */
    void bigSmall(View view) {
        Animation anim = AnimationUtils.loadAnimation(context,R.anim.big_small);
        Animation anim2 = AnimationUtils.loadAnimation(context,R.anim.big_small_2);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    public Statistic getStatistic() {
        return statistic;
    }

    /**
     * Only sets flags; ManagerThread starts the actual scan on its next pass. The device list is
     * cleared, but a connected device is put back so it stays listed.
     */
    public void startScan() {
        startTime = SystemClock.uptimeMillis();
        if (!toScan)
            toScan = true;
        if (runWithArrayAdapter && arrayAdapter != null) {
            arrayAdapter.clear();
        } else
            devices.clear();
        if (state == STATE_CONNECTED) {
            if (runWithArrayAdapter) {
                if (arrayAdapter != null)
                    arrayAdapter.add(deviceConnected);
                else
                    devices.add(deviceConnected);
            } else
                devices.add(deviceConnected);
        }

        state = STATE_SCANNING;
    }

    /**
     * createBond runs asynchronously; its result arrives as ACTION_BOND_STATE_CHANGED in the
     * receiver.
     */
    private void requestBondDevice(BluetoothDevice device) {
        Log.w("DEVICE", "bond:" + device.getName());
        device.createBond();
    }

    /**
     * BLE devices and bonded classic devices are queued for ManagerThread, and scanning stops. An
     * unbonded classic device is bonded first and has to be connected again after pairing.
     * Choosing another device while connected sets new_device, so the old link closes before the
     * new one opens.
     */
    public void connect(BluetoothDevice device) {

        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getBondState() == BluetoothDevice.BOND_BONDED) {
            toConnect = true;
            if (state == STATE_CONNECTED && deviceToConnect != null && deviceToConnect != device) {
                new_device = true;
            }
            deviceToConnect = device;
            stopScan();
        } else {
            disconnect();
            requestBondDevice(device);
        }
        Log.w("CON", "new connection");
    }

    /**
     * Only clears the request; ManagerThread sees toConnect false and closes the link on its next
     * pass.
     */
    public void disconnect() {
        Log.w("DIS", "cancel");
        toConnect = false;
    }

    public void stopScan() {
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /**
     * Bytes are dropped silently unless the link is connected, the mode is MODE_CHAT and fewer
     * than 10 entries are queued. TxThread sends the queue within about 50 ms, and until then the
     * array is held by reference.
     */
    public void pushSend(byte[] bytes, int length) {
        if (state != STATE_CONNECTED)
            return;
        if (txDataQueue.size() >= 10)
            return;
        if (mode != MODE_CHAT)
            return;
        synchronized (txDataQueue) {
            txDataQueue.add(new TxData(bytes, length));
        }
    }

    public void setMode(int mode) {
        this.mode = mode;

    }

    /**
     * The length is cut to the array size. BLE data goes out in chunks no longer than
     * MAX_BLE_BUFFER_LENGTH, each waiting on sendLock until onCharacteristicWrite or
     * ManagerThread's timeout wakes it. Classic data goes to the socket stream in one write. Bytes
     * are counted as sent before the link type is checked.
     */
    private void send(byte[] bytes, int length) {
        SystemClock.uptimeMillis();
        if (bytes.length < length) {
            length = bytes.length;
        }

        if (state != STATE_CONNECTED) {
            return;
        } else {
            txCount += length;
        }
        if (deviceConnected == null)
            return;
        if (deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (tx_characteristic == null) {
                return;
            } else {
                synchronized (sendLock) {
                    // write in chunks of at most one BLE payload, waiting for each write callback
                    for (int i = 0, start = 0; start < length; start += i) {
                        this.isWritingBusy = true;
                        this.lastSendTime = SystemClock.uptimeMillis();
                        // For example, 45 bytes with a 20-byte limit go out as chunks of 20, 20
                        // and 5.
                        i = length - start;
                        i = i > MAX_BLE_BUFFER_LENGTH ? MAX_BLE_BUFFER_LENGTH : i;
                        byte[] data = new byte[i];
                        System.arraycopy(bytes, start, data, 0, i);
                        tx_characteristic.setValue(data);
                        gatt.writeCharacteristic(tx_characteristic);
                        try {
                            sendLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isWritingBusy = false;
                    }
                }
            }
        } else {
            // Holding this lock keeps disconnectDevice from closing the socket in the middle of a
            // write.
            synchronized (socket_out_lock) {
                if (outputStream == null || !socket.isConnected()) {
                    return;
                }
                try {
                    outputStream.write(bytes, 0, length);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * In MODE_CHAT, notifications are joined in rxBLEDataBuffer. A chunk that would overflow first
     * flushes what is held, and the buffer is also flushed once fewer than MAX_BLE_BUFFER_LENGTH
     * bytes stay free; with 20-byte chunks it flushes after 204 chunks, at 4080 > 4076 bytes.
     * Other modes parse frames instead.
     */
    private void readBLE(byte[] data, int length) {
        rxCount += length;
        if (mode == MODE_CHAT) {
            // RxThread flushes the same buffer after a pause, so both hold its lock
            synchronized (rxBLEDataBuffer) {
            if (rxBLEDataLength > 0 && rxBLEDataLength + length > RX_BLE_DATA_BUFFER_SIZE) {
                listener.onReceived(rxBLEDataBuffer, rxBLEDataLength);
                rxBLEDataLength = 0;
            }
            if (length > 0 && rxBLEDataLength + length <= RX_BLE_DATA_BUFFER_SIZE) {
                System.arraycopy(data, 0, rxBLEDataBuffer, rxBLEDataLength, length);
                rxBLEDataLength += length;
            }
            if (rxBLEDataLength > RX_BLE_DATA_BUFFER_SIZE - MAX_BLE_BUFFER_LENGTH) {
                listener.onReceived(rxBLEDataBuffer, rxBLEDataLength);
                rxBLEDataLength = 0;
            }
            }
        } else {
            readToBuffer(data, length);
        }
    }

    /**
     * BLE opens GATT with autoConnect true and completes through gattCallback. Classic opens an
     * RFCOMM socket to the standard Serial Port Profile UUID, and connect() blocks ManagerThread
     * until it succeeds or throws. It returns false in every case.
     */
    private boolean connectDevice(BluetoothDevice device) {
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            Log.w("BEL", "connect");
            gatt = device.connectGatt(context, true, gattCallback);
        } else {
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                if (socket != null) {
                    socket.connect();
                } else {
                    Log.w("Connct", "error");
                }
            } catch (IOException e) {
                // A failed classic connect reports a disconnection and clears toConnect, so
                // ManagerThread does not retry on its own.
                e.printStackTrace();
                // the attempt failed: its socket is closed and the link ends, as when it drops
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                state = STATE_IDLE;
                listener.onDisConnected();
                disconnect();
            }
        }
        return false;
    }

    /**
     * Closes the GATT handle for BLE or, under socket_out_lock, the classic socket. Closing the
     * socket makes a blocked read in RxThread throw.
     */
    private boolean disconnectDevice(BluetoothDevice device) {
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (rx_characteristic != null) {
                gatt.setCharacteristicNotification(rx_characteristic, false);
            }
            gatt.close();
            gatt.disconnect();
        } else {
            synchronized (socket_out_lock) {
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Resets the totals only; the per-period counters keep counting into the next update.
     */
    public void clearStatistic() {
        statistic.tx = 0;
        statistic.rx = 0;
        statistic.txRate = 0;
        statistic.rxRate = 0;
        statistic.error = 0;
        statistic.errorRate = 0;
    }

    /**
     * Runs from ManagerThread while connected. Totals add this period's counts, and each rate
     * moves halfway toward this period's per-second value, dropping straight to zero when the
     * period had none. For example, txRate 400 and 1000 bytes in 1000 ms give 400 + (1000 - 400) /
     * 2 = 700. The first call only records the time.
     */
    private void updateStatistic() {
        long current = SystemClock.uptimeMillis();
        int delta;
        if (lastStatisticTime != 0) {
            delta = (int) (current - lastStatisticTime);
            statistic.tx += txCount;
            statistic.rx += rxCount;
            statistic.error += errCount;
            if (delta > 0) {
                int k = txCount * 1000 / delta;
                statistic.txRate += (k - statistic.txRate) / 2;
                if (k == 0)
                    statistic.txRate = 0;
                k = rxCount * 1000 / delta;
                statistic.rxRate += (k - statistic.rxRate) / 2;
                if (k == 0)
                    statistic.rxRate = 0;
                k = errCount * 1000 / delta;
                statistic.errorRate += (k - statistic.errorRate) / 2;
                if (k == 0)
                    statistic.errorRate = 0;
            }

            if (listener != null) {
                listener.onStatisticUpdated(statistic);
            }
            txCount = 0;
            rxCount = 0;
            errCount = 0;
        }
        lastStatisticTime = current;
    }

    /**
     * Clamped to 10..10000 ms; for example, 5 becomes 10.
     */
    public void setTxPeriod(int period) {
        tx_period = period;
        if (tx_period < 10)
            tx_period = 10;
        if (tx_period > 10000)
            tx_period = 10000;
    }

    public void setWaitMs(int ms) {
        this.waitMs = ms;
    }

    /**
     * Closes an open link, stops the BLE scan and the threads, and turns Bluetooth off if it was
     * off at construction. Only ManagerThread is joined; the other two end on their next loop.
     */
    public void onDestroy(Context context) {
        if (state == STATE_CONNECTED && deviceConnected != null)
            disconnectDevice(deviceConnected);
        context.unregisterReceiver(receiver);
        if (scanner != null)
            scanner.stopScan(callback);
        managerThread.isr = false;
        txThread.isr = false;
        rxThread.isr = false;
        try {
            managerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!isPastPowerOn) {
            if (adapter != null)
                adapter.disable();
        }
    }

    // ring buffer; a package is head, data, checksum, tail
    private void readToBuffer(byte[] data, int length) {
        // Input longer than the whole ring is dropped.
        if (length > MAX_BUFFER_SIZE) {
            return;
        }

        // Copies in one piece or, when the data would pass the end, in two. For example, slot
        // 20470 with 20 bytes puts 10 at the end and 10 at the start.
        if (recvIndex % MAX_BUFFER_SIZE + length < MAX_BUFFER_SIZE) {
            System.arraycopy(data, 0, rxBuffer, (int) (recvIndex % MAX_BUFFER_SIZE), length);
        } else {
            int l = MAX_BUFFER_SIZE - (int) (recvIndex % MAX_BUFFER_SIZE);
            System.arraycopy(data, 0, rxBuffer, (int) (recvIndex % MAX_BUFFER_SIZE), l);
            System.arraycopy(data, l, rxBuffer, 0, length - l);
        }

        recvIndex += length;
        // Each pass needs a full frame of unread bytes. A head or tail mismatch moves on by one
        // byte to resynchronize, while a checksum mismatch skips the whole frame; both count as
        // errors.
        while (recvIndex - readIndex >= rxStructure.packLength) {
            int index_now = (int) (readIndex % MAX_BUFFER_SIZE), index_after;
            // The tail is checked at readIndex + packLength - 1, so a frame only matches at
            // exactly the expected length.
            if (rxBuffer[index_now] != PACK_HEAD || rxBuffer[(int) ((readIndex + rxStructure.packLength - 1) % MAX_BUFFER_SIZE)] != PACK_TAIL) {
                errCount++;
                readIndex += 1;
                continue;
            }
            index_after = (index_now + 1) % MAX_BUFFER_SIZE;
            String str = "";
            int sum = 0;
            for (int i = 0; i < rxStructure.packDataLength; i++) {
                str = str.concat(String.format(Locale.getDefault(), " %2X", rxBuffer[index_after] & 0xFF));
                sum += rxBuffer[index_after] & 0xFF;
                if (++index_after >= MAX_BUFFER_SIZE)
                    index_after -= MAX_BUFFER_SIZE;
            }
            // The checksum is the low byte of the sum of the data bytes, as TxPackage.pack
            // computes it; for example, data 0x10 0xF5 sums to 0x105, giving 0x05.
            if ((sum & 0xFF) == (rxBuffer[index_after] & 0xFF)) {
                // Data starts one byte past the head and may wrap around the ring; getData copies
                // it out in one or two parts.
                rxPackage.getData(rxBuffer, (index_now + 1) % MAX_BUFFER_SIZE, rxStructure.packDataLength);
                rxPackage.unpack();
                listener.onReceived(rxPackage);
                readIndex += rxStructure.packLength;
            } else {
                errCount++;
                readIndex += rxStructure.packLength;
            }
        }
    }

    /**
     * Callbacks come from several threads: ManagerThread, TxThread, RxThread, the GATT binder
     * thread, and the main thread for the receiver and DelayHandler. Any view changes therefore
     * have to be posted to the main thread.
     */
    public interface BlueToothEventListener {
        void onScanningStarted();

        void onScanningFinished();

        void onConnected(BluetoothDevice device);

        void onDisConnected();

        void onScannedDevice(List<BluetoothDevice> devices, BluetoothDevice device);

        void onPowerOn();

        void onReceived(RxPackage rxPackage);

        void onReceived(byte[] bytes, int length);

        void onPreSend(TxPackage txPackage);

        void onPaired();

        void onDataSent(byte[] bytes, int length);

        void onStatisticUpdated(Statistic statistic);
    }

    /**
     * The listener adds values in onPreSend, and pack lays them out in pack_data.
     */
    public class TxPackage {
        byte[] pack_data = new byte[MAX_PACK_SIZE];
        int pack_length = 0;
        List<Boolean> booleans = new ArrayList<>();
        List<Byte> bytes = new ArrayList<>();
        List<Short> shorts = new ArrayList<>();
        List<Integer> integers = new ArrayList<>();
        List<Float> floats = new ArrayList<>();

        /**
         * Clears only the value lists; the next pack overwrites pack_data.
         */
        void clear() {
            booleans.clear();
            bytes.clear();
            shorts.clear();
            integers.clear();
            floats.clear();
        }

        public void add(boolean b) {
            booleans.add(b);
        }

        public void add(byte b) {
            bytes.add(b);
        }

        public void add(short s) {
            shorts.add(s);
        }

        public void add(int integer) {
            integers.add(integer);
        }

        public void add(float f) {
            floats.add(f);
        }

        /**
         * The layout is: head, then booleans as bits (lowest bit first, 8 per byte), then bytes,
         * then shorts, ints and floats little-endian, then the low byte of the sum of everything
         * after the head, then tail. For example, booleans true, false, true and the short 0x0102
         * give A5 05 02 01 08 5A.
         */
        void pack() {
            pack_data[0] = PACK_HEAD;
            int index_now = 0, sum = 0, byte_i = -1;
            txStructure = new PackageStructure(booleans.size(), bytes.size(), shorts.size(), integers.size(), floats.size());
            for (int i = 0; i < booleans.size(); i++) {
                byte_i = i / 8;
                int bit_i = i % 8;
                if (bit_i == 0) {
                    pack_data[byte_i + 1] = 0;
                }
                if (booleans.get(i)) {
                    pack_data[byte_i + 1] = (byte) (pack_data[byte_i + 1] | (1 << bit_i));
                }
            }
            // With no booleans, byte_i stays -1, so the data starts at index 1 right after the
            // head; otherwise it starts after the last boolean byte.
            index_now = byte_i + 2;

            for (int i = 0; i < bytes.size(); i++) {
                pack_data[index_now++] = bytes.get(i);
            }
            for (int i = 0; i < shorts.size(); i++) {
                short tmp = shorts.get(i);
                pack_data[index_now++] = (byte) (tmp & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 8) & 0xFF);
            }
            for (int i = 0; i < integers.size(); i++) {
                int tmp = integers.get(i);
                pack_data[index_now++] = (byte) (tmp & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 8) & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 16) & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 24) & 0xFF);

            }
            for (int i = 0; i < floats.size(); i++) {
                // Floats are sent as their IEEE 754 bit pattern and rebuilt with intBitsToFloat on
                // receipt.
                int tmp = Float.floatToRawIntBits(floats.get(i));
                pack_data[index_now++] = (byte) (tmp & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 8) & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 16) & 0xFF);
                pack_data[index_now++] = (byte) ((tmp >> 24) & 0xFF);
            }

            for (int i = 1; i < index_now; i++) {
                sum += pack_data[i] & 0xFF;
            }
            pack_data[index_now++] = (byte) ((sum & 0xFF));
            pack_data[index_now++] = PACK_TAIL;
            pack_length = index_now;
        }
    }

    /**
     * Filled by readToBuffer from a checked frame. The getters return false or 0 for an index past
     * what was unpacked.
     */
    public class RxPackage {
        byte[] pack_data = new byte[MAX_PACK_SIZE];
        int pack_length = 0;
        List<Boolean> booleans = new ArrayList<>();
        List<Byte> bytes = new ArrayList<>();
        List<Short> shorts = new ArrayList<>();
        List<Integer> integers = new ArrayList<>();
        List<Float> floats = new ArrayList<>();
        /**
         * Read position in pack_data while unpack runs.
         */
        int rdIndex;

        void clear() {
            booleans.clear();
            bytes.clear();
            shorts.clear();
            integers.clear();
            floats.clear();
        }

        public boolean getBoolean(int i) {
            if (i < booleans.size())
                return booleans.get(i);
            else
                return false;
        }

        public byte getByte(int i) {
            if (i < bytes.size())
                return bytes.get(i);
            else
                return 0;
        }

        public short getShort(int i) {
            if (i < shorts.size())
                return shorts.get(i);
            else
                return 0;
        }

        public int getInteger(int i) {
            if (i < integers.size())
                return integers.get(i);
            else
                return 0;
        }

        public float getFloat(int i) {
            if (i < floats.size())
                return floats.get(i);
            else
                return 0;
        }

        /**
         * index is a slot in the ring buffer data; if the range passes the end, the rest is taken
         * from its start. An index past the end leaves the previous contents and length.
         */
        void getData(byte[] data, int index, int length) {
            if (index + length <= data.length) {
                System.arraycopy(data, index, pack_data, 0, length);
                pack_length = length;
            } else if (index < data.length) {
                int tmp_l = data.length - index;
                System.arraycopy(data, index, pack_data, 0, tmp_l);
                System.arraycopy(data, 0, pack_data, tmp_l, length - tmp_l);
                pack_length = length;
            } else
                return;

        }

        /**
         * Reads the fields back in the order pack writes them, using rxStructure's counts. Data of
         * any other length leaves the lists empty, so the getters return defaults.
         */
        void unpack() {
            clear();
            if (pack_length != rxStructure.packDataLength) {
                return;
            }
            rdIndex = 0;
            if (rxStructure.numBoolean > 0) {
                int i;
                for (i = 0; i < rxStructure.numBoolean; i++) {
                    int byte_i = i / 8;
                    int bit_i = i % 8;
                    booleans.add((pack_data[byte_i] & (1 << bit_i)) != 0);
                    // rdIndex ends on the last boolean byte and then steps past it; for example,
                    // 10 booleans use bytes 0 and 1, and the bytes field starts at 2.
                    rdIndex = byte_i;
                }
                rdIndex++;
            }
            for (int i = 0; i < rxStructure.numByte; i++) {
                bytes.add(pack_data[rdIndex++]);
            }
            for (int i = 0; i < rxStructure.numShort; i++) {
                short tmp = (short) (pack_data[rdIndex++] & 0xFF);
                // The & 0xFF masks keep the sign of each byte from spreading into the higher bits.
                tmp |= (short) ((pack_data[rdIndex++] & 0xFF) << 8);
                shorts.add(tmp);

            }
            for (int i = 0; i < rxStructure.numInteger; i++) {
                int tmp = pack_data[rdIndex++] & 0xFF;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 8;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 16;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 24;
                integers.add(tmp);
            }
            for (int i = 0; i < rxStructure.numFloat; i++) {
                int tmp = pack_data[rdIndex++] & 0xFF;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 8;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 16;
                tmp |= (pack_data[rdIndex++] & 0xFF) << 24;
                floats.add(Float.intBitsToFloat(tmp));
            }
        }
    }

    /**
     * tx, rx and error are running totals, and the rates are smoothed per-second values.
     * updateStatistic and ManagerThread write the single instance that listeners receive.
     */
    public class Statistic {
        public int tx, rx, txRate, rxRate, error, errorRate;
    }

    /**
     * packDataLength counts the booleans rounded up to whole bytes, plus 1, 2, 4 and 4 bytes for
     * each byte, short, int and float. packLength adds the head, checksum and tail; for example, 9
     * booleans and 1 float give 2 + 4 = 6 data bytes and a 9-byte frame.
     */
    public class PackageStructure {
        int numBoolean = 0, numInteger = 0, numByte = 0, numShort = 0, numFloat = 0, packLength = 3, packDataLength = 0;

        /**
         * Takes the counts in the order booleans, bytes, shorts, ints, floats, so the array needs
         * at least five entries.
         */
        public PackageStructure(int[] nums) {

            numBoolean = nums[0];
            numByte = nums[1];
            numShort = nums[2];
            numInteger = nums[3];
            numFloat = nums[4];
            packDataLength = ((nums[0] + 7) / 8) + nums[1] + nums[2] * 2 + nums[3] * 4 + nums[4] * 4;
            packLength = packDataLength + 3;
        }

        public PackageStructure(int numOfBool, int numOfByte, int numOfShort, int numOfInt, int numOfFloat) {
            numBoolean = numOfBool;
            numByte = numOfByte;
            numShort = numOfShort;
            numInteger = numOfInt;
            numFloat = numOfFloat;
            packDataLength = ((numOfBool + 7) / 8) + numOfByte + numOfShort * 2 + numOfInt * 4 + numOfFloat * 4;
            packLength = packDataLength + 3;
        }
    }

    /**
     * Polls every 10 ms. For BLE it only flushes chat data once waitMs passes with no
     * notification; for classic links it does the blocking socket reads itself.
     */
    class RxThread extends Thread {
        boolean isr = true;
        int length = 0, dLength = 0;
        final int TMP_RX_BUFFER = 8192;
        /**
         * Chat data is handed on once more than half the buffer, 4096 bytes, is held.
         */
        int TMP_RX_THRES = TMP_RX_BUFFER / 2;
        byte[] tmpRxBuffer = new byte[TMP_RX_BUFFER], dRxBuffer = new byte[TMP_RX_BUFFER];

        RxThread() {

        }

        /**
         * Hands on whatever is held and empties the buffer.
         */
        void onChatRecv() {
            // called from this thread and from recHandler on the main thread
            synchronized (tmpRxBuffer) {
                listener.onReceived(tmpRxBuffer, length);
                length = 0;
            }
        }

        @Override
        public void run() {
            while (isr) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (state == STATE_CONNECTED && deviceConnected != null) {
                    if (deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        synchronized (rxBLEDataBuffer) {
                        if (mode == MODE_CHAT && rxBLEDataLength > 0 && SystemClock.uptimeMillis() - lastBLERxTime > waitMs) {
                            listener.onReceived(rxBLEDataBuffer, rxBLEDataLength);
                            rxBLEDataLength = 0;
                        }
                        }
                    } else {
                        dLength = 0;
                        // A missing stream or closed socket reports the loss and sets IDLE, so
                        // later passes skip reading.
                        if (inputStream == null || !socket.isConnected()) {
                            state = STATE_IDLE;
                            listener.onDisConnected();
                            Log.w("CONN", "lost");

                        } else {
                            try {
                                // Arms a waitMs timer before each read. If no later read starts
                                // before it fires, DelayHandler flushes the chat buffer, so a
                                // pause in incoming data ends a batch.
                                recHandler.readStarted(SystemClock.uptimeMillis());
                                // read blocks until data arrives or the socket closes.
                                dLength = inputStream.read(dRxBuffer);
                                rxCount += dLength;
                            } catch (IOException e) {
                                e.printStackTrace();
                                state = STATE_IDLE;
                                listener.onDisConnected();
                                Log.w("CONN", "lost");
                                // When switching to another device, the request is kept so
                                // ManagerThread can connect the new one.
                                if (!new_device)
                                    disconnect();

                            }
                        }
                        if (dLength > 0) {
                            if (mode == MODE_CHAT) {
                                synchronized (tmpRxBuffer) {
                                // A read that would overflow flushes first; for example, 4000
                                // bytes held plus 4500 read is more than 8192.
                                if (length + dLength > TMP_RX_BUFFER)
                                    onChatRecv();
                                System.arraycopy(dRxBuffer, 0, tmpRxBuffer, length, dLength);
                                length += dLength;
                                if (length > TMP_RX_THRES)
                                    onChatRecv();
                                }
                            } else
                                readToBuffer(dRxBuffer, dLength);
                        }
                    }
                }
            }
        }
    }

    /**
     * Its methods run on the thread that built the master, while RxThread calls readStarted, so
     * both methods synchronize on the handler. Each read adds to read_stack and schedules a
     * message, and only the message that brings it back to zero flushes; that happens waitMs after
     * the most recent read.
     */
    @SuppressLint("HandlerLeak")
    class DelayHandler extends Handler {
        long start_time;

        synchronized void readStarted(long start_time) {
            if (mode == MODE_CHAT) {
                read_stack++;
                this.start_time = start_time;
                sendEmptyMessageDelayed(1, waitMs);
            }
        }

        void sendStarted() {
            sendEmptyMessageDelayed(2, SEND_OVER_TIME);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            if (msg.what == 1) {
                read_stack--;
                if (read_stack == 0)
                    rxThread.onChatRecv();
            }
        }
    }

    /**
     * In MODE_CHAT it sends the raw queue every 50 ms. In the other modes it counts time in steps
     * of at most 50 ms and sends one frame whenever tx_count reaches tx_period, so mode and period
     * changes take effect within one step.
     */
    class TxThread extends Thread {
        boolean isr = true;
        int tx_count = 0, max_step = 50, delta = 0;

        @Override
        public void run() {

            while (isr) {
                if (mode == MODE_CHAT) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (state == STATE_CONNECTED) {
                        sendQueue();
                    }
                } else {
                    switch (mode) {
                        case MODE_CONTROL: {
                            // CONTROL keeps one frame pending on every loop, so frames go out
                            // continuously. SILENT keeps none, and TRIGGERED leaves the count set
                            // by trigger().
                            leftTxTimes = 1;
                        }
                        break;
                        case MODE_TRIGGERED: {

                        }
                        break;
                        case MODE_SILENT: {
                            leftTxTimes = 0;
                        }
                        break;
                        default:
                            break;
                    }
                    if (leftTxTimes > 0) {
                        // For example, with tx_period 120 it sleeps 50, 50 and 20 ms, then sends.
                        delta = tx_period - tx_count;
                        if (delta > 0) {
                            try {
                                if (delta > max_step) {
                                    sleep(max_step);
                                    tx_count += max_step;
                                } else {
                                    sleep(delta);
                                    tx_count += delta;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {

                            if (state == STATE_CONNECTED) {
                                sendPackage();
                            }
                            tx_count = 0;
                            leftTxTimes--;
                        }
                    } else {
                        try {
                            sleep(max_step);
                            // Idle time counts as a full period, so the first frame goes out
                            // without waiting once leftTxTimes becomes positive.
                            tx_count = tx_period;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        /**
         * The listener fills the cleared package, which is then packed and sent. For BLE, send
         * blocks until each chunk is confirmed.
         */
        void sendPackage() {
            txPackage.clear();
            listener.onPreSend(txPackage);
            txPackage.pack();
            if (txPackage.pack_length > 0) {
                send(txPackage.pack_data, txPackage.pack_length);
            }
        }

        void sendQueue() {
            // pushSend adds from the UI thread, so the queue is sent and cleared under its lock
            synchronized (txDataQueue) {
            if (txDataQueue.size() > 0) {
                for (TxData txData : txDataQueue) {
                    send(txData.data, txData.length);
                    // The listener is told about each entry after it is written.
                    if (listener != null)
                        listener.onDataSent(txData.data, txData.length);
                }
                txDataQueue.clear();
            }
            }
        }
    }

    /**
     * Runs every MANAGE_PERIOD (200) ms and is the only thread that starts scans and opens
     * connections. It acts on the toScan, toConnect, deviceToConnect and new_device flags set by
     * the public methods.
     */
    class ManagerThread extends Thread {
        boolean isr = true;

        public ManagerThread() {
        }

        @Override
        public void run() {
            while (isr) {
                if (adapter.isEnabled()) {
                    if (bondedDevices == null)
                        bondedDevices = adapter.getBondedDevices();
                    if (toScan) {
                        if (scanner == null)
                            scanner = adapter.getBluetoothLeScanner();
                        adapter.startDiscovery();
                        Log.w(TAG, "run: StartBLE");
                        scanner.startScan(callback);
                        toScan = false;
                        if (listener != null)
                            listener.onScanningStarted();
                    }
                    if (toConnect) {
                        if (deviceToConnect != null) {
                            if (state == STATE_CONNECTED) {
                                // statisticCount grows by 200 per pass and must exceed 1000, so
                                // statistics update every seventh pass, about every 1.4 s;
                                // updateStatistic measures the real elapsed time itself.
                                if (statisticCount > STATISTIC_PERIOD) {
                                    updateStatistic();
                                    statisticCount = 0;
                                } else
                                    statisticCount += MANAGE_PERIOD;
                                if (deviceConnected != null) {
                                    if (deviceConnected.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                        // A BLE write waiting longer than SEND_OVER_TIME is
                                        // released and adds 100 to noResponseTime. A write still
                                        // within its time takes 5 off per pass, and no pending
                                        // write resets it to 0.
                                        if (isWritingBusy) {
                                            // release a BLE write that never got its callback
                                            if (SystemClock.uptimeMillis() - lastSendTime > SEND_OVER_TIME) {
                                                isWritingBusy = false;
                                                synchronized (sendLock) {
                                                    sendLock.notify();
                                                    Log.w("Conn","give up");
                                                }
                                                noResponseTime += 100;
                                            } else {
                                                if (noResponseTime >= 5) {
                                                    noResponseTime -= 5;
                                                }
                                            }
                                        } else {
                                            noResponseTime = 0;
                                        }
                                    } else {
                                        if (!socket.isConnected()) {
                                            state = STATE_IDLE;
                                            listener.onDisConnected();
                                            Log.w("Conn", "lost");
                                        }
                                    }
                                }

                                // Closes the old link and returns to IDLE, so the next pass
                                // connects deviceToConnect.
                                if (new_device) {
                                    disconnectDevice(deviceConnected);
                                    Log.w("Conn", "disconnect" + deviceConnected.getName());
                                    state = STATE_IDLE;
                                }
                            } else if (state == STATE_IDLE) {
                                // CONNECTING keeps later passes from calling connectDevice again
                                // while the attempt is under way.
                                state = STATE_CONNECTING;
                                Log.w("Conn", "connecting" + deviceToConnect.getName());
                                connectDevice(deviceToConnect);
                                // deviceConnected is set even after a failed attempt; a failed
                                // classic attempt has already set state back to IDLE and cleared
                                // toConnect.
                                deviceConnected = deviceToConnect;
                                new_device = false;
                            } else if (state == STATE_CONNECTING) {
                                // BLE reaches CONNECTED in onServicesDiscovered. Classic links are
                                // polled here until the socket reports connected, and then its
                                // streams are taken.
                                if (deviceToConnect.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                                    if (socket != null && socket.isConnected()) {
                                        try {
                                            outputStream = socket.getOutputStream();
                                            inputStream = socket.getInputStream();
                                            state = STATE_CONNECTED;
                                            listener.onConnected(deviceConnected);
                                            Log.w("Conn", "connected");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.w("Conn", "error");
                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        // With no link wanted, the totals are zeroed once and reported.
                        if (statistic.tx != 0 || statistic.rx != 0 || statistic.error != 0) {
                            statistic.rxRate = 0;
                            statistic.txRate = 0;
                            statistic.errorRate = 0;
                            statistic.tx = 0;
                            statistic.rx = 0;
                            statistic.error = 0;
                            if (listener != null) {
                                listener.onStatisticUpdated(statistic);
                            }
                        }
                        // Tears down the link after disconnect() cleared toConnect.
                        if ((state == STATE_CONNECTED || state == STATE_CONNECTING) && deviceConnected != null) {
                            disconnectDevice(deviceConnected);
                            state = STATE_IDLE;
                            listener.onDisConnected();
                            Log.w("Conn", "disconnect" + deviceConnected.getName());
                        }
                    }
                } else {
                    // Polls every 500 ms until Bluetooth is on or the thread is told to stop.
                    adapter.enable();
                    try {
                        while (isr && !adapter.isEnabled()) {
                            sleep(500);
                        }
                        if (adapter.isEnabled())
                            listener.onPowerOn();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                try {
                    sleep(MANAGE_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One raw chat send: the caller's array and how many of its bytes to send.
     */
    class TxData {
        byte[] data;
        int length;

        private TxData(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    /**
     * Shows devices, the same list the master fills. Each row shows the name or a fallback, the
     * address, a BLE or classic icon and, for BLE only, a settings icon.
     */
    class BlueToothDeviceAdapter extends ArrayAdapter {
        int item_layout_id, bt_classic_id, bt_le_id, connect_id, disconnect_id;

        BlueToothDeviceAdapter(int layoutId, int btClassic, int btLeId, int connectId, int disconnectId) {
            super(context, layoutId, devices);
            item_layout_id = layoutId;
            bt_classic_id = btClassic;
            bt_le_id = btLeId;
            connect_id = connectId;
            disconnect_id = disconnectId;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BluetoothDevice device = (BluetoothDevice) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(item_layout_id, parent, false);
            }
            TextView tV_name = convertView.findViewById(R.id.name);
            TextView tV_mac = convertView.findViewById(R.id.address);
            final ImageView imageView = convertView.findViewById(R.id.device_set);
            ImageView iV_device = convertView.findViewById(R.id.icon);
            DeviceConnectView connect = convertView.findViewById(R.id.con);
            // The row's DeviceConnectView gets the master and the device at this position.
            connect.master=BlueToothMaster.this;
            connect.device=device;
            if (device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                iV_device.setImageResource(bt_le_id);
                imageView.setVisibility(View.VISIBLE);
            } else {
                iV_device.setImageResource(bt_classic_id);
                imageView.setVisibility(View.GONE);
            }
            // The settings icon connects only to list the device's GATT services;
            // onServicesDiscovered then drops the link because toShowUUIDDialog is set.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bigSmall(view);
                    toShowUUIDDialog=true;
                    if (state != STATE_CONNECTED)
                        connect((BluetoothDevice) getItem(position));
                }
            });
            // The connect button switches to this device when a different one is connected and
            // connects it when nothing is connected. Pressed for the connected device, it
            // disconnects.
            connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toShowUUIDDialog=false;
                    if (device != null && device.getAddress() != null && deviceConnected != null && !device.getAddress().equals(deviceConnected.getAddress())) {
                        connect((BluetoothDevice) getItem(position));
                    } else if (state != STATE_CONNECTED) {
                        connect((BluetoothDevice) getItem(position));
                    } else {
                        disconnect();
                    }
                }
            });

            if (device != null) {
                String name = device.getName();
                if (name != null)
                    tV_name.setText(name);
                else
                    tV_name.setText("未知设备");
                tV_mac.setText(device.getAddress());

            }
            return convertView;
        }
    }
}
