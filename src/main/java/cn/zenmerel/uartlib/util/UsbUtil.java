package cn.zenmerel.uartlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.hardware.table.BaseHardwareTable;

import java.util.ArrayList;

public class UsbUtil {
    /**
     * The attached devices whose VID/PID is in BaseHardwareTable; empty, never null, when none.
     */
    public static ArrayList<UsbDevice> enumDevices(UsbManager usbManager) {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (BaseHardwareTable.isSupported(device.getVendorId(), device.getProductId())) {
                devices.add(device);
            }
        }
        return devices;
    }

    public static boolean hasPermission(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * The answer comes back as the "cn.zenmerel.uartlib.permission" broadcast that UsbReceiver
     * handles. The intent names this package, because from API 34 a mutable PendingIntent must
     * not be implicit; the system fills in the device and the result, so it must be mutable.
     */
    public static void requestPermission(UsbManager usbManager, Context context, UsbDevice usbDevice, int requestCode) {
        Intent intent = new Intent("cn.zenmerel.uartlib.permission").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }
}
