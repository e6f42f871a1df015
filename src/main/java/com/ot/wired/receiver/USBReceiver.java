/*
 * Handles USB attach and detach broadcasts: attach is only logged, while detach calls the shared
 * Common.usbListener with code 2, when one is set, and then resets Common.serialModel to 0.
 */
package com.ot.wired.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ot.common.utils.LogUtils;
import com.ot.wired.utils.Common;

/**
 * USB外设插拔广播接收器
 */
public class USBReceiver extends BroadcastReceiver
{
    private static String TAG = USBReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                LogUtils.i(TAG, "USB设备连接");
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                LogUtils.i(TAG, "USB设备断开");
                if (Common.usbListener!=null){
                    Common.usbListener.listener(2);
                }
                // Runs after the callback, so the listener still sees the old serial mode.
                Common.serialModel=0;
                break;
        }
    }
}
