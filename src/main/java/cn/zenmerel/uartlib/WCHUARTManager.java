/*
 * Acts as one shared entry point for USB serial bridge chips. init fetches the UsbManager and
 * registers a receiver for attach, detach and permission broadcasts, which come back through the
 * IUsbStateChange methods at the end and reach one app listener. openDevice wraps a permitted
 * UsbDevice in a SerialDevice and stores it in the connections map. Every later read, write, line,
 * GPIO and query call looks the device up there first and throws when it is absent. The write,
 * line-control, baud, error-count and parameter calls also range-check the port index; the read
 * calls pass it straight through. The expected order is init, requestPermission, openDevice, then
 * I/O, ending with disconnect or close; detach and disconnect both close the SerialDevice and drop
 * its map entry.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.device.DeviceTracker;
import cn.zenmerel.uartlib.hardware.table.BaseHardwareTable;
import cn.zenmerel.uartlib.hardware.table.ChipTypeTable;
import cn.zenmerel.uartlib.manager.serial.SerialLimitManager;
import cn.zenmerel.uartlib.manager.serial.SerialTimeoutManager;
import cn.zenmerel.uartlib.transfer.SerialDevice;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.Logger;
import cn.zenmerel.uartlib.util.UsbUtil;
import cn.zenmerel.uartlib.receiver.UsbReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上层基础接口，通过WCHUARTManager来调用到具体芯片
 */
public final class WCHUARTManager implements IUsbStateChange {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-constructed manager.
     */
    private static volatile WCHUARTManager instance;
    /**
     * Stored statically so it can be set before getInstance; this class only stores and returns
     * it.
     */
    private static volatile boolean debugMode = false;
    /**
     * Shared by all devices and settable before init; it stays 0 until setReadTimeout changes it.
     */
    private static volatile int readTimeout = 0;

    /**
     * True only while usbReceiver is registered. init checks it to avoid a second registration,
     * and unregisterReceiver checks it so unregistering before init, or twice, does nothing.
     */
    private boolean isInternalBroadcast;
    /**
     * Null until init runs; enumDevice, openDevice and requestPermission throw UartLibException
     * while it is null.
     */
    private UsbManager usbManager;
    private UsbReceiver usbReceiver;
    /**
     * The single app listener for attach, detach and permission events. When it is null, events
     * are only logged, though a detach still releases the device.
     */
    private IUsbStateChange stateListener = null;
    /**
     * Each permission request takes the current value and then increments it, so requests get
     * codes 110, 111, 112 and so on, distinct for the life of the manager.
     */
    private AtomicInteger permissionRequestCode = new AtomicInteger(110);

    // 每个USB设备对应一个SerialDevice
    private HashMap<UsbDevice, SerialDevice> connections;

    private HashMap<UsbDevice, IDataCallback> dataCallbacks;

    /**
     * Private so getInstance is the only way to get the manager; both maps start empty and no
     * receiver exists until init.
     */
    private WCHUARTManager() {
        this.isInternalBroadcast = false;
        this.connections = new HashMap<>();
        this.dataCallbacks = new HashMap<>();
    }

    /**
     * Listens for the system attach and detach actions plus the library's own permission action,
     * with this manager as the receiver's listener, so events arrive at usbDeviceAttach,
     * usbDeviceDetach and usbDevicePermission.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("cn.zenmerel.uartlib.permission");
        usbReceiver = new UsbReceiver();

        // API 33 adds the RECEIVER_NOT_EXPORTED overload, which stops other apps from sending
        // these actions to the receiver; older releases only have the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // Set only after registration returns, so if registerReceiver throws, the flag stays false
        // and a later init tries again.
        isInternalBroadcast = true;
        usbReceiver.setListener(this);
    }

    /**
     * Teardown for a device that is already unplugged. Unlike disconnect, it sends no reset
     * commands to the hardware; it only clears callbacks, drops the limit and timeout manager
     * entries and closes the SerialDevice.
     */
    private void releaseDevice(UsbDevice usbDevice) {
        Logger.log("passive disconnect " + usbDevice.getDeviceName());
        // This must run while the SerialDevice is still in the map, because removeDataCallback
        // finds it there; after the remove below it would do nothing.
        removeDataCallback(usbDevice);
        SerialLimitManager.getInstance().remove(usbDevice);
        SerialTimeoutManager.getInstance().remove(usbDevice);
        SerialDevice device = connections.get(usbDevice);
        if (device != null) {
            device.close();
            // Removing the entry makes isConnected false, and every lookup-based method then
            // throws for this device until openDevice is called again.
            connections.remove(usbDevice);
        }
    }

    /**
     * 需要支持一个新型号时，调用这个方法，在接入设备之前调用
     * @param vid 设备VID
     * @param pid 设备PID
     */
    public static void addNewHardware(int vid, int pid) {
        // usbDeviceAttach and usbDevicePermission consult this table, so a VID/PID pair added
        // after its device is plugged in misses that attach event.
        BaseHardwareTable.addHardware(vid, pid);
    }

    /**
     * 需要支持一个新型号时，调用这个方法，在接入设备之前调用
     * @param vid 设备VID
     * @param pid 设备PID
     * @param chipType 芯片类型
     */
    public static void addNewHardwareAndChipType(int vid, int pid, ChipVariant chipType) {
        // Registers the pair in both tables: the hardware table drives event filtering, and the
        // chip type table maps the pair to the given ChipVariant.
        WCHUARTManager.addNewHardware(vid, pid);
        ChipTypeTable.addChipType(vid, pid, chipType);
    }

    /**
     * The flag is cleared before unregistering, so a later init registers the receiver again.
     */
    private void unregisterReceiver(Context context) {
        if (isInternalBroadcast) {
            isInternalBroadcast = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    /**
     * 得到当前设置的读数据超时时间
     * @return 超时时间
     * @see WCHUARTManager#setReadTimeout(int)
     */
    public static int getReadTimeout() {
        // Returns the value last passed to setReadTimeout, or 0 if it was never set.
        return readTimeout;
    }

    /**
     * 获取到当前是否是调试模式
     *
     * @return 是否是调试模式
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 设置调试模式
     *
     * @param debugMode 是否开启调试
     */
    public static void setDebug(boolean debugMode) {
        // Static, so it applies to the whole library and can be set before getInstance.
        WCHUARTManager.debugMode = debugMode;
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps the common path lock-free, and
     * the second test inside the lock stops two threads that both passed the first test from
     * creating two instances.
     */
    public static WCHUARTManager getInstance() {
        if (WCHUARTManager.instance == null) {
            synchronized (WCHUARTManager.class) {
                if (WCHUARTManager.instance == null) {
                    WCHUARTManager.instance = new WCHUARTManager();
                }
            }
        }
        return WCHUARTManager.instance;
    }

    /**
     * 设置读数据超时
     *
     * @param timeout 超时时间
     * @see WCHUARTManager#getReadTimeout()
     */
    public static void setReadTimeout(int timeout) {
        // No range check; the value is stored as given for whatever reads getReadTimeout.
        WCHUARTManager.readTimeout = timeout;
    }

    /**
     * 设置接收数据缓冲区大小
     *
     * @param bufferSize 缓冲区大小
     */
    public static void setReceiveBufferSize(int bufferSize) {
        // Writes a static field of SerialDevice, so the size is shared by every device rather than
        // set per connection.
        SerialDevice.bufferSize = bufferSize;
    }


    /*========WCHUART API========*/

    /**
     * 异步向下位机/芯片发送数据
     *
     * @param usbDevice 已连接的usb设备
     * @param index     对应芯片的第几个串口/外设
     * @param bytes     需要向下位机/芯片发送的数据
     * @throws Exception usb设备异常或串口异常
     */
    public void asyncWriteData(UsbDevice usbDevice, int index, byte[] bytes) throws Exception {
        // Queues the bytes instead of writing them in this call, so no write result comes back;
        // syncWriteData is the variant that returns one.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        // Valid ports run from 0 to serialCount - 1. With a count of 2, index 2 or -1 fails with
        // "the usbDevice only has 2 COM".
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        device.queueWrite(index, bytes);
    }

    /**
     * 关闭整个USB系统，会自动下线所有已连接的USB设备
     *
     * @param context App上下文
     */
    public void close(Context context) {
        // getConnectedDevices returns a copy of the keys, so disconnect can remove entries from
        // connections inside this loop without a ConcurrentModificationException.
        List<UsbDevice> usbDeviceList = this.getConnectedDevices();
        for (UsbDevice usbDevice : usbDeviceList) {
            this.disconnect(usbDevice);
        }
        // The receiver is removed only after every device is disconnected.
        this.unregisterReceiver(context);
    }

    /**
     * 关闭指定的USB设备
     *
     * @param usbDevice 需要下线的USB设备
     */
    public void disconnect(UsbDevice usbDevice) {
        // Active disconnect: it tries to return each port's lines and parameters to a default
        // before closing, which releaseDevice does not do on unplug.
        Logger.log("disconnect #1" + usbDevice.getDeviceName());
        // Callbacks are cleared first, while the device is still mapped, so none stay attached
        // during the resets below.
        this.removeDataCallback(usbDevice);
        int serialCount = 0;
        try {
            // For a device that isn't connected this throws, serialCount stays 0 and the whole
            // reset loop is skipped.
            serialCount = this.getSerialCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 尝试将串口恢复成默认参数
        for (int i = 0; i < serialCount; i++) {
            byte state = 0;
            try {
                // A port whose state is 0, including one whose lookup threw and left state at 0,
                // is skipped without any USB traffic.
                state = SerialLimitManager.getInstance().getState(usbDevice, i);
            } catch (UartLibException e) {
                Logger.log(e.getMessage());
            }
            if (state == 0) {
                continue;
            }
            try {
                // Each remaining port drops DTR and RTS and goes back to 115200 baud, 8 data bits,
                // 1 stop bit and parity value 0. A failure is logged and the loop moves on, so one
                // bad port doesn't block the rest of the close.
                this.setDTR(usbDevice, i, false);
                this.setRTS(usbDevice, i, false);
                this.setSerialParameter(usbDevice, i, 115200, 8, 1, 0,
                        false);
            } catch (Exception e) {
                Logger.log(e.getMessage());
            }

        }
        // Manager entries and the SerialDevice are released only after the resets, because setDTR,
        // setRTS and setSerialParameter all need the connections entry.
        SerialLimitManager.getInstance().remove(usbDevice);
        SerialTimeoutManager.getInstance().remove(usbDevice);
        SerialDevice device = this.connections.get(usbDevice);
        if (device != null) {
            device.close();
            this.connections.remove(usbDevice);
        }
    }

    /**
     * 使能/不使能指定的GPIO
     *
     * @param usbDevice 当前需要操作的usb设备
     * @param gpioIndex GPIO的编号，从0开始
     * @param enable    是否使能
     * @param dir       GPIO方向
     * @return 是否设置成功
     * @throws Exception 不支持GPIO、设备未连接或USB异常
     */
    public boolean enableGPIO(UsbDevice usbDevice, int gpioIndex, boolean enable, GPIO_DIR dir) throws Exception {
        // A device that isn't connected fails here with UartLibException from
        // isSupportGPIOFeature. A connected device without GPIO gets a plain Exception.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.setGpioDirection(gpioIndex, enable, dir);
    }

    /**
     * 使能/不使能指定芯片的串口
     *
     * @param usbDevice  当前需要操作的usb设备
     * @param index 对应哪个串口，从0开始
     * @param enable     是否打开
     * @return 如果是true的话，说明打开/关闭成功，false代表失败
     * @throws Exception usb设备异常等异常
     */
    public boolean enableSerial(UsbDevice usbDevice, int index, boolean enable) throws Exception {
        // The boolean comes straight from setModemControl for the range-checked port.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.setModemControl(index, enable);
    }

    /**
     * 枚举连接的USB设备
     *
     * @return 返回连接USB设备列表
     * @throws Exception 可能会抛出USB相关异常
     */
    public ArrayList<UsbDevice> enumDevice() throws Exception {
        // Needs the UsbManager from init; the result comes from UsbUtil and doesn't depend on
        // which devices are open.
        if (this.usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        return UsbUtil.enumDevices(this.usbManager);
    }

    /**
     * 获取到指定芯片的时钟
     *
     * @param usbDevice 哪个USB设备
     * @return 设备的芯片时钟
     * @throws Exception 可能会抛出USB访问的异常
     */
    public ChipMasterFrequency getChipMasterFrequency(UsbDevice usbDevice) throws Exception {
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getFrequency();
    }

    /**
     * 获取USB设备的芯片型号
     *
     * @param usbDevice 需要查找的USB设备
     * @return 如果返回null，代表没有找到
     */
    public ChipVariant getChipType(UsbDevice usbDevice) {
        // The cache is checked first, so a cached type comes back even for a device that isn't
        // connected. Otherwise detection needs the open connection, and null is returned when
        // there is neither a cached type nor a connection.
        ChipVariant chipType = DeviceTracker.getCachedChipType(usbDevice);
        if (chipType != null) {
            return chipType;
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            Logger.log("the usb device isn't connected");
            return null;
        }
        return DeviceTracker.detectChipType(device.getConnection(), usbDevice);
    }

    /**
     * 获取到当前已经连接的设备
     *
     * @return 返回已经连接的设备列表
     * @see WCHUARTManager#enumDevice
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        // A fresh list built from the map keys, so callers can change it freely. It includes any
        // mapped device, whether or not its SerialDevice is still open, since isOpen is not
        // checked here.
        ArrayList<UsbDevice> usbDevices = new ArrayList<UsbDevice>(this.connections.keySet());
        Logger.log("current connected device count:" + usbDevices.size());
        return usbDevices;
    }

    /**
     * 每次读取完数据后，查看当前读缓冲区还有多少待读数据
     *
     * @param usbDevice 需要查看的设备
     * @param index     哪一个串口，从0开始
     * @return 返回目前缓存还有多少数据在缓冲，如果为0，代表目前没有数据要被读取
     * @throws Exception 可能会抛出各种异常，例如：USB异常、串口异常等
     */
    public int getCurrentReadDataLength(UsbDevice usbDevice, int index) throws Exception {
        // No index range check here; the index goes straight to getBufferedCount. The
        // not-connected case throws ChipException, not UartLibException as in the write calls.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("this device isn't connected");
        }
        return device.getBufferedCount(index);
    }

    /**
     * 获取GPIO高/低电平
     *
     * @param usbDevice 需要查看的设备
     * @param gpioIndex GPIO的编号，从0开始
     * @return 高/低电平
     * @throws Exception 可能会抛出各种异常，例如：USB异常、串口异常等
     * @see cn.zenmerel.uartlib.base.gpio.GPIO_VALUE
     */
    public GPIO_VALUE getGPIOVal(UsbDevice usbDevice, int gpioIndex) throws Exception {
        // Same check order as enableGPIO: the connection check comes first, then GPIO support.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getGpioValue(gpioIndex);
    }

    /**
     * 获取到串口的通讯波特率。
     *
     * @param usbDevice 需要查看的USB设备
     * @param index     对应第几个串口，从0开始
     * @return 返回当前串口的通讯波特率，例如：9600
     * @throws Exception 可能会抛出USB异常
     */
    public int getSerialBaud(UsbDevice usbDevice, int index) throws Exception {
        // Range-checked like asyncWriteData before the rate is read from the SerialDevice.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.getBaudRate(index);
    }

    /**
     * 获取到方案有几个串口
     *
     * @param usbDevice 需要查看的USB设备
     * @return 返回当前芯片方案有几个串口
     * @throws Exception 有连接异常
     */
    public int getSerialCount(UsbDevice usbDevice) throws Exception {
        // disconnect also uses this, catching the exception so that an unknown device is treated
        // as having zero ports.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getDeviceConfig().getSerialCount();
    }

    /**
     * 调用该方法需要在应用的Application中，它是整个库的入口，会注册USB广播
     * 必须在枚举设备之前调用
     *
     * @param application App的Application
     */
    public void init(Application application) {
        // usbManager is refreshed on every call, but the receiver is registered only on the first
        // call or after close has unregistered it.
        this.usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        if (!this.isInternalBroadcast) {
            this.registerReceiver(application);
        }
    }

    /**
     * 获取到该USB设备是否已经连接
     *
     * @param usbDevice 需要查看的USB设备
     * @return 是否已经连接
     * @see WCHUARTManager#enumDevice
     */
    public boolean isConnected(UsbDevice usbDevice) {
        // Needs both a map entry and an open SerialDevice; an unknown device gives false instead
        // of throwing.
        SerialDevice device = this.connections.get(usbDevice);
        return device == null ? false : device.isOpen();
    }

    /**
     * 得到USB设备是否支持GPIO功能
     *
     * @param usbDevice 需要查看的USB设备
     * @return boolean 是否支持GPIO功能，TRUE为支持，FALSE为不支持
     * @throws Exception 可能会抛出USB异常
     */
    public boolean isSupportGPIOFeature(UsbDevice usbDevice) throws Exception {
        // Throws instead of returning false for an unknown device, which is why the GPIO methods
        // that call it first report that case as UartLibException.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.supportsGpio();
    }

    /**
     * 手动打开一个USB设备，尝试连接USB设备
     *
     * @param usbDevice 需要连接的USB设备
     * @return 连接成功或已经连接了，返回true
     * @throws UartLibException         可能会抛出库对象为空异常
     * @throws NoPermissionException    可能会抛出USB没有权限异常
     * @throws ChipException            可能会抛出USB操作失败异常
     */
    public boolean openDevice(UsbDevice usbDevice) throws UartLibException, NoPermissionException,
            ChipException {
        // Missing init and missing permission each throw before any USB access. An already open
        // device returns true without creating a second SerialDevice.
        if (this.usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        if (!UsbUtil.hasPermission(this.usbManager, usbDevice)) {
            throw new NoPermissionException("No permission: " + usbDevice.toString());
        }
        if (this.isConnected(usbDevice)) {
            return true;
        }

        // The device goes into the map only after open() returns normally, so an open that throws
        // leaves no entry and isConnected stays false. A mapped but closed device is replaced by
        // this new one.
        SerialDevice serialDevice = new SerialDevice(this.usbManager, usbDevice);
        serialDevice.open();
        this.connections.put(usbDevice, serialDevice);
        return true;
    }

    /**
     * 查询所有GPIO状态
     *
     * @param usbDevice 需要查看的USB设备
     * @return 返回设备GPIO状态列表
     * @throws Exception 可能会抛出USB异常
     */
    public List<GPIO_Status> queryAllGPIOStatus(UsbDevice usbDevice) throws Exception {
        // Same check order as enableGPIO; the list comes from the SerialDevice.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getGpioStatusList();
    }

    /**
     * 获取设备支持的GPIO数量
     *
     * @param usbDevice 需要查看的USB设备
     * @return 返回GPIO数量
     * @throws Exception 可能会抛出USB异常
     */
    public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
        // Same check order as enableGPIO; the count comes from the SerialDevice.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getGpioCount();
    }

    /**
     * 获取指定GPIO的状态
     *
     * @param usbDevice 需要查看的USB设备
     * @param index     GPIO的编号，从0开始
     * @return 返回当前GPIO状态
     * @throws Exception 可能会抛出USB异常
     */
    public GPIO_Status queryGPIOStatus(UsbDevice usbDevice, int index) throws Exception {
        // The GPIO index goes to getGpioStatus without a range check here.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.getGpioStatus(index);
    }

    /**
     * 查询串口错误次数
     *
     * @param usbDevice 当前需要操作的usb设备
     * @param index     芯片的串口号，从0开始
     * @param type      错误类型，选择错误类型，查看对应错误的次数
     * @return 错误计数次数
     * @throws Exception 可能会抛出USB访问的异常
     */
    public int querySerialErrorCount(UsbDevice usbDevice, int index, SerialErrorType type) throws Exception {
        // Range-checked like the other port calls before asking for the count of the given error
        // type on that port.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }

        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.getErrorStatus(index, type);
    }

    /**
     * 读取当前已收到的数据
     *
     * @param usbDevice 需要从哪个USB设备读数据
     * @param index     从哪个串口读，从0开始
     * @return 返回当前设备读到的数据
     * @throws Exception 可能会抛出USB/串口异常
     */
    public byte[] readData(UsbDevice usbDevice, int index) throws Exception {
        // Returns whatever readAvailable gives for the port right now, with no index range check
        // here.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("this device isn't connected");
        }
        return device.readAvailable(index);
    }

    /**
     * 指定读取最大的字节长度
     *
     * @param usbDevice  需要读取的设备
     * @param index      从哪个串口读，从0开始
     * @param expectSize 希望读到的字节数量
     * @return 返回读到的字节信息
     * @throws Exception 可能会抛出USB/串口异常
     */
    public byte[] readData(UsbDevice usbDevice, int index, int expectSize) throws Exception {
        // expectSize is passed to readBytes as given; the Javadoc treats it as the most bytes
        // wanted.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("this device isn't connected");
        }
        return device.readBytes(index, expectSize);
    }

    /**
     * 按vTime、vMin读取数据
     *
     * @param usbDevice       需要从哪个USB设备读数据
     * @param index           从哪个串口读，从0开始
     * @param millTimeForByte vTime，不能小于0
     * @param millTimeForPack vMin，不能小于0，且不能和vTime同时为0
     * @return 返回当前设备读到的数据
     * @throws Exception 可能会抛出USB/串口异常
     */
    public byte[] readData(UsbDevice usbDevice, int index, int millTimeForByte, int millTimeForPack) throws Exception {
        // The two timings pick one of three SerialDevice read modes, and only non-negative values
        // where at least one is positive are accepted.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("this device isn't connected");
        }
        // Both positive, e.g. (50, 200), selects readAccumulated. Only millTimeForByte positive,
        // e.g. (50, 0), selects readWithTimeout. Only millTimeForPack positive, e.g. (0, 200),
        // selects readBlocking.
        if (millTimeForByte > 0 && millTimeForPack > 0) {
            return device.readAccumulated(index, millTimeForByte, millTimeForPack);
        } else if (millTimeForByte > 0 && millTimeForPack == 0){
            return device.readWithTimeout(index, millTimeForByte);
        } else if (millTimeForByte == 0 && millTimeForPack > 0) {
            return device.readBlocking(index, millTimeForPack);
        } else {
            // Reached for (0, 0) and for any negative input. For example, (-1, 200) fails all
            // three tests, because the third one needs millTimeForByte to be exactly 0.
            throw new ChipException("vTime or vMin can't be less than 0");
        }
    }

    /**
     * 读取数据，如果没有数据可读，则等待一段时间后再返回
     *
     * @param usbDevice  需要从哪个USB设备读数据
     * @param index      从哪个串口读，从0开始
     * @param waitMillis 没数据可读时的等待时间，单位毫秒
     * @return 返回当前设备读到的数据
     * @throws Exception 可能会抛出USB/串口异常
     */
    public byte[] readDataAndWaitIfEmpty(UsbDevice usbDevice, int index, int waitMillis) throws Exception {
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("this device isn't connected");
        }
        // One read that doesn't wait. The sleep below happens afterwards, and this first result is
        // returned without reading again, so the wait only paces a caller's polling loop.
        byte[] bytes = device.readAvailable(index);
        // Sleeps only when the read gave null or nothing and waitMillis is positive. A zero or
        // negative wait returns at once, and non-empty data is returned without delay.
        if (waitMillis > 0 && (bytes == null || bytes.length == 0)) {
            try {
                // An interrupt during the sleep is logged and the thread's interrupted flag set
                // again.
                Thread.sleep(waitMillis);
            } catch (Exception e) {
                Logger.log(e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        return bytes;
    }

    /**
     * 监听指定USB设备的数据
     *
     * @param usbDevice    指定USB设备
     * @param dataCallback 数据监听对象
     * @throws Exception usb连接异常或串口异常
     * @see IDataCallback
     */
    public void registerDataCallback(UsbDevice usbDevice, IDataCallback dataCallback) throws Exception {
        // The callback is handed to the SerialDevice; removeDataCallback, disconnect and detach
        // clear it again.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new ChipException("the device isn't connected");
        }
        device.setDataCallback(dataCallback);
        Logger.log("register data callback");
    }

    /**
     * 注册串口Modem状态回调
     *
     * @param usbDevice       需要监听的USB设备
     * @param modemCallback   监听回调
     * @throws Exception 设备未连接时抛出异常
     */
    public void registerModemStatusCallback(UsbDevice usbDevice,
                                            IModemStatus modemCallback) throws Exception {
        // For the same not-connected case, this throws UartLibException where registerDataCallback
        // throws ChipException.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        device.setModemCallback(modemCallback);
        Logger.log("register modem callback");
    }

    /**
     * 移除一个设备的数据回调和Modem状态回调
     *
     * @param usbDevice 需要移除的usb设备
     */
    public void removeDataCallback(UsbDevice usbDevice) {
        // Sets both callbacks to null. An unknown device is ignored without error, which lets
        // disconnect and releaseDevice call this unconditionally.
        SerialDevice device = connections.get(usbDevice);
        if (device != null) {
            device.setDataCallback(null);
            device.setModemCallback(null);
            Logger.log("remove data callback");
        }
    }

    /**
     * 请求设备的usb访问权限
     *
     * @param context  基础上下文
     * @param usbDevice 需要请求权限的USB设备
     * @throws Exception 未调用init()时抛出异常
     */
    public void requestPermission(Context context, UsbDevice usbDevice) throws Exception {
        if (this.usbManager == null) {
            throw new UartLibException("invoke method init() firstly in Application");
        }

        // No request is made when permission is already held, so the code counter advances only
        // for real requests; no result comes back from this method.
        if (!UsbUtil.hasPermission(this.usbManager, usbDevice)) {
            UsbUtil.requestPermission(this.usbManager, context, usbDevice, this.permissionRequestCode.getAndIncrement());
        }
    }

    /**
     * 设置该芯片该串口的Break状态
     *
     * @param usbDevice 设定哪个USB设备
     * @param index   设定哪个USB设备的哪个串口
     * @param breakState   Break状态
     * @return 返回是否设置成功，成功为true，失败为false
     * @throws Exception usb连接异常或操作异常
     */
    public boolean setBreak(UsbDevice usbDevice, int index, boolean breakState) throws Exception {
        // The result comes from SerialDevice.setBreak for the range-checked port.
        SerialDevice device = connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }

        return device.setBreak(index, breakState);
    }

    /**
     * 设置该芯片该串口的DTR
     *
     * @param usbDevice 设定哪个USB设备
     * @param index   设定哪个USB设备的哪个串口
     * @param pinState  DTR状态
     * @return 返回是否设置成功，成功为true，失败为false
     * @throws Exception usb连接异常或操作异常
     */
    public boolean setDTR(UsbDevice usbDevice, int index, boolean pinState) throws Exception {
        // disconnect also uses this to drop DTR while resetting each port.
        SerialDevice device = connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.setDtr(index, pinState);
    }

    /**
     * 设置GPIO高/低电平
     *
     * @param usbDevice 需要设置的设备
     * @param gpioIndex GPIO的编号，从0开始
     * @param value     目标电平
     * @return 返回是否设置设备高/低电平成功
     * @throws Exception 可能会抛出各种异常，例如：USB异常、串口异常等
     * @see cn.zenmerel.uartlib.base.gpio.GPIO_VALUE
     */
    public boolean setGPIOVal(UsbDevice usbDevice, int gpioIndex, GPIO_VALUE value) throws Exception {
        // Same check order as enableGPIO.
        if (!isSupportGPIOFeature(usbDevice)) {
            throw new Exception("Not support GPIO!");
        }
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        return device.setGpioValue(gpioIndex, value);
    }

    /**
     * 设置该芯片该串口的RTS
     *
     * @param usbDevice 设定哪个USB设备
     * @param index   设定哪个USB设备的哪个串口
     * @param rtsState  RTS状态
     * @return 返回是否设置成功，成功为true，失败为false
     * @throws Exception usb连接异常或操作异常
     */
    public boolean setRTS(UsbDevice usbDevice, int index, boolean rtsState) throws Exception {
        // disconnect also uses this to drop RTS while resetting each port.
        SerialDevice device = connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.setRts(index, rtsState);
    }

    /**
     * 配置该设备该串口的串口通讯相关参数
     *
     * @param usbDevice 要设置的USB设备
     * @param serialNo  设置第几个串口，从0开始
     * @param rate      设置的通讯波特率
     * @param dataBit   数据位
     * @param stopBit   停止位
     * @param paritBit  校验位
     * @param needConfigCh347 是否需要配置CH347
     * @return 设置成功，返回true，设置失败，返回false
     * @throws Exception usb连接异常或串口异常
     */
    public boolean setSerialParameter(UsbDevice usbDevice, int serialNo, int rate, int dataBit, int stopBit,
                                      int paritBit, boolean needConfigCh347) throws Exception {
        // disconnect calls this with 115200, 8, 1, 0 and false to restore each used port.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (serialNo < 0 || serialNo >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }

        return device.setConfig(serialNo, rate, dataBit, stopBit, paritBit, needConfigCh347);
    }

    /**
     * 设置USB插拔及权限事件的监听
     *
     * @param listener 监听对象，如果传递为null，代表取消接收任何消息
     * @see UsbReceiver
     */
    public void setUsbStateListener(IUsbStateChange listener) {
        // Only one listener is held, so a new one replaces the old, and the next event goes to it.
        this.stateListener = listener;
    }

    /**
     * 同步向下位机/芯片发送数据
     *
     * @param usbDevice 已连接的usb设备
     * @param index     对应芯片的第几个串口/外设
     * @param bytes     需要向下位机/芯片发送的数据
     * @return 返回写入结果
     * @throws Exception usb设备异常或串口异常
     */
    public int syncWriteData(UsbDevice usbDevice, int index, byte[] bytes, int length, int timeout)
            throws Exception {
        // Unlike asyncWriteData, this passes length and timeout through and returns the value from
        // writeData.
        SerialDevice device = this.connections.get(usbDevice);
        if (device == null) {
            throw new UartLibException("the usbDevice isn't connected");
        }
        int serialCount = device.getDeviceConfig().getSerialCount();
        if (index < 0 || index >= serialCount) {
            throw new ChipException(String.format(Locale.getDefault(),
                    "the usbDevice only has %d COM", serialCount));
        }
        return device.writeData(index, bytes, length, timeout);
    }

    /*========UsbBroadcast========*/

    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        Logger.log(String.format(Locale.getDefault(), "device %s attach", usbDevice.getDeviceName()));
        // Attach events for VID/PID pairs missing from the hardware table are logged but not
        // forwarded. Nothing is opened here; the app still has to call requestPermission and
        // openDevice.
        if (BaseHardwareTable.isSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
            if (this.stateListener != null) {
                this.stateListener.usbDeviceAttach(usbDevice);
            }
        }
    }

    /**
     * Receiver callback for an unplug, reached through the listener set in registerReceiver.
     */
    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        Logger.log(String.format(Locale.getDefault(), "device %s detach", usbDevice.getDeviceName()));
        // Only devices in connections are released and reported. A detach for a device never
        // opened, or already disconnected, is only logged, so the listener never hears about it.
        SerialDevice device = this.connections.get(usbDevice);
        if (device != null) {
            this.releaseDevice(usbDevice);
            if (this.stateListener != null) {
                this.stateListener.usbDeviceDetach(usbDevice);
            }
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean result) {
        // Filtered by the same hardware table as attach; the permission result is only forwarded,
        // and the device is not opened here.
        if (BaseHardwareTable.isSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
            if (this.stateListener != null) {
                this.stateListener.usbDevicePermission(usbDevice, result);
            }
        }
    }
}
