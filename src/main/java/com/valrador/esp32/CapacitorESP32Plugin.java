/*
 * Bridges JavaScript calls to Android Bluetooth LE and the BluFi protocol for provisioning Wi-Fi
 * on BluFi boards, answering through PluginCall results and through events sent with
 * notifyListeners. start must run first: it builds the lists, the executor and the background
 * looper, requests permissions, and registers the Bluetooth power receiver. There are two scan
 * paths: scanBle feeds mBleList through ScanCallback and emits scanDiscover, while scan feeds
 * mBTList through mBTCallback, keeps it ordered strongest first and emits BleStateCancelScan when
 * it ends. connectGatt opens a link to a device from mBleList, and GattCallback then finds the
 * BluFi service and builds a BlufiClient. BlufiCallbackMain turns that client's answers into
 * scanWifiList, onConfigureResult and onDeviceStatusResponse events. checkPermissionCallback sets
 * allowPermission, which gates scanBle, connectGatt and disconnectGatt.
 */
package com.valrador.esp32;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.esp.iot.blufi.communiation.BlufiCommunicator;
import com.esp.iot.blufi.communiation.response.BlufiSecurityResult;
import com.espressif.libs.app.PermissionHelper;
import com.espressif.libs.ble.EspBleHelper;
import com.espressif.libs.log.EspLog;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.fitness.data.Subscription;
import com.valrador.esp32.apptools.app.SdkUtil;
import com.valrador.esp32.apptools.ble.EspBleClient;
import com.valrador.esp32.apptools.ble.ScanListener;
import com.valrador.esp32.apptools.constants.BlufiConstants;
import com.valrador.esp32.blufilibrary.BlufiCallback;
import com.valrador.esp32.blufilibrary.BlufiClient;
import com.valrador.esp32.blufilibrary.params.BlufiConfigureParams;
import com.valrador.esp32.blufilibrary.respone.BlufiScanResult;
import com.valrador.esp32.blufilibrary.respone.BlufiStatusResponse;
import com.valrador.esp32.blufilibrary.respone.BlufiVersionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@CapacitorPlugin(
    name = "CapacitorESP32",
    permissions = {
        @Permission(
            alias = "ACCESS_FINE_LOCATION",
            strings = {android.Manifest.permission.ACCESS_FINE_LOCATION}
        ),
        @Permission(
            alias = "ACCESS_COARSE_LOCATION",
            strings = {android.Manifest.permission.ACCESS_COARSE_LOCATION}
        ),
        @Permission(
            alias = "BLUETOOTH_ADMIN",
            strings = {android.Manifest.permission.BLUETOOTH_ADMIN}
        ),
        @Permission(
            alias = "BLUETOOTH",
            strings = {"android.permission.BLUETOOTH"}
        ),
        @Permission(
            alias = "BLUETOOTH_SCAN",
            strings = {"android.permission.BLUETOOTH_SCAN"}
        ),
        @Permission(
            alias = "BLUETOOTH_CONNECT",
            strings = {"android.permission.BLUETOOTH_CONNECT"}
        ),
    }
)

public class CapacitorESP32Plugin extends Plugin {

    // Instance logger used by GattCallback; the rest of the class calls EspLog's static methods or
    // android.util.Log directly.
    private final EspLog LOG = new EspLog();

    // Tag used by requestPermissions and by the mBTCallback scan path; other log lines pass the
    // literal "logs" themselves.
    public static final String LOG_TAG = "logs";

    // Request code handed to PermissionHelper in requestPermissions.
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_SETTINGS = 16;

    // Assigned in start(). getConnectionSSID and getConnectionFrequency dereference it, so
    // setupStaWifi relies on start having run.
    private WifiManager mWifiManager;

    // In seconds. The scanBle watcher compares elapsed milliseconds with TIMEOUT_SCAN * 1000L =
    // 5000 and checks once per second, so a scan stops after five or six ticks, about 5 to 6
    // seconds from the start.
    private static final int TIMEOUT_SCAN = 5;

    // Held around EspBleHelper.connectGatt in Task.run, so concurrent Tasks open their GATT links
    // one at a time.
    private final Object mConnectLock = new Object();

    // Indexes into OP_MODE_VALUES; OP_MODE_POS_STA = 0 selects OP_MODE_VALUES[0] = 1, the value
    // that configureWifi and modeStaParams pass to setOpMode.
    private static final int OP_MODE_POS_STA = 0;
    private static final int OP_MODE_POS_SOFTAP = 1;
    private static final int OP_MODE_POS_STASOFTAP = 2;

    // Written only by checkPermissionCallback and false until every alias in permissionAliases is
    // granted. scanBle, connectGatt and disconnectGatt return at once while it is false, without
    // touching the call.
    private boolean allowPermission = false;

    // configDevice replaces this with a one-entry list holding the connected device, and
    // mRootDevice points at that entry.
    private List<ConfigureDevice> mAllDevices;
    private ConfigureDevice mRootDevice;

    // Both are updated by the GATT callbacks. mConnectedDevice supplies the address that
    // setupStaWifi resolves with.
    private BluetoothDevice mConnectingDevice;
    private BluetoothDevice mConnectedDevice;

    // Holds the station params built by configDevice through modeStaParams.
    private BlufiConfigureParams mParam;

    // Created in start. The same instance is passed to EspBleClient.startScanBle and stopScanBle,
    // so the stop call removes the listener that was registered.
    private ScanCallback mScanCallback;
    // Devices from the scanBle path. ScanCallback rebuilds it from mDeviceRssiMap keys on every
    // matching advertisement, and connectGatt searches it by address.
    private List<BluetoothDevice> mBleList;
    // Built in GattCallback.onServicesDiscovered once the service and both characteristics are
    // found. connectGatt closes it and sets it to null before opening a new link.
    private BlufiClient mBlufiClient;
    // Link opened by connectGatt. scanBle disconnects it before starting a new scan.
    private BluetoothGatt mGatt;
    // Written on the calling thread by scanBle and read by the executor's watcher loop, so
    // volatile makes the new start time visible there.
    private volatile long mScanStartTime;
    // A single-thread executor from start, so the watcher loops run one after another: a second
    // scanBle's watcher waits until the first one has stopped its scan. mUpdateFuture keeps the
    // latest watcher's Future.
    private ExecutorService mThreadPool;
    private Future mUpdateFuture;
    private PermissionHelper mPermissionHelper;
    // Name prefix set by scanBle. When it is not empty, ScanCallback drops devices whose name is
    // null or lacks this prefix.
    private String mBlufiFilter;
    // updateMessage appends every status line here; start replaces it with an empty LinkedList.
    private List<Message> mMsgList;
    // Latest RSSI per device from ScanCallback; a repeat advertisement overwrites the value.
    // scanBle clears mBleList but not this map, so devices seen in earlier scans come back as soon
    // as any device is reported.
    private Map<BluetoothDevice, Integer> mDeviceRssiMap;
    private List<Subscription> mSubs;
    private List<ScanResult> mWifiList;
    // Used only by echo(PluginCall).
    private CapacitorESP32 implementation = new CapacitorESP32();

    // Begins with all six aliases. requestAllPermissions replaces it with the four aliases that
    // fit the SDK level, and checkPermissionCallback checks whichever array was assigned last.
    private String[] permissionAliases = new String[]{
        "ACCESS_COARSE_LOCATION",
        "ACCESS_FINE_LOCATION",
        "BLUETOOTH",
        "BLUETOOTH_ADMIN",
        "BLUETOOTH_SCAN",
        "BLUETOOTH_CONNECT"
    };

    // Logs the value and returns it unchanged; CapacitorESP32.echo is called in its place by the
    // plugin method.
    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }

    // Wraps the string as {"result": result} and delivers it to the JavaScript listeners
    // registered under eventName.
    public void sendEvent(String eventName, String result) {
        Log.d("eventName string", eventName);
        JSObject jsObject = new JSObject();
        jsObject.put("result", result);
        notifyListeners(eventName, jsObject);
    }

    // Sends a ready-made object as the event payload, for callers that build their own result
    // shape.
    public void sendEvent(String eventName, JSObject obj) {
        Log.d("eventName string", eventName);
        notifyListeners(eventName, obj);
    }

    // Resolves {"value": ...} with the string that CapacitorESP32.echo returns for the "value"
    // option.
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    // Resolves {"result": true|false} for whether the adapter is on. On a device without
    // Bluetooth, getDefaultAdapter returns null, and the resulting exception ends in a rejection.
    @PluginMethod
    public void isBluetoothAvailable(PluginCall call) {
        Log.d("logs", "bluetooth status");
        boolean b;
        try {
            b = BluetoothAdapter.getDefaultAdapter().isEnabled();
            JSObject ret = new JSObject();
            ret.put("result", b);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }

    }

    // Checks only the GPS provider, while scanBle and scan also accept the network provider.
    @PluginMethod
    public void isLocationEnable(PluginCall call) {
        boolean gpsStatus = false;
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            try {
                JSObject ret = new JSObject();
                ret.put("result", gpsStatus);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }
    }

    // Must run before the scan methods, since it creates the lists, the executor and the
    // background looper they use. Calling it again quits the old looper and executor threads,
    // starts new ones and replaces every collection.
    @PluginMethod
    public void start(PluginCall call) {
        Log.d("logs", "start");
        // quitSafely lets messages already queued on the old looper finish before the thread
        // exits.
        if (mBackgroundLooper != null) {
            mBackgroundLooper.quitSafely();
        }
        if (mThreadPool != null) {
            mThreadPool.shutdown();
        }
        BackgroundThread backgroundThread = new BackgroundThread();
        backgroundThread.start();
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so
        // mBackgroundLooper is non-null when the scan pipelines use it.
        mBackgroundLooper = backgroundThread.getLooper();

        mBTList = new ArrayList<>();
        mTempDevices = new ArrayList<>();
        mThreadPool = Executors.newSingleThreadExecutor();
        mMsgList = new LinkedList<>();
        mBleList = new ArrayList<>();
        mDeviceRssiMap = new HashMap<>();
        mScanCallback = new ScanCallback();
        mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The call is settled by checkPermissionCallback once the user answers, not by start
        // itself.
        requestAllPermissions(call);

        try {
            // mReceiver turns adapter power changes into onStateChange events. onGattDisconnected
            // unregisters it, so these events stop after a GATT disconnect until start runs again.
            IntentFilter enableFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getContext().registerReceiver(mReceiver, enableFilter);
        } catch (Error e) {
            Log.e("ContentValues", "Error while registering enabled state receiver: " + e.getLocalizedMessage());
            call.reject("startEnabledNotifications failed.");
        }
    }

    @PluginMethod
    public void scanBle(PluginCall call) {
        Log.d("logs", "Start scan ble ble Start");
        // No result and no event is given when the adapter is off or permissions are missing.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || !allowPermission) {
            Log.d("logs", "Bluetooth on device disabled!!!");
            return;
        }
        // From Android 6 on, BLE scans return nothing while location services are off, so the scan
        // is skipped when neither the GPS nor the network provider is on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean gpsStatus = false, networkStatus = false;
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gpsStatus && !networkStatus) {
                    Log.d("logs", "Location on device disabled!!!");
                    return;
                }
            }

        }
        // Drops any current connectGatt link before a fresh scan begins.
        if (mGatt != null) {
            mGatt.disconnect();
        }
        // Emptied so the new scan starts without earlier entries. The next matching advertisement
        // refills it from every key in mDeviceRssiMap.
        mBleList.clear();
        Log.d("logs", "Start scan ble ble clear");
        // Only devices whose name starts with this prefix reach mBleList and the scanDiscover
        // event.
        mBlufiFilter = "BOx+";
        // The watcher below measures the timeout from this moment.
        mScanStartTime = SystemClock.elapsedRealtime();
        Log.d("logs", "Start scan ble");
        EspBleClient.startScanBle(mScanCallback);
        // Stops the scan once the timeout has passed or the worker is interrupted
        mUpdateFuture = mThreadPool.submit(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                // Example: scan started at T; the check at T + 5003 ms gives 5003 > 5000, the loop
                // breaks and the scan is stopped.
                long duration = SystemClock.elapsedRealtime() - mScanStartTime;
                if (duration > TIMEOUT_SCAN * 1000L) {
                    break;
                }
            }

            // Reached both on timeout and on interrupt, so the scan stops either way.
            EspBleClient.stopScanBle(mScanCallback);
            Log.d("logs", "Scan ble thread is interrupted");
        });
    }

    // The "uuid" option is compared with getAddress() of each device in mBleList, so only devices
    // found by scanBle can be connected here. The call resolves true as soon as the connection
    // attempt starts; the state itself arrives later as onStateChange events from GattCallback.
    @PluginMethod
    public void connectGatt(PluginCall call) {
        if (!allowPermission) return;
        String uuidBle = call.getString("uuid");
        // The old client and link are released first so that GattCallback and the new BlufiClient
        // are the only ones tied to the new connection.
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }

        if (mGatt != null) {
            mGatt.close();
        }

        BluetoothDevice device = null;
        for (BluetoothDevice scannedDevice : mBleList) {
            if (scannedDevice.getAddress().equals(uuidBle)) {
                device = scannedDevice;
                break;
            }
        }
        Log.d("logs", "BluetoothDevice device " + device);

        if (device == null) {
            call.reject("connect gatt failed");
            return;
        }

        GattCallback gattCallback = new GattCallback();
        // On newer SDK levels the TRANSPORT_LE overload forces an LE link instead of letting the
        // system choose the transport.
        if (SdkUtil.isAtLeastM()) {
            mGatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(getContext(), false, gattCallback);
        }

        JSObject ret = new JSObject();
        try {
            ret.put("result", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // Asks the BluFi client to close the link; GattCallback reports the resulting state. The call
    // is never resolved here.
    @PluginMethod
    public void disconnectGatt(PluginCall call) {
        if (!allowPermission) return;
        if (mBlufiClient != null) {
            mBlufiClient.requestCloseConnection();
        }
    }

    // Results arrive later through BlufiCallbackMain.onDeviceScanResult as a scanWifiList event
    // carrying a JSON array. Without a client the same event fires at once with a null result, so
    // JavaScript listens for both cases on one event name. The call itself isn't resolved.
    @PluginMethod
    public void requestDeviceWifiScan(PluginCall call) {
        Log.d("requestDeviceWifiScan ", "mBlufiClient start 1 " + mBlufiClient);
        if (mBlufiClient != null) {
            mBlufiClient.requestDeviceWifiScan();
        } else {
            Log.d("requestDeviceWifiScan ", "is null");
            JSObject ret = new JSObject();
            ret.put("result", null);
            sendEvent("scanWifiList", ret);
        }
    }

    // Sends station-mode params through the BluFi client. Only a failure comes back as an
    // onConfigureResult event. Without a client the call is rejected.
    @PluginMethod
    public void configureWifi(PluginCall call) {
        String wifiSSID = call.getString("ssid");
        String wifiPassword = call.getString("password");
        BlufiConfigureParams params = new BlufiConfigureParams();

        // OP_MODE_VALUES[OP_MODE_POS_STA] = OP_MODE_VALUES[0] = 1.
        params.setOpMode(OP_MODE_VALUES[OP_MODE_POS_STA]);

        params.setStaSSID(wifiSSID);
        params.setStaPassword(wifiPassword);

        EspLog.w("Generate configure params " + params);
        try {
            Log.d("configureWifi ", "params !=null " + params);
            mBlufiClient.configure(params);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Builds station params through configDevice and stores them in mParam; nothing is sent to the
    // board here. The call resolves with the connected device's address.
    @PluginMethod
    public void setupStaWifi(PluginCall call) {
        String wifiSSID = call.getString("ssid");
        String wifiPassword = call.getString("password");
        Log.d("logs", "setupStaWifi");
        Log.d("wifisetup", "WifiSSid " + wifiSSID);
        Log.d("wifisetup", "setupStaWifi 1");
        // Only whether a password is present is logged, never its text.
        Log.d("wifisetup", "WifiPassword " + (wifiPassword == null ? "null" : "****"));
        Log.d("wifisetup", "mConnectedDevice.getAddress() " + mConnectedDevice.getAddress());
        try {
            configDevice(wifiSSID, wifiPassword);
            JSObject ret = new JSObject();
            ret.put("result", mConnectedDevice.getAddress());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // Disconnects the doConnect link and clears mBTList, ignoring any exception, for example when
    // neither exists yet. It then scans for "timeOut" seconds. The end of the scan is reported
    // through onStateChange as BleStateCancelScan, not through the call.
    @PluginMethod
    public void scan(PluginCall call) {
        Log.d("logs", "scan");
        try {
            mCheckGatt.disconnect();
            mBTList.clear();
        } catch (Exception e) {

        }
        scan(call.getInt("timeOut"));
    }

    // Before Android 12 the BLUETOOTH and BLUETOOTH_ADMIN permissions are granted at install, so
    // authorization is reported at once. From Android 12 checkPermissionCallback settles the call
    // once the user answers.
    @PluginMethod
    public void checkBluetoothPermission(PluginCall call) {
        JSObject permissionStatus = new JSObject();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestAllPermissions(call);
        } else {
            requestAllPermissions(call);
            permissionStatus.put("result", "BleStateAuthorized");
            call.resolve(permissionStatus);
        }
    }

    // Looks the "mac" option up in mBTList, which only the scan/mBTCallback path fills. Devices
    // found by scanBle are therefore connected with connectGatt, not here.
    @PluginMethod
    public void connect(PluginCall call) {
        String mac = call.getString("mac");
        Log.d("logs", "connect");
        EspBleDevice foundDevice = null;
        for (EspBleDevice espBleDevice : mBTList) {
            if (espBleDevice.device.getAddress().equals(mac)) {
                foundDevice = espBleDevice;
                break;
            }
        }

        doConnect(foundDevice);

    }

    // Opens a second link, kept in mCheckGatt and separate from mGatt, with an inline callback
    // that only tracks connecting and connected states and emits onStateChange. No BlufiClient is
    // built on this link, so BluFi requests need a connection made by connectGatt.
    private void doConnect(EspBleDevice espBleDevice) {
        BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(
                    BluetoothGatt gatt,
                    int status,
                    int newState
                ) {
                    System.out.println(
                        "blufi onConnectionStateChange status = " +
                        status +
                        " state = " +
                        newState
                    );
                    // Disconnecting, disconnected and unknown states only clear both fields;
                    // unlike GattCallback, no event is sent for them.
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTING:
                            mConnectingDevice = gatt.getDevice();
                            mConnectedDevice = null;
                            sendEvent("onStateChange", "BleStateConnecting");

                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            mConnectedDevice = gatt.getDevice();
                            mConnectingDevice = null;

                            sendEvent("onStateChange", "BleStateConnected");

                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                        case BluetoothProfile.STATE_DISCONNECTED:
                        default:
                            mConnectedDevice = null;
                            mConnectingDevice = null;
                            break;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    System.out.println(
                        "blufi onServicesDiscovered status = " + status
                    );

                    super.onServicesDiscovered(gatt, status);
                }
            };

        // Marked as connecting before the callback reports any state.
        mConnectingDevice = espBleDevice.device;
        // Any earlier doConnect link is disconnected and closed first, so at most one mCheckGatt
        // stays open.
        if (mCheckGatt != null) {
            mCheckGatt.disconnect();
            mCheckGatt.close();
            mCheckGatt = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCheckGatt =
                espBleDevice.device.connectGatt(
                    getContext(),
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                );
        } else {
            mCheckGatt =
                espBleDevice.device.connectGatt(getContext(), false, gattCallback);
        }
        mCheckGatt.discoverServices();
    }

    // Resets mAllDevices to a single ConfigureDevice for mConnectedDevice, makes it the root
    // device and stores the station params in mParam. It only prepares state; it neither connects
    // nor sends anything.
    public void configDevice(String wifiSSID, String wifiPassword) {
        Log.d("wifisetup", "setupStaWifi configDevice2");

        mAllDevices = new LinkedList<>();
        mAllDevices.add(0, new ConfigureDevice(mConnectedDevice));
        mRootDevice = mAllDevices.get(0);

        Log.d("wifisetup", "setupStaWifi configDevice 2 mRootDevice" + mRootDevice);

        mParam = modeStaParams(wifiSSID, wifiPassword);
    }

    // Sends a fixed string as bytes through the BluFi client; the outcome comes back in
    // BlufiCallbackMain.onPostCustomDataResult.
    private void postCustomData() {
        String dataStr = "Here is my data post to device";
        if (TextUtils.isEmpty(dataStr)) {
            return;
        }
        mBlufiClient.postCustomData(dataStr.getBytes());
    }

    // isNotification is true for lines that carry data from the board (status, scan results,
    // version, custom data) and false for progress or error lines.
    private void updateMessage(String msg, boolean notification) {
        Message message = new Message();
        message.text = msg;
        message.isNotification = notification;

        mMsgList.add(message);
    }

    // The event is sent before the fields change, so a listener that reads them at once still sees
    // the old values.
    private void onGattConnected(BluetoothGatt gatt) {
        sendEvent("onStateChange", "BleStateConnected");
        mConnectedDevice = gatt.getDevice();
        mConnectingDevice = null;
    }

    private void onGattConnecting(BluetoothGatt gatt) {
        sendEvent("onStateChange", "BleStateConnecting");
        mConnectedDevice = null;
        mConnectingDevice = gatt.getDevice();
    }

    // unregisterReceiver throws IllegalArgumentException when mReceiver is not registered, for
    // instance on a second disconnect without a new start, so that case is only logged.
    private void onGattDisconnected(BluetoothGatt gatt) {
        sendEvent("onStateChange", "BleStateDisconnected");
        mConnectedDevice = null;
        mConnectingDevice = null;
        try {
            getContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException | Error e) {
            EspLog.d(e.getMessage());
        }
    }

    // Indexed by the OP_MODE_POS_* constants above.
    private static final int[] OP_MODE_VALUES = new int[]{1, 2, 3};
    private static final int[] SOFTAP_SECURITY_VALUES = new int[]{0, 2, 3, 4};

    // From Android 12 (API S), BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions and
    // replace BLUETOOTH and BLUETOOTH_ADMIN, so the alias list follows the SDK level. Capacitor
    // runs checkPermissionCallback with the same call once the user answers, and that callback
    // reads the array assigned here.
    private void requestAllPermissions(PluginCall call) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionAliases =
                new String[]{
                    "ACCESS_COARSE_LOCATION",
                    "ACCESS_FINE_LOCATION",
                    "BLUETOOTH_SCAN",
                    "BLUETOOTH_CONNECT",
                };
        } else {
            permissionAliases =
                new String[]{
                    "ACCESS_COARSE_LOCATION",
                    "ACCESS_FINE_LOCATION",
                    "BLUETOOTH",
                    "BLUETOOTH_ADMIN"
                };
        }
        requestPermissionForAliases(
            permissionAliases,
            call,
            "checkPermissionCallback"
        );
    }

    // Defers to Capacitor's default, which reports the state of each alias declared in the
    // @CapacitorPlugin annotation.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        super.checkPermissions(call);
    }

    // Goes through Espressif's PermissionHelper instead of the Capacitor aliases and asks only for
    // fine location. The call resolves only when the listener reports ACCESS_FINE_LOCATION as
    // granted; any other report leaves it open.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        PermissionHelper permissionHelper =
            new PermissionHelper(getActivity(), REQUEST_PERMISSION);
        try {
            permissionHelper.setOnPermissionsListener(
                (permission, isGranted) -> {
                    if (isGranted) {
                        if (
                            permission
                                .equals(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                )
                        ) {
                            Log.d(
                                LOG_TAG,
                                "mPermissionHelper REQUEST_PERMISSION, ACCESS_FINE_LOCATION"
                            );
                            call.resolve();
                        }
                    }
                }
            );
            permissionHelper.requestAuthorities(
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ANDs the state of every alias. Example: with four aliases and BLUETOOTH_SCAN denied,
    // isGranted turns false at that alias and stays false. allowPermission is set from the result,
    // an onStateChange event reports BleStateAuthorized or BleStateUnauthorized, and only then is
    // the call resolved or rejected.
    @PermissionCallback
    private void checkPermissionCallback(PluginCall call) {
        boolean isGranted = true;
        for (int i = 0; i < permissionAliases.length; i++) {
            isGranted =
                (isGranted &&
                    getPermissionState(permissionAliases[i]) ==
                    PermissionState.GRANTED);
        }
        allowPermission = isGranted;
        setBluetoothPermissionState();
        if (!isGranted) {
            call.reject("Permission is denied");
        } else {
            call.resolve();
        }
    }

    // Sent on the onStateChange channel that also carries the connection and power states, so
    // listeners tell them apart by the result string.
    private void setBluetoothPermissionState() {
        JSObject status = new JSObject();
        status.put("result", allowPermission ? "BleStateAuthorized" : "BleStateUnauthorized");
        sendEvent("onStateChange", status);
    }

    // Rebuilds mBleList from mDeviceRssiMap ordered by RSSI descending: rssi2.compareTo(rssi1)
    // puts -40 ahead of -70.
    private void onIntervalScanUpdate(boolean forceUpdate) {
        final List<BluetoothDevice> devices =
            new LinkedList<>(mDeviceRssiMap.keySet());

        Collections.sort(
                devices,
                (dev1, dev2) -> {
                    Integer rssi1 = mDeviceRssiMap.get(dev1);
                    Integer rssi2 = mDeviceRssiMap.get(dev2);
                    return rssi2.compareTo(rssi1);
                }
            );

        mBleList.clear();
        mBleList.addAll(devices);
    }

    // Runs Task synchronously on the calling thread and returns null if that thread is
    // interrupted. The finally block closes the Task's EspBleHelper on every path, success
    // included.
    private ConfigureResult executeTask(ConfigureDevice configureDevice) {
        Task task = new Task(configureDevice);
        try {
            return task.run();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            task.close();
        }
    }

    // Listener for the scanBle path. Every matching advertisement, repeats included, updates the
    // RSSI map, rebuilds mBleList in HashMap key order (unsorted) and emits scanDiscover with
    // {"name", "uuid": address}, so JavaScript may see the same device many times.
    private class ScanCallback implements ScanListener {
        @Override
        public void onLeScan(
            BluetoothDevice device,
            int rssi,
            byte[] scanRecord
        ) {
            String name = device.getName();
            if (!TextUtils.isEmpty(mBlufiFilter)) {
                if (name == null || !name.startsWith(mBlufiFilter)) {
                    return;
                }
            }
            Log.d("logs", "get device");
            Log.d("logs", device.getAddress());
            Log.d("logs", device.getName());
            JSObject result = new JSObject();
            JSObject ret = new JSObject();
            try {
                result.put("name", device.getName());
                result.put("uuid", device.getAddress());
                ret.put("result", result);
                mDeviceRssiMap.put(device, rssi);
                final List<BluetoothDevice> devices = new LinkedList<>(mDeviceRssiMap.keySet());
                mBleList.clear();
                mBleList.addAll(devices);
                sendEvent("scanDiscover", ret);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Callback for connectGatt links. With a success status, connected and connecting start
    // service discovery and disconnected closes the link. Any other status closes the link and is
    // handled as a disconnect.
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(
            BluetoothGatt gatt,
            int status,
            int newState
        ) {
            String devAddr = gatt.getDevice().getAddress();
            LOG.d(
                String.format(
                    Locale.ENGLISH,
                    "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    devAddr,
                    status,
                    newState
                )
            );
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Service discovery is started here; BlufiClient is only created in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                        updateMessage(
                            String.format("Connected %s", devAddr),
                            false
                        );
                        onGattConnected(gatt);
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        gatt.discoverServices();
                        updateMessage(
                            String.format("Connecting %s", devAddr),
                            false
                        );
                        onGattConnecting(gatt);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closed before onGattDisconnected runs, so this gatt can't be used
                        // afterwards; a new connection needs connectGatt.
                        gatt.close();
                        onGattDisconnected(gatt);
                        updateMessage(
                            String.format("Disconnected %s", devAddr),
                            false
                        );
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            } else {
                // A non-success status ends the link whatever newState reports, and also sends
                // BleStateDisconnected.
                gatt.close();
                onGattDisconnected(gatt);
                updateMessage(
                    String.format(
                        Locale.ENGLISH,
                        "Disconnect %s, connection error code %d",
                        devAddr,
                        status
                    ),
                    false
                );
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LOG.d(
                String.format(
                    Locale.ENGLISH,
                    "onServicesDiscovered status=%d",
                    status
                )
            );
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service =
                    gatt.getService(BlufiConstants.UUID_SERVICE);
                if (service == null) {
                    LOG.w("Discover service failed");
                    gatt.disconnect();
                    updateMessage("Discover service failed", false);
                    return;
                }
                BluetoothGattCharacteristic writeCharact =
                    service.getCharacteristic(
                        BlufiConstants.UUID_WRITE_CHARACTERISTIC
                    );
                if (writeCharact == null) {
                    LOG.w("Get write characteristic failed");
                    gatt.disconnect();
                    updateMessage("Get write characteristic failed", false);
                    return;
                }
                BluetoothGattCharacteristic notifyCharact =
                    service.getCharacteristic(
                        BlufiConstants.UUID_NOTIFICATION_CHARACTERISTIC
                    );
                if (notifyCharact == null) {
                    LOG.w("Get notification characteristic failed");
                    gatt.disconnect();
                    updateMessage("Get notification characteristic failed", false);
                    return;
                }
                updateMessage(
                    "Discover service and characteristics success",
                    false
                );
                // Any earlier client is closed before a new one is bound to this gatt and its
                // characteristics.
                if (mBlufiClient != null) {
                    mBlufiClient.close();
                }
                mBlufiClient =
                    new BlufiClient(
                        gatt,
                        writeCharact,
                        notifyCharact,
                        new BlufiCallbackMain()
                    );
                gatt.setCharacteristicNotification(notifyCharact, true);
                if (SdkUtil.isAtLeastL()) {
                    gatt.requestConnectionPriority(
                        BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    );
                    // requestMtu returns false when the request could not be started; otherwise
                    // the outcome arrives in onMtuChanged.
                    if (!gatt.requestMtu(128)) {
                        LOG.w("Request mtu failed");
                        updateMessage(
                            String.format(
                                Locale.ENGLISH,
                                "Request mtu %d failed",
                                128
                            ),
                            false
                        );
                    }
                }
            } else {
                gatt.disconnect();
                updateMessage(
                    String.format(
                        Locale.ENGLISH,
                        "Discover services error status %d",
                        status
                    ),
                    false
                );
            }
        }

        /**
         * Only logs the MTU outcome to mMsgList; nothing is sent to JavaScript.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LOG.d(
                String.format(
                    Locale.ENGLISH,
                    "onMtuChanged status=%d, mtu=%d",
                    status,
                    mtu
                )
            );
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateMessage(
                    String.format(Locale.ENGLISH, "Set mtu %d complete", mtu),
                    false
                );
            } else {
                updateMessage(
                    String.format(
                        Locale.ENGLISH,
                        "Set mtu %d error status %d",
                        mtu,
                        status
                    ),
                    false
                );
            }
        }

        /**
         * The link was opened with GattCallback, so BlufiClient receives raw write and change
         * events only through these two forwards.
         */
        @Override
        public void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
        ) {
            LOG.d("onCharacteristicWrite " + status);
            mBlufiClient.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic
        ) {
            LOG.d("onCharacteristicChanged");
            mBlufiClient.onCharacteristicChanged(gatt, characteristic);
        }
    }

    // Builds the same op-mode-1 station params as configureWifi. When the SSID equals the phone's
    // current network, it also reads that network's frequency.
    private BlufiConfigureParams modeStaParams(
        String wifiSSID,
        String wifiPassword
    ) {
        Log.d("wifisetup", "setupStaWifi BlufiConfigureParams 3");

        BlufiConfigureParams params = new BlufiConfigureParams();

        params.setOpMode(OP_MODE_VALUES[OP_MODE_POS_STA]);
        params.setStaSSID(wifiSSID);
        params.setStaPassword(wifiPassword);

        if (wifiSSID.equals(getConnectionSSID())) {
            getConnectionFrequency();
        }

        Log.i("Params", params.toString());
        Log.d(
            "wifisetup",
            "setupStaWifi BlufiConfigureParams 3 rerturn Params " +
            params.toString()
        );

        return params;
    }

    // Returns null when Wi-Fi is off or no connection info exists. WifiInfo reports a UTF-8 name
    // wrapped in double quotes, which are stripped: "\"Home\"" becomes "Home". A lone "\"" passes
    // both checks, fails the length test and is kept as it is.
    private String getConnectionSSID() {
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        Log.d(
            "wifisetup",
            "setupStaWifi getConnectionSSID 4 mWifiManager wifiInfo : " + info
        );
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (
            ssid.startsWith("\"") &&
            ssid.endsWith("\"") &&
            ssid.length() >= 2
        ) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        Log.d(
            "wifisetup",
            "setupStaWifi getConnectionSSID 4 return SSID: " + ssid
        );
        return ssid;
    }

    // Frequency in MHz of the current network, or -1 when Wi-Fi is off or no connection info
    // exists.
    private int getConnectionFrequency() {
        if (!mWifiManager.isWifiEnabled()) {
            return -1;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return -1;
        }
        return info.getFrequency();
    }

    // mBTList is the scan-path result list, kept strongest first. mTempDevices holds each device
    // seen during the current scan with its latest RSSI and is worked on by the pipeline steps
    // that run on the background looper.
    private List<EspBleDevice> mBTList, mTempDevices;
    // Maps adapter power changes to BleStatePowerOn and BleStatePowerOff; the turning-on and
    // turning-off states are ignored.
    private final BroadcastReceiver mReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            sendEvent("onStateChange", "BleStatePowerOn");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            sendEvent("onStateChange", "BleStatePowerOff");
                            break;
                        default:
                            break;
                    }
                }
            }
        };

    // Link opened by doConnect, kept apart from mGatt.
    private BluetoothGatt mCheckGatt;
    // Listener for the scan path; it accepts only names starting with "BLUFI" or "BOx+". Each hit
    // goes through an Rx pipeline: the filter step on the background looper refreshes the RSSI of
    // a device already in mTempDevices and lets only first sightings through; onNext on the main
    // thread inserts the device into mBTList.
    private BluetoothAdapter.LeScanCallback mBTCallback =
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(
                BluetoothDevice bluetoothDevice,
                int rssi,
                byte[] scanRecord
            ) {
                String name = bluetoothDevice.getName();
                try {
                    // The try lets a failing log call pass without ending the callback.
                    Log.d("DEVICENAME", name);
                } catch (Exception ex) {}
                if (name != null) {
                    if (name.startsWith("BLUFI") || name.startsWith("BOx+")) {
                        EspBleDevice espBleDevice = new EspBleDevice(
                            bluetoothDevice
                        );
                        espBleDevice.rssi = rssi;

                        Observable
                            .just(espBleDevice)
                            .subscribeOn(
                                AndroidSchedulers.from(mBackgroundLooper)
                            )
                            .filter(
                                newDevice -> {
                                    boolean result = false;
                                    // EspBleDevice.equals compares only the BluetoothDevice, so
                                    // this finds the earlier entry for the same device whatever
                                    // its RSSI.
                                    for (EspBleDevice device : mTempDevices) {
                                        if (device.equals(newDevice)) {
                                            device.rssi = newDevice.rssi;
                                            result = true;
                                            break;
                                        }
                                    }
                                    if (!result) {
                                        mTempDevices.add(newDevice);
                                    }

                                    // true only for the first sighting, so a device reaches onNext
                                    // once per scan; later sightings only refresh its RSSI in
                                    // mTempDevices.
                                    return !result;
                                }
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                new Subscriber<EspBleDevice>() {
                                    @Override
                                    public void onCompleted() {}

                                    @Override
                                    public void onError(Throwable e) {}

                                    @Override
                                    public void onNext(EspBleDevice device) {
                                        // containBle guards against a device already in the list,
                                        // since onNext runs on the main thread apart from the
                                        // filter.
                                        if (!containBle(device.device)) {
                                            int insertIndex =
                                                mBTList.size();

                                            // Inserts before the first entry with weaker RSSI,
                                            // keeping the list descending. Example: [-40, -60,
                                            // -80] plus -55 stops at i = 1 because -60 < -55,
                                            // giving [-40, -55, -60, -80]; a device weaker than
                                            // all entries goes at the end.
                                            for (
                                                int i = 0;
                                                i < mBTList.size();
                                                i++
                                            ) {
                                                EspBleDevice savedDevice =
                                                    mBTList.get(i);
                                                if (
                                                    savedDevice.rssi < device.rssi
                                                ) {
                                                    insertIndex = i;
                                                    break;
                                                }
                                            }
                                            Log.d(
                                                LOG_TAG,
                                                "get device"
                                            );
                                            Log.d(
                                                LOG_TAG,
                                                device.device.getAddress()
                                            );
                                            Log.d(
                                                LOG_TAG,
                                                device.device.getName()
                                            );
                                            mBTList.add(
                                                insertIndex,
                                                device
                                            );
                                        }
                                    }
                                }
                            );
                    }
                }
            }
        };

    // Starts a fresh mBTList, returns without scanning when the adapter is off or location is off
    // (Android 6+), then scans for timeOut seconds. Observable.timer emits one tick and completes;
    // onCompleted on the main thread stops the scan, tidies the list and emits BleStateCancelScan.
    private void scan(int timeOut) {
        mBTList = new ArrayList<>();

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.d("logs", "Bluetooth disabled");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER
            );
            boolean network_enabled = locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            );
            if (!gps_enabled && !network_enabled) {
                Log.d("logs", "Location not working");
                return;
            }
        }
        BluetoothAdapter
            .getDefaultAdapter()
            .startLeScan(mBTCallback);
        Observable
            .timer(timeOut, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        // The same mBTCallback instance is stopped, so the listener from
                        // startLeScan is removed.
                        BluetoothAdapter
                            .getDefaultAdapter()
                            .stopLeScan(mBTCallback);
                        removeGarbageDevices();
                        JSObject status = new JSObject();
                        status.put("result", "BleStateCancelScan");
                        sendEvent("onStateChange", status);
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(Long aLong) {}
                }
            );
    }

    // Linear search by BluetoothDevice equality, which compares the hardware address.
    private boolean containBle(BluetoothDevice bluetoothDevice) {
        for (EspBleDevice device : mBTList) {
            if (device.device.equals(bluetoothDevice)) {
                return true;
            }
        }

        return false;
    }

    // Set by start. AndroidSchedulers.from wraps it, so the filter and doOnNext steps of the scan
    // pipelines run on this background thread.
    private Looper mBackgroundLooper;
    // Orders by RSSI descending. Example: o1 = -40, o2 = -70 gives neither less nor equal, so it
    // returns -1 and -40 comes first.
    private Comparator<EspBleDevice> mBleComparator = (o1, o2) -> {
        if (o1.rssi < o2.rssi) {
            return 1;
        } else if (o1.rssi == o2.rssi) {
            return 0;
        }

        return -1;
    };

    // First removes later duplicates by walking from the end: [A, B, A] finds A again at j = 0 for
    // i = 2 and drops index 2, leaving [A, B]. Then, on the background looper, it copies each
    // device's last RSSI from mTempDevices, marks devices missing there for deletion and clears
    // mTempDevices. Back on the main thread it removes the marked devices and re-sorts strongest
    // first.
    private void removeGarbageDevices() {
        for (int i = mBTList.size() - 1; i >= 0; i--) {
            BluetoothDevice start = mBTList.get(i).device;

            for (int j = i - 1; j >= 0; j--) {
                BluetoothDevice end = mBTList.get(j).device;

                if (start.equals(end)) {
                    mBTList.remove(i);
                    break;
                }
            }
        }

        final List<EspBleDevice> deleteDevices = new LinkedList<>();
        final List<EspBleDevice> deviceList = new ArrayList<>();
        // deviceList holds the same EspBleDevice objects as mBTList, so the RSSI updates made in
        // doOnNext show up in mBTList before the final sort.
        deviceList.addAll(mBTList);
        Observable
            .from(deviceList)
            .subscribeOn(AndroidSchedulers.from(mBackgroundLooper))
            .doOnNext(
                (device) -> {
                    boolean result = false;
                    for (EspBleDevice filterDevice : mTempDevices) {
                        if (device.equals(filterDevice)) {
                            device.rssi = filterDevice.rssi;
                            result = true;
                            break;
                        }
                    }

                    if (!result) {
                        deleteDevices.add(device);
                    }
                }
            )
            .doOnCompleted(() -> mTempDevices.clear())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Subscriber<EspBleDevice>() {
                    @Override
                    public void onCompleted() {
                        for (EspBleDevice deleteDevice : deleteDevices) {
                            // indexOf relies on EspBleDevice.equals, so the entry for the same
                            // BluetoothDevice is found and removed.
                            int index = mBTList.indexOf(deleteDevice);
                            if (index >= 0) {
                                mBTList.remove(index);
                            }
                        }
                        Collections.sort(mBTList, mBleComparator);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(EspBleDevice device) {}
                }
            );
    }

    // Looper thread at background priority; start() creates a new one on each call.
    private static class BackgroundThread extends HandlerThread {

        BackgroundThread() {
            super("Bluetooth-Update-BackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    // Equality depends only on the wrapped BluetoothDevice, so two wrappers with different RSSI
    // count as the same device in lists and in the filter steps. rssi holds the latest advertised
    // value.
    private class EspBleDevice {

        boolean checked = false;
        int rssi = 1;
        BluetoothDevice device;

        EspBleDevice(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof EspBleDevice) {
                BluetoothDevice anotherDevice = ((EspBleDevice) obj).device;
                return device.equals(anotherDevice);
            }

            return false;
        }
    }

    // Task.run sets msg and success = false at each failing step.
    private class ConfigureResult {

        String msg;
        boolean success;
    }

    // Runs a blocking BluFi setup against one device: connect under mConnectLock, find the service
    // and both characteristics, request the MTU, build a BlufiCommunicator and negotiate security.
    // Each failed step returns a ConfigureResult with its own message. close() releases the
    // EspBleHelper, and executeTask calls it in finally.
    private class Task {

        BlufiCommunicator communicator;
        BluetoothGattCharacteristic send, recv;
        BluetoothGattService service;
        BluetoothDevice device;
        EspBleHelper mBleHelper;

        Task(ConfigureDevice request) {
            device = request.device;
        }

        void close() {
            if (mBleHelper != null) {
                mBleHelper.close();
            }
        }

        ConfigureResult run() throws InterruptedException {
            EspLog.d("blf task start");
            ConfigureResult result = new ConfigureResult();
            // A new helper for each run; close() releases this instance.
            mBleHelper = new EspBleHelper(getContext());

            boolean ret;
            synchronized (mConnectLock) {
                ret = mBleHelper.connectGatt(device);
            }
            if (!ret) {
                result.msg = "connect failed";
                result.success = false;
                return result;
            }

            EspLog.d("blf task connect suc");

            service =
                mBleHelper.discoverService(BlufiConstants.UUID_SERVICE);
            if (service == null) {
                result.msg = "discover gatt service failed";
                result.success = false;
                return result;
            }

            EspLog.d("blf task service suc");
            send =
                service.getCharacteristic(
                    BlufiConstants.UUID_WRITE_CHARACTERISTIC
                );
            if (send == null) {
                result.msg = "discover write characteristic failed";
                result.success = false;
                return result;
            }
            recv =
                service.getCharacteristic(
                    BlufiConstants.UUID_NOTIFICATION_CHARACTERISTIC
                );
            if (recv == null) {
                result.msg = "discover notification characteristic failed";
                result.success = false;
                return result;
            }
            mBleHelper.requestMtu(128);

            EspLog.d("blf task mtu suc");

            communicator = new BlufiCommunicator(mBleHelper, send, recv);

            communicator.setPostPackageLengthLimit(112);

            BlufiSecurityResult res = communicator.negotiateSecurity();

            EspLog.d("blf task neg suc");
            // Only the four listed results return a failure message; any other value falls through
            // to the result as it stands.
            switch (res) {
                case RECV_PV_FAILED:
                    result.msg = "negotiate recv device pv failed";
                    result.success = false;
                    return result;
                case POST_PGK_FAILED:
                    result.msg = "negotiate post pgk failed";
                    result.success = false;
                    return result;
                case POST_SET_MODE_FAILED:
                    result.msg = "negotiate post set mode failed";
                    result.success = false;
                    return result;
                case CHECK_FAILED:
                    result.msg = "negotiate check failed";
                    result.success = false;
                    return result;
            }

            return result;
        }
    }

    // Per-device entry that configDevice creates for the connected device.
    private class ConfigureDevice {

        BluetoothDevice device;
        boolean success = false;
        boolean running = false;
        boolean over = false;
        int tryCount = 0;
        LinkedList<ConfigureResult> results = new LinkedList<>();

        ConfigureDevice(BluetoothDevice device) {
            this.device = device;
        }
    }

    // Entry type of mMsgList, filled by updateMessage.
    private class Message {

        String text;
        boolean isNotification;
    }

    // Receives BlufiClient results. Each outcome is recorded with updateMessage, and a few are
    // also sent to JavaScript: configure failures, the device status and the Wi-Fi scan list.
    private class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            if (status != STATUS_SUCCESS) {
                updateMessage("Negotiate security failed", false);
            } else {
                updateMessage("Negotiate security complete", false);
            }
        }

        @Override
        public void onConfigureResult(BlufiClient client, int status) {
            if (status != STATUS_SUCCESS) {
                // Only failure sends an event, and the value is the literal "SetupWifiFaild",
                // which JavaScript listeners must match as spelled.
                sendEvent("onConfigureResult", "SetupWifiFaild");
                updateMessage("Post configure params failed", false);
            } else {
                updateMessage("Post configure params complete", false);
            }
        }

        @Override
        public void onDeviceStatusResponse(
            BlufiClient client,
            int status,
            BlufiStatusResponse response
        ) {
            if (status != STATUS_SUCCESS) {
                updateMessage("Device status response error", false);
            } else {
                // A station connection status of 0 gives "status_ok"; any other value gives
                // "status_failed".
                if (response.getStaConnectionStatus() == 0) {
                    sendEvent("onDeviceStatusResponse", "status_ok");
                } else {
                    sendEvent("onDeviceStatusResponse", "status_failed");
                }

                updateMessage(
                    String.format(
                        "Receive device status response:\n%s",
                        response.generateValidInfo()
                    ),
                    true
                );
            }
        }

        @Override
        public void onDeviceScanResult(
            BlufiClient client,
            int status,
            List<BlufiScanResult> results
        ) {
            if (status != STATUS_SUCCESS) {
                updateMessage("Device scan result error", false);
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Receive device scan result:\n");
                JSONArray jsonArray = new JSONArray();
                // Each result becomes {"ssid", "rssi", "type"}; if building one entry throws, only
                // that entry is skipped.
                for (BlufiScanResult scanResult : results) {
                    msg.append(scanResult.toString()).append("\n");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("ssid", scanResult.getSsid());
                        json.put("rssi", scanResult.getRssi());
                        json.put("type", scanResult.getType());
                        jsonArray.put(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Log.d(
                    "requestDeviceWifiScan ",
                    "JSONArray: " + jsonArray.toString()
                );
                JSObject ret = new JSObject();
                ret.put("result", jsonArray);
                sendEvent("scanWifiList", ret);

                updateMessage(msg.toString(), true);
            }
        }

        @Override
        public void onDeviceVersionResponse(
            BlufiClient client,
            int status,
            BlufiVersionResponse response
        ) {
            if (status != STATUS_SUCCESS) {
                updateMessage("Device version error", false);
            } else {
                updateMessage(
                    String.format(
                        "Receive device version: %s",
                        response.getVersionString()
                    ),
                    true
                );
            }
        }

        @Override
        public void onPostCustomDataResult(
            BlufiClient client,
            int status,
            byte[] data
        ) {
            // The bytes are decoded with the platform default charset.
            String dataStr = new String(data);
            String format = "Post data %s %s";
            if (status != STATUS_SUCCESS) {
                updateMessage(
                    String.format(format, dataStr, "failed"),
                    false
                );
            } else {
                updateMessage(String.format(format, dataStr, "complete"), false);
            }
        }

        @Override
        public void onReceiveCustomData(
            BlufiClient client,
            int status,
            byte[] data
        ) {
            if (status != STATUS_SUCCESS) {
                updateMessage("Receive custom data error", false);
            } else {
                String customStr = new String(data);
                updateMessage(
                    String.format("Receive custom data:\n%s", customStr),
                    true
                );
            }
        }

        /**
         * Error codes are only written to mMsgList; no event reaches JavaScript.
         */
        @Override
        public void onError(BlufiClient client, int errCode) {
            updateMessage(
                String.format(Locale.ENGLISH, "Receive error code %d", errCode),
                false
            );
        }
    }
}
