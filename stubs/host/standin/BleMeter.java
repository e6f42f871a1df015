// Stand-in for the meter on its Bluetooth LE link, for Robolectric: it advertises every 500 ms on
// the main looper to the scans running on the default adapter's BluetoothLeScanner (service UUID
// 0xFFF0 and the 0xFF manufacturer record: state 1 = pairing with the type byte, state 2 = measuring
// with battery, float value, temperature, decimals and temperature flag), accepts each GATT
// connection to its MAC with service 0xFF00 holding the write/notify characteristic 0xFFE1, and
// answers each Modbus RTU frame written there with a notification carrying its ModbusSlave's reply.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleMeter {
    public static final UUID ADVERTISED_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID SERVICE = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public static final long ADVERTISING_INTERVAL_MS = 500;

    private final String mac;
    private final ModbusSlave slave;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private final byte[] manufacturerData = new byte[22];
    private BluetoothDevice device;
    private boolean attached;

    private final Runnable advertiseTask = new Runnable() {
        @Override
        public void run() {
            advertise();
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** The slave answers the link's requests: the app addresses slave 0. */
    public BleMeter(String mac, ModbusSlave slave) {
        this.mac = mac;
        this.slave = slave;
        // Company identifier 0xFFFF, the value kept for tests.
        manufacturerData[0] = (byte) 0xFF;
        manufacturerData[1] = (byte) 0xFF;
        setPairing(1);
    }

    public String getMac() {
        return mac;
    }

    public ModbusSlave getSlave() {
        return slave;
    }

    /** State 1: the meter offers itself for pairing; typeByte is the type/K byte (1 pH ... 6/7/8 cond). */
    public synchronized void setPairing(int typeByte) {
        Arrays.fill(manufacturerData, 6, manufacturerData.length, (byte) 0);
        manufacturerData[6] = 1;
        manufacturerData[7] = (byte) typeByte;
    }

    /**
     * State 2: a reading. The value goes out as a little-endian float, the temperature in tenths of
     * a degree as an unsigned little-endian word, decimals as the count of decimals shown, and the
     * temperature flag odd when the temperature probe warns.
     */
    public synchronized void setMeasuring(int battery, float value, float temperature, int decimals, boolean tempWarning) {
        Arrays.fill(manufacturerData, 6, manufacturerData.length, (byte) 0);
        manufacturerData[6] = 2;
        manufacturerData[7] = (byte) battery;
        int bits = Float.floatToIntBits(value);
        for (int i = 0; i < 4; i++) {
            manufacturerData[8 + i] = (byte) (bits >> (8 * i));
        }
        int tenths = Math.round(temperature * 10);
        manufacturerData[12] = (byte) tenths;
        manufacturerData[13] = (byte) (tenths >> 8);
        manufacturerData[14] = (byte) decimals;
        manufacturerData[15] = (byte) (tempWarning ? 1 : 0);
    }

    /** The advertisement as sent: flags, the 16-bit service UUID list and the manufacturer record. */
    public synchronized byte[] getScanRecord() {
        byte[] record = new byte[31];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF, 23, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(manufacturerData, 0, record, head.length, manufacturerData.length);
        return record;
    }

    /**
     * Switches the meter on near the phone: from now on it advertises and accepts connections.
     * Call on the main thread with the default adapter enabled (ShadowBluetoothAdapter.setEnabled).
     */
    public void attach() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        attached = true;
        handler.removeCallbacks(advertiseTask);
        handler.post(advertiseTask);
    }

    /** Switches the meter off: no more advertisements, open links are dropped, no new ones are accepted. */
    public void detach() {
        attached = false;
        handler.removeCallbacks(advertiseTask);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
        disconnect();
    }

    /** Drops every open link from the meter's side, as when it goes out of range. */
    public void disconnect() {
        for (BluetoothGatt gatt : new ArrayList<>(gatts)) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.notifyDisconnection(mac);
        }
        gatts.clear();
    }

    /** Sends one advertisement now to every running scan whose filters it matches. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!attached || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(getScanRecord()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new link: offers the service, lets the app turn notification on, watches the link's
     * callback for CCCD and request writes, and reports the connection on the main looper.
     */
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            private boolean notifying;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gatts.remove(gatt);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CLIENT_CONFIG)) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(g, written, status);
                final byte[] reply = slave.handle(shadowGatt.getLatestWrittenBytes());
                if (reply == null || !notifying) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shadowGatt.isConnected()) {
                            characteristic.setValue(reply);
                            app.onCharacteristicChanged(gatt, characteristic, reply);
                        }
                    }
                });
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                gatts.add(gatt);
                shadowGatt.notifyConnection(mac);
            }
        });
    }
}
