/*
 * Identifies which chip variant a USB device is. A static vendor/product table lookup is tried
 * first, then a per-device cache, and only then a live probe whose reply bytes are decoded into a
 * variant. Successful probes are stored in a shared concurrent map keyed by UsbDevice, so later
 * lookups skip the control transfer, and removeCache is the only way to drop an entry. Each
 * decoding path returns null when the reply matches no pattern it lists.
 */
package cn.zenmerel.uartlib.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.hardware.table.ChipTable;
import cn.zenmerel.uartlib.usb.transfer.ControlTransfer;
import cn.zenmerel.uartlib.util.HexUtil;
import cn.zenmerel.uartlib.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceTracker {
  private static final int VERSION_REQUEST = 0x5F;
  private static final byte STATUS_REQUEST = (byte) 0xA9;

  /**
   * This map is static and shared across threads. It holds only probed results, never table hits,
   * and entries stay until removeCache drops them.
   */
  private static ConcurrentHashMap<UsbDevice, ChipVariant> chipCache =
      new ConcurrentHashMap<>();

  /**
   * The table answer takes precedence over the cache. A failed probe returns null and is not
   * cached, so the next call probes again.
   */
  public static ChipVariant getChipType(UsbDeviceConnection connection, UsbDevice device) {
    ChipVariant chipType = lookupChipType(device);
    if (chipType != null) {
      return chipType;
    }

    ChipVariant cachedType = chipCache.get(device);
    if (cachedType != null) {
      return cachedType;
    }

    ChipVariant detectedType = detectChipType(connection, device);
    if (detectedType != null) {
      chipCache.put(device, detectedType);
    }

    return detectedType;
  }

  /**
   * Call this when a device goes away; otherwise its entry stays in the map under that UsbDevice
   * key.
   */
  public static void removeCache(UsbDevice usbDevice) {
    chipCache.remove(usbDevice);
  }

  /**
   * Works like getChipType but never touches the hardware, so it returns null for a device that is
   * neither in the table nor already probed.
   */
  public static ChipVariant getCachedChipType(UsbDevice device) {
    ChipVariant chipType = lookupChipType(device);
    if (chipType != null) {
      return chipType;
    }
    ChipVariant cachedType = chipCache.get(device);
    return cachedType;
  }

  /**
   * Sends the version request into an 8-byte buffer with a 200 ms timeout and branches on the
   * reply length and bytes. A reply of 0 or 1 bytes, or a negative result, gives null. A first
   * byte below 0x40 (unsigned) gives CHIP_CH341 whatever the other bytes are.
   */
  public static ChipVariant detectChipType(UsbDeviceConnection connection, UsbDevice device) {
    //CH9143特殊处理
    if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D6) {
      return ChipVariant.CHIP_CH9143;
    }
    byte[] buf = new byte[8];
    int stat = ControlTransfer.transfer(connection, VERSION_REQUEST, 0, 0, buf, 200);
    if (stat <= 1) {
      return null;
    }
    Logger.log(("try get chip type #1:" + HexUtil.toHex(buf, stat)));
    // byte2 is read even when only two bytes arrived; it then holds the buffer's zero default and
    // is used only on the stat != 2 path.
    byte byte0 = buf[0];
    byte byte1 = buf[1];
    byte byte2 = buf[2];
    // The & 0xFF turns the signed byte into 0..255 before comparing, so a reply byte of 0xC0
    // counts as 192 rather than as a negative number.
    if ((byte0 & 0xFF) >= 0x40) {
      if (stat == 2) {
        //stat=2时，CH341芯片根据buf[1]返回的状态值为0
        if (byte1 == 0x00) {
          return ChipVariant.CHIP_CH341;
        } else if ((byte1 & 0xFF) == 0xC0) {
          return ChipVariant.CHIP_CH344L;
        } else if ((byte1 & 0xFF) == 0xC1) {
          return ChipVariant.CHIP_CH344Q;
        } else {
          return resolveChipFromSingleByte(connection, byte1);
        }
      } else {
        //stat != 2时
        if ((byte2 & 0xF8) == 0x40 && stat == 5) {
          return ChipVariant.CHIP_CH9104L;
        }
        if ((byte2 & 0xF8) == 0x30 && stat == 5) {
          return ChipVariant.CHIP_CH344L;
        }
        // This group needs byte1 0xC1 and exactly five bytes, and byte2 is matched whole. An
        // unlisted byte2, 0x50 with another product id, or 0x58 with mode 3 all fall through to
        // the null below.
        if ((byte1 & 0xFF) == 0xC1 && stat == 5) {
          if (byte2 == 0x48) {
            return ChipVariant.CHIP_CH9114L;
          } else if (byte2 == 0x49) {
            return ChipVariant.CHIP_CH9114W;
          } else if (byte2 == 0x4A) {
            return ChipVariant.CHIP_CH9114F;
          } else if (byte2 == 0x50) {
            if (device.getProductId() == 0x55E9) {
              return ChipVariant.CHIP_CH9111L_MODE0;
            } else if (device.getProductId() == 0x55EA) {
              return ChipVariant.CHIP_CH9111L_MODE1;
            }
          } else if (byte2 == 0x58) {
            // The low two bits of buf[4] select the mode. For example, buf[4] = 0x06 gives mode 2
            // and CHIP_CH346C_M2.
            int mode = buf[4] & 0x03;
            if (mode == 0) {
              return ChipVariant.CHIP_CH346C_M0;
            } else if (mode == 1) {
              return ChipVariant.CHIP_CH346C_M1;
            } else if (mode == 2) {
              return ChipVariant.CHIP_CH346C_M2;
            }
          }
          return null;
        } else {
          // Any other reply of three or more bytes is decoded by resolveChipFromStatus from the
          // bits of byte2.
          return resolveChipFromStatus(byte0, byte1, byte2);
        }
      }
    } else {
      return ChipVariant.CHIP_CH341;
    }
  }

  /**
   * Looks the device up by vendor and product id; null means the pair is not in the table.
   */
  private static ChipVariant lookupChipType(UsbDevice usbDevice) {
    return ChipTable.findChip(usbDevice.getVendorId(), usbDevice.getProductId());
  }

  /**
   * Splits status2 into its top five bits (status2 & 0xF8), which pick the family, and its low two
   * bits, which pick the variant; bit 2 is not examined by either test. Example: status2 0x29
   * gives family 0x28 and code 1, so CHIP_CH343K. Families not listed, and codes a family does not
   * list, return null.
   */
  static ChipVariant resolveChipFromStatus(byte status0, byte status1, byte status2) {
    int status2H5 = status2 & 0xF8;
    if (status2H5 == 0x08) {
      return null;
    } else if (status2H5 == 0x10) {
      if ((status2 & 0x03) == 0x00) {
        return ChipVariant.CHIP_CH344L;
      } else {
        return ChipVariant.CHIP_CH344Q;
      }
    } else if (status2H5 == 0x18) {
      if ((status2 & 0x03) == 0x02) {
        return ChipVariant.CHIP_CH339W;
      } else {
        return ChipVariant.CHIP_CH347TF;
      }
    } else if (status2H5 == 0x20) {
      int chipTypeCode = status2 & 0x03;
      if (chipTypeCode == 0x00) {
        return ChipVariant.CHIP_CH342F;
      } else if (chipTypeCode == 0x01) {
        return ChipVariant.CHIP_CH342GJ;
      } else {
        return ChipVariant.CHIP_CH342K;
      }
    } else if (status2H5 == 0x28) {
      int statusS2 = status2 & 0x03;
      if (statusS2 == 0x00) {
        return ChipVariant.CHIP_CH343GP;
      } else if (statusS2 == 0x01) {
        return ChipVariant.CHIP_CH343K;
      } else if (statusS2 == 0x02) {
        return ChipVariant.CHIP_CH343J;
      } else {
        return ChipVariant.CHIP_CH343G_AUTOBAUD;
      }
    } else if (status2H5 == 0x30) {
      int statusH34 = status2 & 0x03;
      if (statusH34 == 0x00 || statusH34 == 0x01) {
        return ChipVariant.CHIP_CH9101UH;
      } else {
        return ChipVariant.CHIP_CH9101RY;
      }
    } else if (status2H5 == 0x38) {
      int statusH34 = status2 & 0x03;
      if (statusH34 == 0x00) {
        return ChipVariant.CHIP_CH9102F;
      } else if (statusH34 == 0x01) {
        return ChipVariant.CHIP_CH9102X;
      }
      return null;
    } else if (status2H5 == 0x40) {
      if ((status2 & 0x03) == 0x03) {
        return ChipVariant.CHIP_CH9103M;
      } else {
        return null;
      }
    } else if (status2H5 == 0x48) {
      if ((status2 & 0x03) == 0x03) {
        return ChipVariant.CHIP_CH9103M;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Decodes a two-byte reply from its second byte. Most values map directly, but 0x09 and 0x08
   * trigger a second control transfer with the status request, and that reply's leading bytes
   * decide the variant. A second reply shorter than three bytes, or one that matches no pattern,
   * gives null.
   */
  static ChipVariant resolveChipFromSingleByte(UsbDeviceConnection connection,
      byte rateStatus) {
    int rateUnsigned = rateStatus & 0xFF;
    if (rateUnsigned == 0x41) {
      return ChipVariant.CHIP_CH342K;
    } else if (rateUnsigned == 0x48) {
      return ChipVariant.CHIP_CH342F;
    } else if (rateUnsigned == 0x18) {
      return ChipVariant.CHIP_CH343G_AUTOBAUD;
    } else if (rateUnsigned == 0x02) {
      return ChipVariant.CHIP_CH343J;
    } else if (rateUnsigned == 0x01) {
      return ChipVariant.CHIP_CH343K;
    } else if (rateUnsigned == 0x09) {
      byte[] buf2 = new byte[8];
      int ret2 =
          ControlTransfer.transfer(connection, STATUS_REQUEST, 0, 0, buf2, 200);
      // The second reply is logged whenever the transfer returns a non-negative count, but the
      // match below needs at least three bytes.
      if (ret2 >= 0) {
        Logger.log("try get chip type #2:" + HexUtil.toHex(buf2, ret2));
      }
      if (ret2 >= 3) {
        if (((buf2[0] & 0xFF) == 0xE0)
            && ((buf2[1] & 0xFF) == 0x6B)
            && ((buf2[2] & 0xFF) == 0x48)) {
          return ChipVariant.CHIP_CH9102X;
        } else if (((buf2[0] & 0xFF) == 0x48)
            && ((buf2[1] & 0xFF) == 0x94)
            && ((buf2[2] & 0xFF) == 0x0C)) {
          return ChipVariant.CHIP_CH9101N;
        } else {
          return null;
        }
      } else {
        return null;
      }
    } else if (rateUnsigned == 0x08) {
      byte[] buf2 = new byte[8];
      int ret2 =
          ControlTransfer.transfer(connection, STATUS_REQUEST, 0, 0, buf2, 200);
      if (ret2 >= 0) {
        Logger.log("try get chip type #2:" + HexUtil.toHex(buf2, ret2));
      }
      if (ret2 >= 3) {
        // At least three bytes are required, yet this first pattern compares only the first two.
        if (((buf2[0] & 0xFF) == 0xA0)
            && ((buf2[1] & 0xFF) == 0xC0)) {
          return ChipVariant.CHIP_CH343GP;
        } else if (((buf2[0] & 0xFF) == 0xE0)
            && ((buf2[1] & 0xFF) == 0xB7)
            && ((buf2[2] & 0xFF) == 0x40)) {
          return ChipVariant.CHIP_CH9102F;
        } else if (((buf2[0] & 0xFF) == 0x6C)
            && ((buf2[1] & 0xFF) == 0x88)
            && ((buf2[2] & 0xFF) == 0x0C)
            || ((buf2[0] & 0xFF) == 0x0C)
            && ((buf2[1] & 0xFF) == 0xE7)
            && ((buf2[2] & 0xFF) == 0x40)
            ) {
          return ChipVariant.CHIP_CH9101UH;
        } else {
          return null;
        }
      } else {
        return null;
      }
    } else if (rateUnsigned == 0x0A) {
      return ChipVariant.CHIP_CH9101RY;
    } else if (rateUnsigned == 0x4B) {
      return ChipVariant.CHIP_CH9103M;
    } else {
      return null;
    }
  }
}
