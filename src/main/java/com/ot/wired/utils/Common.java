/*
 * Holds mutable static state shared across the app; USBReceiver calls usbListener and resets
 * serialModel to 0 whenever a USB device detaches.
 */
package com.ot.wired.utils;

import android.hardware.usb.UsbDevice;

import com.ot.wired.listener.UsbListener;

public class Common {

    public static int mainDataDecimalCount = 2;//主界面数据小数位
    public static UsbDevice selectUsbDevice; //已选择的USB
    public static boolean isOpen; //是否开启串口
    public static String tempMac = "";
    public static UsbListener usbListener;//连接监听
    /**
     * 串口类型
     */
    public static int serialModel = 0;

}
