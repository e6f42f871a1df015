// Stand-in for FastBle's com.clj.fastble.BleManager, written from this tree's callers: a small
// singleton that hands on to Android's Bluetooth LE API (BluetoothLeScanner with the rule's service
// UUIDs and time-out, connectGatt, service discovery, notification through the 0x2902 descriptor,
// characteristic write, disconnect). Every callback runs on the main thread; onStartConnect runs
// inside connect().
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager instance = new BleManager();

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout;
    private BleScanRuleConfig scanRuleConfig;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private Map<String, BleDevice> scanResults = new LinkedHashMap<>();
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    private Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    // A new Application (a new process, or a new Robolectric test) starts from a clean state.
    public void init(Application app) {
        if (context == app) {
            return;
        }
        context = app;
        bluetoothAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanState = BleScanState.STATE_IDLE;
        connections = new HashMap<>();
    }

    // This stand-in writes no log of its own.
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /**
     * FastBle starts with 5000 ms; here the value stays 0 until set, and that 0 is then the delay
     * posted for the notify and write time-outs.
     */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        bluetoothAdapter.enable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanState == BleScanState.STATE_SCANNING || leScanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRuleConfig.getServiceUuids() != null) {
            for (UUID uuid : scanRuleConfig.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        scanner = leScanner;
        bleScanCallback = callback;
        scanResults = new LinkedHashMap<>();
        // Android hands scan results to the main thread.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                BleDevice bleDevice = new BleDevice(result.getDevice(),
                        record == null ? null : record.getDeviceName(),
                        record == null ? null : record.getBytes());
                callback.onLeScan(bleDevice);
                if (!scanResults.containsKey(bleDevice.getMac())) {
                    scanResults.put(bleDevice.getMac(), bleDevice);
                    callback.onScanning(bleDevice);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.removeCallbacks(scanTimeoutTask);
                scanState = BleScanState.STATE_IDLE;
                callback.onScanStarted(false);
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        callback.onScanStarted(true);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeoutTask, scanRuleConfig.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(scanTimeoutTask);
        scanState = BleScanState.STATE_IDLE;
        scanner.stopScan(scanCallback);
        bleScanCallback.onScanFinished(new ArrayList<>(scanResults.values()));
    }

    /**
     * FastBle reports onConnectFail at once when Bluetooth is off and fails a connect that runs
     * past its connect time-out (10 seconds by default); this stub checks neither, so a connect
     * that never answers calls no callback.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BleDevice bleDevice = new BleDevice(bluetoothAdapter.getRemoteDevice(mac), null, null);
        callback.onStartConnect();
        return connectGatt(bleDevice, callback, reConnectCount);
    }

    // One attempt; a failed attempt is tried again after the reconnect interval while retries remain.
    private BluetoothGatt connectGatt(final BleDevice bleDevice, final BleGattCallback callback, final int retries) {
        final Connection connection = new Connection();
        connections.put(bleDevice.getMac(), connection);
        boolean autoConnect = scanRuleConfig != null && scanRuleConfig.isAutoConnect();
        // GATT callbacks arrive on a binder thread; each is handed to the main thread.
        connection.gatt = bleDevice.getDevice().connectGatt(context, autoConnect, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            gatt.close();
                            if (connections.get(bleDevice.getMac()) == connection) {
                                connections.remove(bleDevice.getMac());
                            }
                            if (connection.connected) {
                                connection.connected = false;
                                callback.onDisConnected(connection.active, bleDevice, gatt, status);
                            } else if (!connection.active && retries > 0) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectGatt(bleDevice, callback, retries - 1);
                                    }
                                }, reConnectInterval);
                            } else if (!connection.active) {
                                callback.onConnectFail(bleDevice, new BleException("connect failed, gatt status " + status));
                            }
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            connection.connected = true;
                            callback.onConnectSuccess(bleDevice, gatt, status);
                        } else {
                            gatt.disconnect();
                        }
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(connection.notifyTimeoutTask);
                        BleNotifyCallback notifyCallback = connection.pendingNotify;
                        connection.pendingNotify = null;
                        if (notifyCallback == null) {
                            return;
                        }
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            notifyCallback.onNotifySuccess();
                        } else {
                            notifyCallback.onNotifyFailure(new BleException("notify failed, gatt status " + status));
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue().clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleNotifyCallback notifyCallback = connection.notifyCallbacks.get(characteristic.getUuid());
                        if (notifyCallback != null) {
                            notifyCallback.onCharacteristicChanged(value);
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(connection.writeTimeoutTask);
                        BleWriteCallback writeCallback = connection.pendingWrite;
                        connection.pendingWrite = null;
                        if (writeCallback == null) {
                            return;
                        }
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            writeCallback.onWriteSuccess(1, 1, connection.pendingData);
                        } else {
                            writeCallback.onWriteFailure(new BleException("write failed, gatt status " + status));
                        }
                    }
                });
            }
        });
        return connection.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = findCharacteristic(connection, uuidService, uuidNotify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            postNotifyFailure(callback, "notify characteristic not found");
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        // Only one pending notify is kept per connection, so a second notify before the first
        // descriptor write answers takes over its callback and time-out; FastBle matches the
        // answer to a callback by characteristic UUID.
        connection.pendingNotify = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingNotify = null;
            postNotifyFailure(callback, "descriptor write not started");
            return;
        }
        handler.postDelayed(connection.notifyTimeoutTask, operateTimeout);
    }

    private void postNotifyFailure(final BleNotifyCallback callback, final String description) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new BleException(description));
            }
        });
    }

    // May be called from any thread: the write itself runs on the main thread.
    public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
                BluetoothGattCharacteristic characteristic = findCharacteristic(connection, uuidService, uuidWrite);
                if (characteristic == null || !connection.connected) {
                    callback.onWriteFailure(new BleException("write characteristic not found"));
                    return;
                }
                // Only one pending write is kept per connection, so a second write before the
                // first answers takes over its callback, data and time-out; FastBle keeps a write
                // callback for each characteristic UUID.
                connection.pendingWrite = callback;
                connection.pendingData = data;
                // By default FastBle splits data longer than 20 bytes into packets sent one after
                // another, reports each through onWriteSuccess, and fails null data at once; this
                // stub sends the whole array in one write and does not check for null.
                characteristic.setValue(data);
                if (!connection.gatt.writeCharacteristic(characteristic)) {
                    connection.pendingWrite = null;
                    callback.onWriteFailure(new BleException("write not started"));
                    return;
                }
                handler.postDelayed(connection.writeTimeoutTask, operateTimeout);
            }
        });
    }

    private BluetoothGattCharacteristic findCharacteristic(Connection connection, String uuidService, String uuidCharacteristic) {
        if (connection == null) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    // One GATT link with the callbacks waiting on it.
    private class Connection {
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BleNotifyCallback pendingNotify;
        BleWriteCallback pendingWrite;
        byte[] pendingData;

        final Runnable notifyTimeoutTask = new Runnable() {
            @Override
            public void run() {
                BleNotifyCallback notifyCallback = pendingNotify;
                pendingNotify = null;
                if (notifyCallback != null) {
                    notifyCallback.onNotifyFailure(new BleException("notify timeout"));
                }
            }
        };

        final Runnable writeTimeoutTask = new Runnable() {
            @Override
            public void run() {
                BleWriteCallback writeCallback = pendingWrite;
                pendingWrite = null;
                if (writeCallback != null) {
                    writeCallback.onWriteFailure(new BleException("write timeout"));
                }
            }
        };
    }
}
