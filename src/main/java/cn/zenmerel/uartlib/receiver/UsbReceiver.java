/*
 * Forwards USB broadcasts to one listener: attach and detach events, and the answer to a
 * permission request sent through UsbUtil.requestPermission. Intents without a device, or intents
 * that arrive before setListener, are dropped without notice.
 */
package cn.zenmerel.uartlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IUsbStateChange;

/**
 * Turns the USB attach, detach and permission broadcasts into IUsbStateChange calls.
 */
public class UsbReceiver extends BroadcastReceiver {
    private IUsbStateChange listener;

    public void setListener(IUsbStateChange listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (usbDevice == null || listener == null) {
            return;
        }
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            listener.usbDeviceAttach(usbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            listener.usbDeviceDetach(usbDevice);
        } else if ("cn.zenmerel.uartlib.permission".equals(action)) {
            // A missing grant extra counts as a refusal.
            listener.usbDevicePermission(usbDevice, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }
}
