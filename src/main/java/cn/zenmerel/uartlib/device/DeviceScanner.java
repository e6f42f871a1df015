/*
 * Turns a connected UsbDevice into a DeviceConfig in three steps: DeviceTracker supplies the chip
 * variant, createDriver maps that variant to a ChipDriver, and the driver's probe builds the
 * config. A null from any step ends the scan with null. On success the variant is stored on the
 * config.
 */
package cn.zenmerel.uartlib.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.chip.driver.Ch339Driver;
import cn.zenmerel.uartlib.chip.driver.Ch341Driver;
import cn.zenmerel.uartlib.chip.driver.Ch342Driver;
import cn.zenmerel.uartlib.chip.driver.Ch343Driver;
import cn.zenmerel.uartlib.chip.driver.Ch344Driver;
import cn.zenmerel.uartlib.chip.driver.Ch346Driver;
import cn.zenmerel.uartlib.chip.driver.Ch347Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9101Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9102Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9103Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9104Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9111Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9114Driver;
import cn.zenmerel.uartlib.chip.driver.Ch9143Driver;
import cn.zenmerel.uartlib.chip.driver.ChipDriver;
import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.util.Logger;

public class DeviceScanner {
  /**
   * The connection must already be open, because chip detection may send control transfers over
   * it. The result is null if the variant is unknown, if no driver matches it, or if probe returns
   * null.
   */
  public static DeviceConfig scan(UsbDeviceConnection connection, UsbDevice usbDevice) {
    ChipVariant chipType = DeviceTracker.getChipType(connection, usbDevice);
    ChipDriver driver;
    DeviceConfig deviceConfig;

    if (chipType == null) {
      Logger.log("get chipType null!");
      return null;
    } else {
      Logger.log("get chipType:" + chipType.getDescription());
    }

    driver = null;
    // Any exception thrown while creating the driver is printed and handled like an unmatched
    // variant, so scan returns null instead of throwing.
    try {
      driver = createDriver(chipType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (driver == null) {
      return null;
    }

    // The variant is passed to probe as well, because one driver class serves several variants;
    // Ch343Driver, for example, serves four.
    deviceConfig = driver.probe(usbDevice, chipType);

    if (deviceConfig != null) {
      // Only a non-null config is tagged, and the driver instance is not kept after the scan.
      deviceConfig.setChipType(chipType);
    }

    return deviceConfig;
  }

  /**
   * Maps a variant to a new driver instance, with several variants sharing one driver class. Any
   * variant not named in these branches, including null, yields null, so a newly added ChipVariant
   * needs a branch here or scan returns null for it.
   */
  public static ChipDriver createDriver(ChipVariant chipType) {
    if (chipType == ChipVariant.CHIP_CH342F || chipType == ChipVariant.CHIP_CH342GJ || chipType == ChipVariant.CHIP_CH342K) {
      return new Ch342Driver();
    } else if (chipType == ChipVariant.CHIP_CH343J || chipType == ChipVariant.CHIP_CH343G_AUTOBAUD
        || chipType == ChipVariant.CHIP_CH343GP
        || chipType == ChipVariant.CHIP_CH343K
    ) {
      return new Ch343Driver();
    } else if (chipType == ChipVariant.CHIP_CH344L || chipType == ChipVariant.CHIP_CH344Q) {
      return new Ch344Driver();
    } else if (chipType == ChipVariant.CHIP_CH347TF) {
      return new Ch347Driver();
    } else if (chipType == ChipVariant.CHIP_CH9101U || chipType == ChipVariant.CHIP_CH9101H
        || chipType == ChipVariant.CHIP_CH9101UH
        || chipType == ChipVariant.CHIP_CH9101RY
        || chipType == ChipVariant.CHIP_CH9101N) {
      return new Ch9101Driver();
    } else if (chipType == ChipVariant.CHIP_CH9102F || chipType == ChipVariant.CHIP_CH9102X) {
      return new Ch9102Driver();
    } else if (chipType == ChipVariant.CHIP_CH9103M) {
      return new Ch9103Driver();
    } else if (chipType == ChipVariant.CHIP_CH9104L) {
      return new Ch9104Driver();
    } else if (chipType == ChipVariant.CHIP_CH341) {
      return new Ch341Driver();
    } else if (chipType == ChipVariant.CHIP_CH9143) {
      return new Ch9143Driver();
    } else if (chipType == ChipVariant.CHIP_CH339W) {
      return new Ch339Driver();
    } else if (chipType == ChipVariant.CHIP_CH9111L_MODE0 || chipType == ChipVariant.CHIP_CH9111L_MODE1) {
      return new Ch9111Driver();
    } else if (chipType == ChipVariant.CHIP_CH9114L || chipType == ChipVariant.CHIP_CH9114F
        || chipType == ChipVariant.CHIP_CH9114W) {
      return new Ch9114Driver();
    } else if (chipType == ChipVariant.CHIP_CH346C_M0
        || chipType == ChipVariant.CHIP_CH346C_M1
        || chipType == ChipVariant.CHIP_CH346C_M2) {
      return new Ch346Driver();
    }
    return null;
  }
}
