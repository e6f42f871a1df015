/*
 * Turns one USB serial-bridge device into per-port byte streams. open() claims the device's
 * interfaces and builds the chip driver. It then starts, on one thread pool, a ResponseReader
 * given the shared event queue and request pool, an EventThread draining that queue, a
 * RequestFeeder and one WriteThread per interface. Bulk data reaching eventListener goes to the
 * data callback when one is set, otherwise into that port's ByteBuffer, which the read methods
 * drain under the shared lock. Buffers stay in write mode, so position() is the count of unread
 * bytes. Every other call needs a successful open(), and close() stops the threads again.
 */
package cn.zenmerel.uartlib.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import cn.zenmerel.uartlib.manager.serial.SerialLimitManager;
import cn.zenmerel.uartlib.manager.serial.SerialTimeoutManager;
import cn.zenmerel.uartlib.base.error.SerialErrorType;
import cn.zenmerel.uartlib.base.gpio.GPIO_DIR;
import cn.zenmerel.uartlib.base.gpio.GPIO_Status;
import cn.zenmerel.uartlib.base.gpio.GPIO_VALUE;
import cn.zenmerel.uartlib.base.gpio.GpioHelper;
import cn.zenmerel.uartlib.base.other.ChipMasterFrequency;
import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.chip.driver.ChipDriver;
import cn.zenmerel.uartlib.device.DeviceScanner;
import cn.zenmerel.uartlib.device.DeviceTracker;
import cn.zenmerel.uartlib.device.EndpointUtil;
import cn.zenmerel.uartlib.callback.IDataCallback;
import cn.zenmerel.uartlib.callback.IModemStatus;
import cn.zenmerel.uartlib.exception.ChipException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.device.DeviceCloser;
import cn.zenmerel.uartlib.util.HexUtil;
import cn.zenmerel.uartlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SerialDevice {
    //设为4MB
    public static int bufferSize = 512 * 8 * 1024;
    /**
     * Hand-off between the reader task and eventThread; one instance lives as long as this object,
     * and close() empties it.
     */
    private final EventQueue eventQueue;
    /**
     * Request pool shared by the ResponseReader and the RequestFeeder started in open(); close()
     * calls releaseAll on it.
     */
    private final RequestPool readQueue;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Null until open() sets it; writeData checks for that.
     */
    private UsbDeviceConnection connection;
    private DeviceConfig deviceConfig;
    private ResponseReader readThread;
    private EventThread eventThread;
    private RequestFeeder requestFeeder;
    /**
     * Becomes true only after every step of open() succeeded; close() resets it.
     */
    private boolean opened = false;
    /**
     * Per-port receive buffers keyed by port index 0 to serialCount - 1, always left in write mode
     * so position() equals the unread byte count.
     */
    private HashMap<Integer, ByteBuffer> buffers;
    /**
     * One monitor per port, with the same keys as buffers; storeData notifies it and readBytes
     * waits on it.
     */
    private HashMap<Integer, Object> waitObjects;
    /**
     * Keyed by the interface index from DeviceConfig, which queueWrite takes as the serial number.
     */
    private HashMap<Integer, WriteThread> writeThreads;

    private ThreadPoolExecutor executor;
    //缓冲区线程安全
    private Lock lock = new ReentrantLock(true);

    private IDataCallback dataCallback;
    private IModemStatus modemCallback;

    /**
     * Null until open() creates it; the delegating methods below dereference it, so they need a
     * successful open().
     */
    private ChipDriver chipDriver = null;

    public SerialDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        buffers = new HashMap<>();
        waitObjects = new HashMap<>();
        writeThreads = new HashMap<>();
        readQueue = new RequestPool();
        eventQueue = new EventQueue();
    }
    /**
     * Returns 0 whenever start is not before current, including the 0, 0 pair the read loops begin
     * with, so a clock stepping back never yields a negative age.
     */
    private long elapsedTime(long startTime, long currentTime) {
        if (startTime >= currentTime) {
            return 0;
        }
        return currentTime - startTime;
    }
    /**
     * Appends with overflow handling: a completely full buffer is cleared first, discarding every
     * unread byte, then as much of data as fits is copied and the rest dropped; e.g. 3 bytes free
     * and length 5 stores 3 bytes and loses 2.
     */
    private void writeToBuffer(int serialNumber, byte[] data, int length) {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            return;
        }
        try {
            lock.lock();
            if (buffer.remaining() == 0) {
                buffer.clear();
                Logger.warn("no enough buffer,clear buffer!");
            }
            //缓冲区太大剩余字节都丢弃
            if (buffer.remaining() >= length) {
                buffer.put(data, 0, length);
            } else {
                buffer.put(data, 0, buffer.remaining());
                Logger.warn("no enough buffer,drop some data!");
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Allocates a fresh buffer per port index, replacing any buffer already stored under that key.
     */
    private void allocateBuffers(DeviceConfig config) {
        for (int serialNumber = 0; serialNumber < config.getSerialCount(); serialNumber++) {
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffers.put(serialNumber, buffer);
        }
    }

    /**
     * Precondition: size is at most position(). Under the lock it flips the buffer and copies the
     * first size bytes, then compact moves the rest to index 0 and restores write mode; e.g. 10
     * buffered and size 4 returns bytes 0 to 3 and leaves position 6.
     */
    private byte[] drainBytes(ByteBuffer byteBuffer, int size) {
        try {
            lock.lock();
            byte[] receiveBytes = new byte[size];
            byteBuffer.flip();
            byteBuffer.get(receiveBytes, 0, size);
            //将尚未读出的数据往前挪
            byteBuffer.compact();
            return receiveBytes;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Follows the same overflow rule as writeToBuffer. When the port has a wait object, the append
     * happens inside its monitor so notifyAll can wake a reader blocked in readBytes. The lock is
     * taken before the monitor, while readBytes takes the monitor alone.
     */
    private void storeData(int serialNumber, byte[] data, int length) {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            return;
        }
        try {
            lock.lock();
            Object waitObject = waitObjects.get(serialNumber);
            if (waitObject != null) {
                synchronized (waitObject) {
                    if (buffer.remaining() == 0) {
                        buffer.clear();
                        Logger.warn("no enough buffer,clear buffer!");
                    }
                    if (buffer.remaining() >= length) {
                        buffer.put(data, 0, length);
                        Logger.info("放入缓冲区");
                    } else {
                        buffer.put(data, 0, buffer.remaining());
                        Logger.warn("no enough buffer,drop some data!");
                    }
                    // Wakes every thread waiting on this port, even when the data was truncated or
                    // the buffer was just cleared.
                    waitObject.notifyAll();
                }
            } else {
                if (buffer.remaining() == 0) {
                    buffer.clear();
                    Logger.warn("no enough buffer,clear buffer!");
                }
                if (buffer.remaining() >= length) {
                    buffer.put(data, 0, length);
                } else {
                    buffer.put(data, 0, buffer.remaining());
                    Logger.warn("no enough buffer,drop some data!");
                }
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Covers the same port range as allocateBuffers, so readBytes finds a monitor for every buffer
     * it finds.
     */
    private void createWaitObjects(DeviceConfig config) {
        for (int serialNumber = 0; serialNumber < config.getSerialCount(); serialNumber++) {
            Object waitObject =   new Object();
            waitObjects.put(serialNumber,waitObject);
        }
    }

    /**
     * Returns -1 for an unknown index, otherwise the unread byte count, read without taking the
     * lock.
     */
    public int getBufferedCount(int serial_index) {
        ByteBuffer buffer = buffers.get(serial_index);
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            return -1;
        } else {
            return buffer.position();
        }
    }


    public int getErrorStatus(int serialNumber, SerialErrorType errorType) {
        return chipDriver.getErrorStatus(serialNumber,errorType);
    }
    /**
     * Synchronous write through the chip driver that returns whatever count the driver reports;
     * the only check here is for the null connection before open().
     */
    public int writeData(int serialNumber, byte[] bytes, int length, int timeout) throws Exception {
        if (connection == null) {
            throw new ChipException("the device isn't opened");
        }
        return chipDriver.writeBytes(connection, serialNumber, bytes, length, timeout);
    }

    /**
     * Precondition: a successful open(), since this dereferences the threads open() creates. Each
     * loop is told to stop first and the pool is shut down, which lets running tasks finish but
     * starts none. The 500 ms sleep gives the loops time to exit before the queues are emptied and
     * the connection is closed.
     */
    public void close(){
        //关闭所有线程
        for (WriteThread t : writeThreads.values()) {
            if (t != null) {
                t.stop();
            }
        }
        writeThreads.clear();
        readThread.stop();
        eventThread.stop();
        requestFeeder.stop();
        executor.shutdown();
        SystemClock.sleep(500);
        //清空缓冲区
        eventQueue.clear();
        readQueue.releaseAll();
        connection.close();
        opened = false;
        DeviceCloser.closeDevice(usbDevice);
        DeviceTracker.removeCache(usbDevice);
    }

    /**
     * Asynchronous write: the array is queued on that interface's WriteThread and later sent
     * whole, and enqueue blocks while 1000 arrays are pending. An index with no thread throws, and
     * so does any call before open().
     */
    public void queueWrite(int serialNumber, byte[] data) throws UartLibException {
        WriteThread thread = writeThreads.get(serialNumber);
        if (thread != null) {
            thread.enqueue(data);
        } else {
            throw new UartLibException("serial number error");
        }
    }

    /**
     * While a callback is set, eventListener hands all bulk data to it and nothing reaches the
     * buffers, so the read methods find no data.
     */
    public void setDataCallback(IDataCallback callback) {
        this.dataCallback = callback;
    }

    /**
     * modemListener reads this at event time, so it may be set before or after open().
     */
    public void setModemCallback(IModemStatus callback) {
        this.modemCallback = callback;
    }

    public boolean setConfig(int serialIndex, int baudRate, int dataBit, int stopBit, int parity, boolean needConfigCh347) {
        return chipDriver.setSerialConfig(connection, usbDevice, serialIndex, baudRate, dataBit, stopBit, parity, needConfigCh347);
    }

    public boolean setGpioValue(int index, GPIO_VALUE value) throws Exception {
       return chipDriver.setGpio(connection,index,value);
    }

    public boolean setModemControl(int serialNumber,boolean enable) {
        return chipDriver.setModemControl(connection,serialNumber,enable);
    }
    public boolean setGpioDirection(int index, boolean enable, GPIO_DIR dir) throws Exception {
        return chipDriver.setGpioDirection(connection, index, enable, dir);
    }

    //serialIndex是串口号
    public byte[] readBytes(int serialIndex, int waitMillis) {
        // Returns everything buffered, however many bytes that is. waitMillis is the wait in
        // milliseconds when the buffer is empty. Returns null for an unknown port, on interrupt,
        // or when still empty after the wait.
        ByteBuffer buffer = buffers.get(serialIndex);

        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            return null;
        }
        //如果没有数据就wait
        if (buffer.position() == 0) {
            Object waitObject = waitObjects.get(serialIndex);
            if (waitObject == null) {
                return null;
            }
            synchronized (waitObject) {
                long waitTime = waitMillis;
                try {
                    // A waitMillis of 0 waits until notified, per Object.wait.
                    waitObject.wait(waitTime);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        //超时时间到还没读到数据就返回
        if (buffer.position()==0) {
            return null;
        }
        try {
            lock.lock();
            // The whole buffer is taken, so the result can be longer than what was present when
            // the wait ended.
            byte[]    receiveBytes = new byte[buffer.position()];
            buffer.flip();
            buffer.get(receiveBytes);
            //将尚未读出的数据往前挪
            buffer.compact();
            return receiveBytes;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Polls about once per millisecond, up to maxRetries times, and returns the whole buffer as
     * soon as it holds at least minSize bytes; smaller amounts are left in place. E.g. minSize 8
     * and maxRetries 5 with only 5 bytes buffered returns null after five polls. A maxRetries of 0
     * or less returns null at once, and an interrupt is printed while polling goes on.
     */
    public byte[] readWithRetry(int serialIndex, int minSize, int maxRetries) {
        ByteBuffer buffer = buffers.get(serialIndex);
        byte[] result = null;
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            return result;
        } else {
            //尝试读取N次数据
            int reTry = maxRetries;
            while (reTry-- > 0) {
                if (buffer.position() >= minSize) {
                    try {
                        lock.lock();
                        byte[] receiveBytes = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(receiveBytes);
                        //将尚未读出的数据往前挪
                        buffer.compact();
                        result = receiveBytes;
                        // Breaking inside the try still runs the finally, so the lock is released
                        // before the method returns.
                        break;
                    } finally {
                        lock.unlock();
                    }
                }
                //回退控制
                try {
                    //等待一小段时间再轮询(1ms)
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    public GPIO_VALUE getGpioValue(int serialNumber) throws Exception {
        return chipDriver.readGpioValue(connection,serialNumber);
    }
    public DeviceConfig getDeviceConfig() {
        return this.deviceConfig;
    }

    public boolean setBreak(int index, boolean enable) throws Exception {
        return chipDriver.setBreak(connection,usbDevice,index,enable);
    }


    /**
     * Returns everything buffered as soon as any byte is present, polling every 10 ms, and null
     * once timeoutMs passes with the buffer still empty; an unknown port throws instead of
     * returning null. A timeoutMs of 0 or less fails the loop test at once and returns null
     * without looking.
     */
    public byte[] readWithTimeout(int serialNumber, int timeoutMs) throws ChipException {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            throw new ChipException("no corresponding device buffer was found");
        } else {
            long timeNow = 0L;
            long timeStart = 0L;
            while (timeoutMs > elapsedTime(timeStart, timeNow)) {
                int bufferCount = buffer.position();
                // The start time is taken on the first pass, so that pass compares against
                // elapsedTime(0, 0) = 0.
                if (timeStart == 0L) {
                    timeStart = System.currentTimeMillis();
                }
                if (bufferCount == 0) {
                    try {
                        //等待一小段时间再读取
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; polling goes on until data arrives or time
                        // runs out.
                        Logger.info(e.getMessage());
                    }
                } else {
                    Logger.info("position:" + bufferCount);
                    // Drains the count read just before, so bytes that arrive in between stay
                    // buffered for the next call.
                    return this.drainBytes(buffer, bufferCount);
                }

                timeNow = System.currentTimeMillis();
            }

            return null;
        }
    }


    /**
     * Collects up to totalBytes across several arrivals. Before the first byte timeStart stays 0,
     * so the wait for it has no limit. After each partial read the clock restarts, so timeoutMs
     * bounds the silence between chunks, not the whole call. On timeout the shorter collected
     * array is returned, and a timeoutMs of 0 or less returns null at once.
     */
    public byte[] readAccumulated(int serialNumber, int timeoutMs, int totalBytes) throws ChipException {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            throw new ChipException("no corresponding device buffer was found");
        } else {
            byte[] resultBytes = null;
            int bytesLeft = totalBytes;
            long timeNow = 0L;
            long timeStart = 0L;
            while (timeoutMs > elapsedTime(timeStart, timeNow)) {
                int bufferCount = buffer.position();
                if (bufferCount == 0) {
                    try {
                        //等待一小段时间再读取
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.info(e.getMessage());
                    }
                    // Leaves timeNow untouched, so the loop condition stays true until the
                    // first data.
                    if (timeStart == 0) {
                        continue;
                    }
                } else if (bufferCount >= bytesLeft) {
                    byte[] partialBytes = this.drainBytes(buffer, bytesLeft);
                    if (resultBytes != null) {
                        // bytesLeft equals totalBytes minus the collected length, so the two
                        // copies fill this array exactly.
                        byte[] combinedBytes = new byte[totalBytes];
                        System.arraycopy(resultBytes, 0, combinedBytes, 0, resultBytes.length);
                        System.arraycopy(partialBytes, 0, combinedBytes, resultBytes.length, partialBytes.length);
                        partialBytes = combinedBytes;
                    }

                    return partialBytes;
                } else {
                    //读取部分数据
                    byte[] newBytes = this.drainBytes(buffer, bufferCount);
                    if (resultBytes == null) {
                        resultBytes = newBytes;
                    } else {
                        //将现在收到的数据追加进去
                        byte[] mergedBytes = new byte[resultBytes.length + newBytes.length];
                        System.arraycopy(resultBytes, 0, mergedBytes, 0, resultBytes.length);
                        System.arraycopy(newBytes, 0, mergedBytes, resultBytes.length, newBytes.length);
                        resultBytes = mergedBytes;
                    }

                    // Restarting the clock here lets each new chunk extend the deadline.
                    timeStart = System.currentTimeMillis();
                    bytesLeft -= bufferCount;
                }
                timeNow = System.currentTimeMillis();
            }

            return resultBytes;
        }
    }

    /**
     * Maps the driver's negative codes to exceptions: -1 means an unsupported chip
     * (ChipException), -2 an abnormal port and -3 a port that is not open (both UartLibException).
     * Any other value is returned as the baud rate.
     */
    public int getBaudRate(int serialIndex) throws Exception {
        int result = chipDriver.getBaudRate(connection, usbDevice,serialIndex);
        if (result == -1) {
            throw new ChipException("the chip not support getSerialBaud");
        } else if (result == -2) {
            throw new UartLibException("The serial port is abnormal");
        } else if (result == -3) {
            throw new UartLibException("the serial port not open");
        } else {
            return result;
        }
    }

    /**
     * Status -1 (unsupported) and -2 (read failure) become ChipExceptions; any other status
     * returns the driver's object unchanged.
     */
    public ChipMasterFrequency getFrequency() throws  ChipException{
        ChipMasterFrequency chipMasterFrequency = chipDriver.getFrequency(connection);
        int frequencyStatus = chipMasterFrequency.getRes();
        //检测是否有异常，抛出异常
        if (frequencyStatus == -1) {
            throw new ChipException("the chip not support getFrequency");
        } else if (frequencyStatus == -2) {
            throw new  ChipException("get frequency error");
        }
        return chipMasterFrequency;
    }

    public boolean setDtr(int index, boolean enable) throws Exception {
      return  chipDriver.setDtr(connection, usbDevice, index, enable);
    }

    /**
     * Has no timeout: it polls every 10 ms until requiredBytes have been collected, and an
     * interrupt is only logged. requiredBytes shrinks with each partial drain, so the combined
     * array has the length first asked for; e.g. asking for 10 when 4 and then 8 arrive returns 10
     * bytes and leaves 2 buffered.
     */
    public byte[] readBlocking(int serialNumber, int requiredBytes) throws ChipException {
        ByteBuffer buffer = buffers.get(serialNumber);
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            throw new ChipException("no corresponding device buffer was found");
        }
        byte[] resultBytes = null;
        while (true) {
            int bufferCount = buffer.position();
            if (bufferCount == 0) {
                try {
                    //等待一小段时间再读取
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.info(e.getMessage());
                }
                continue;
            } else if (bufferCount >= requiredBytes) {
                byte[] partialBytes = this.drainBytes(buffer, requiredBytes);
                if (resultBytes != null) {
                    byte[] combinedBytes = new byte[resultBytes.length + partialBytes.length];
                    System.arraycopy(resultBytes, 0, combinedBytes, 0, resultBytes.length);
                    System.arraycopy(partialBytes, 0, combinedBytes, resultBytes.length, partialBytes.length);
                    partialBytes = combinedBytes;
                }

                return partialBytes;
            }
            //读取部分数据
            byte[] newBytes = this.drainBytes(buffer, bufferCount);
            requiredBytes -= bufferCount;
            if (resultBytes == null) {
                resultBytes = newBytes;
            } else {
                //将现在收到的数据追加进去
                byte[] mergedBytes = new byte[resultBytes.length + newBytes.length];
                System.arraycopy(resultBytes, 0, mergedBytes, 0, resultBytes.length);
                System.arraycopy(newBytes, 0, mergedBytes, resultBytes.length, newBytes.length);
                resultBytes = mergedBytes;
            }

        }
    }
    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }
    public GPIO_Status getGpioStatus(int index) throws Exception {
        return chipDriver.getGpioStatus(connection,index);
    }

    public boolean setRts(int index, boolean enable) throws Exception {
        return chipDriver.setRts(connection,usbDevice,index,enable);
    }

   public UsbDeviceConnection getConnection() {
        return connection;
   }


    /**
     * Non-blocking drain that returns null for an unknown port or an empty buffer, otherwise every
     * buffered byte.
     */
    public byte[] readAvailable(int serialIndex) {
        ByteBuffer buffer = buffers.get(serialIndex);
        if (buffer == null) {
            Logger.info("未找到对应的设备缓冲区");
            return null;
        }

        if (buffer.position() == 0) {
            return null;
        } else {
            try {
                lock.lock();
                byte[] receiveBytes = new byte[buffer.position()];
                buffer.flip();
                buffer.get(receiveBytes);
                //将尚未读出的数据往前挪
                buffer.compact();

                return receiveBytes;
            } finally {
                lock.unlock();
            }
        }
    }
	
	 public UsbManager getUsbManager() {
        return usbManager;
   }

    /**
     * Each failure after openDevice closes the connection before throwing, and opened stays false.
     * Both interfaces of every InterfaceInfo are claimed with force true, which lets Android
     * detach a kernel driver. The interrupt interface is optional, the bulk one is not.
     */
    public void open() throws ChipException {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new ChipException("open device fail");
        } else {
            DeviceConfig config = DeviceScanner.scan(connection, usbDevice);
            if (config == null) {
                connection.close();
                throw new ChipException("the chip contains incorrect interface or endpoint");
            } else {
                this.deviceConfig = config;
                List<DeviceConfig.InterfaceInfo> InterfaceList = this.deviceConfig.getInterfaces();
                //转向Iterator
                Iterator InterfaceIterator = InterfaceList.iterator();
                while (InterfaceIterator.hasNext()) {
                    DeviceConfig.InterfaceInfo interfaceInfo = (DeviceConfig.InterfaceInfo) InterfaceIterator.next();
                    if (interfaceInfo.getInterruptInterface() != null && !connection.claimInterface(interfaceInfo.getInterruptInterface(), true)) {
                        connection.close();
                        throw new ChipException("claimInterface IntUsbInterface fail");
                    }

                    if (!connection.claimInterface(interfaceInfo.getBulkInterface(), true)) {
                        connection.close();
                        throw new ChipException("claimInterface BulkUsbInterface fail");
                    }
                }

                // The driver is chosen by the scanned chip type and must be attached and given
                // modemListener before initChip runs.
                this.chipDriver = DeviceScanner.createDriver(this.deviceConfig.getChipType());
                if (this.chipDriver == null) {
                    connection.close();
                    throw new ChipException("fail to get matched serial port!");
                }

                this.chipDriver.attach(this.deviceConfig);
                this.chipDriver.setModemListener(this.modemListener);
                GpioHelper.initGpioTable();
                if (this.chipDriver.initChip(connection, this.usbDevice)) {
                    // Registration, buffers and wait objects follow only a successful initChip,
                    // and both maps use indices 0 to serialCount - 1.
                    SerialLimitManager.getInstance().register(this.usbDevice, this.deviceConfig.getSerialCount());
                    SerialTimeoutManager.getInstance().register(this.usbDevice, this.deviceConfig.getSerialCount());
                    this.allocateBuffers(this.deviceConfig);
                    this.createWaitObjects(this.deviceConfig);
                    // Core size is the port count plus the three shared loops, each task running
                    // until stopped; e.g. 2 ports gives 5 core and 6 maximum threads. A task that
                    // finds no free core thread waits in the 8-slot queue, and a rejected task is
                    // only logged, so it never runs.
                    int coreThreadCount = this.deviceConfig.getSerialCount() + 3;
                    int maxThreadCount = coreThreadCount + 1;
                    this.executor = new ThreadPoolExecutor(coreThreadCount, maxThreadCount, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue(8), Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            Logger.info("Thread pool reject!");
                        }
                    });
                    // The reader receives the connection, the event queue that EventThread drains
                    // and the request pool that RequestFeeder works on.
                    this.readThread = new ResponseReader(this.deviceConfig.getChipType(), connection, this.eventQueue, this.readQueue, this.deviceConfig.getInterfaces());
                    this.executor.execute(this.readThread);
                    this.eventThread = new EventThread(this.eventQueue, this.eventListener);
                    this.executor.execute(this.eventThread);
                    this.requestFeeder = new RequestFeeder(this.readQueue);
                    this.executor.execute(this.requestFeeder);
                    List<DeviceConfig.InterfaceInfo> interfaces = this.deviceConfig.getInterfaces();
                    Iterator iterator = interfaces.iterator();
                    while (iterator.hasNext()) {
                        DeviceConfig.InterfaceInfo intf = (DeviceConfig.InterfaceInfo) iterator.next();
                        WriteThread thread = new WriteThread(connection, intf.getBulkOutEndpoint());
                        this.executor.execute(thread);
                        this.writeThreads.put(intf.getIndex(), thread);
                        Logger.info("串口读取任务:" + intf.getIndex());
                    }
                    // Set last, so isOpen reports true only once every thread has been submitted.
                    opened = true;
                } else {
                    connection.close();
                    throw new ChipException("init chip fail!");
                }
            }
        }
    }


    public boolean isOpen() {
        return this.opened;
    }



    public boolean supportsGpio() throws Exception {
        return chipDriver.supportsGpio(connection);
    }


    public List<GPIO_Status> getGpioStatusList() throws Exception {
        return chipDriver.getGpioStatusList(connection);
    }


    public int getGpioCount() throws Exception {
        return chipDriver.getGpioCount(connection);
    }

    /**
     * Forwards each modem event the driver reports to modemCallback when one is set, and also logs
     * status changes.
     */
    private IModemStatus modemListener = new IModemStatus() {
        public void onFrameError(int serialIndex) {
            if (modemCallback != null) {
                modemCallback.onFrameError(serialIndex);
            }
        }

        public void onOverrunError(int serialIndex) {
            if (modemCallback != null) {
                modemCallback.onOverrunError(serialIndex);
            }


        }

        public void onParityError(int serialIndex) {
            if (modemCallback != null) {
                modemCallback.onParityError(serialIndex);
            }


        }

        public void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised) {
            Logger.info(String.format(Locale.getDefault(), "serialNumber: %d ---isDCDRaised: %b,isDSRRaised: %b,isCTSRaised %b,isRINGRaised: %b", serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised));
            if (modemCallback != null) {
                modemCallback.onStatusChanged(serialNumber, isDCDRaised, isDSRRaised, isCTSRaised, isRINGRaised);
            }
        }
    };

    /**
     * Runs on the EventThread, so the data callback is invoked on that thread and a slow callback
     * delays every later event.
     */
    private EventThread.Listener eventListener = new EventThread.Listener() {
        public void onBulkData(UsbEndpoint bulkEndPoint, byte[] data, int length) {
            // A negative index means the endpoint belongs to no known interface, and its data is
            // dropped.
            int serialIndex = EndpointUtil.findInterfaceIndex(deviceConfig, bulkEndPoint);
            if (serialIndex < 0) {
                Logger.info("invalid serialNumber " + serialIndex);
            } else {
                // For chips that need conversion, the driver rewrites the raw transfer, and a null
                // result means nothing to deliver. The size passed on is limit minus position of
                // the returned buffer.
                if (chipDriver.needsConversion()) {
                    ByteBuffer receivedData = chipDriver.convertData(data, length);
                    if (receivedData == null) {
                        return;
                    }

                    int receivedDataSize = receivedData.limit() - receivedData.position();
                    byte[] receivedBytes = receivedData.array();
                    if (dataCallback != null) {
                        dataCallback.onData(serialIndex, receivedBytes, receivedDataSize);
                    } else {
                        storeData(serialIndex, receivedBytes, receivedDataSize);
                    }
                } else {
                    if (dataCallback != null) {
                        dataCallback.onData(serialIndex, data, length);
                    } else {
                        storeData(serialIndex, data, length);
                    }
                }

            }
        }

        public void onIntData(UsbEndpoint intEndPoint, byte[] data, int length) {
            // Interrupt data goes to the driver only when EndpointUtil confirms an interrupt
            // endpoint; it never reaches the buffers or dataCallback.
            int serialIndex = EndpointUtil.findInterfaceIndex(deviceConfig, intEndPoint);
            if (serialIndex < 0) {
                Logger.info("invalid serialNumber " + serialIndex);
            } else {
                if (EndpointUtil.isInterruptEndpoint(deviceConfig, intEndPoint)) {
                    Logger.info("receive from IntEndpoint " + serialIndex + " :" + HexUtil.toHex(data, length));
                    chipDriver.handleIntData(connection, serialIndex, data, length);
                }

            }
        }
    };
}
