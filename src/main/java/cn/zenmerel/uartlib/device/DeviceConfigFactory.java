/*
 * Builds a DeviceConfig for a UsbDevice by sorting its interfaces' endpoints into per-channel
 * InterfaceInfo records. build picks a layout from the ChipVariant and falls back to an inline
 * paired layout for every variant it does not list. The paired layouts take the interrupt endpoint
 * from even-id interfaces and the bulk endpoints from odd-id interfaces, while the channel layouts
 * match endpoints by endpoint number across all interfaces. Each builder ends with the same gate:
 * if any InterfaceInfo reports incomplete, it returns null, so callers get either a config whose
 * channels all pass isComplete or nothing.
 */
package cn.zenmerel.uartlib.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.device.config.DeviceConfig.InterfaceInfo;
import cn.zenmerel.uartlib.chip.type.ChipVariant;
import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;

public class DeviceConfigFactory {
  /**
   * Treats interfaces as pairs keyed by interface id: id / 2 is the channel and id % 2 picks its
   * role. Example: a device with 4 interfaces yields 2 channels, and interface id 3 goes to
   * channel 1 as its bulk half.
   */
  public static DeviceConfig buildPaired(UsbDevice usbDevice) {
    ArrayList<InterfaceInfo> interfaceInfoList = new ArrayList<>();
    int interfaceCount = usbDevice.getInterfaceCount();
    // Integer division drops a lone trailing interface, because only the first interfacePairCount
    // * 2 interfaces are read. With 0 or 1 interfaces the list stays empty, the completeness loop
    // passes with nothing to check, and a config with no channels is returned.
    int interfacePairCount = interfaceCount / 2;
    for (int i = 0; i < interfacePairCount; i++) {
      // The channel records are created up front so the second loop can fetch them by index in
      // whatever order the interfaces arrive.
      interfaceInfoList.add(new InterfaceInfo(i));
    }

    for (int i = 0; i < interfacePairCount * 2; i++) {
      UsbInterface usbInterface = usbDevice.getInterface(i);
      int endpointCount = usbInterface.getEndpointCount();
      int ifId = usbInterface.getId();

      // The channel comes from the interface id, not from the loop position i, so interfaces
      // listed out of order still land in the right record.
      int chIndex = ifId / 2;
      int ifIndex = ifId % 2;

      InterfaceInfo interfaceInfo = interfaceInfoList.get(chIndex);

      // For an even-id interface only interrupt endpoints are used. The interface is recorded for
      // any interrupt endpoint, but only an IN one becomes the channel's interrupt endpoint.
      if (ifIndex == 0) {
        for (int j = 0; j < endpointCount; j++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(j);

          if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            interfaceInfo.setInterruptInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo.setInterruptEndpoint(endpoint);
            }
          }
        }
      } else {
        // For an odd-id interface only bulk endpoints are used, split by direction into the IN and
        // OUT slots. A later endpoint with the same direction overwrites an earlier one.
        for (int j = 0; j < endpointCount; j++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(j);
          if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            interfaceInfo.setBulkInterface(usbInterface);

            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo.setBulkInEndpoint(endpoint);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
              interfaceInfo.setBulkOutEndpoint(endpoint);
            }
          }
        }
      }
    }

    // A single incomplete channel rejects the whole device with null rather than returning a
    // partial config.
    for (InterfaceInfo interfaceInfo : interfaceInfoList) {
      boolean complete = interfaceInfo.isComplete();
      if (!complete) {
        return null;
      }
    }

    DeviceConfig config = new DeviceConfig();
    config.setDevice(usbDevice);
    config.setInterfaces(interfaceInfoList);

    return config;
  }

  /**
   * Single-channel layout in which interrupt and bulk endpoints all live on interface 0. No other
   * interface is examined, and the channel index is fixed at 0.
   */
  public static DeviceConfig buildDefault(UsbDevice usbDevice) {
    ArrayList<InterfaceInfo> interfaceInfoList = new ArrayList<>();

    InterfaceInfo interfaceInfo = new InterfaceInfo(0);
    interfaceInfoList.add(interfaceInfo);

    UsbInterface usbInterface = usbDevice.getInterface(0);
    int endpointCount = usbInterface.getEndpointCount();
    int ifId = usbInterface.getId();

    for (int j = 0; j < endpointCount; j++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(j);

      // The type test uses else-if, so each endpoint fills at most one role. An interrupt OUT
      // endpoint still sets the interrupt interface without setting an endpoint.
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
        interfaceInfo.setInterruptInterface(usbInterface);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
          interfaceInfo.setInterruptEndpoint(endpoint);
        }
      } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        interfaceInfo.setBulkInterface(usbInterface);

        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
          interfaceInfo.setBulkInEndpoint(endpoint);
        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
          interfaceInfo.setBulkOutEndpoint(endpoint);
        }
      }
    }

    for (InterfaceInfo info : interfaceInfoList) {
      boolean complete = info.isComplete();
      if (!complete) {
        return null;
      }
    }

    DeviceConfig config = new DeviceConfig();
    config.setDevice(usbDevice);
    config.setInterfaces(interfaceInfoList);

    return config;
  }

  /**
   * Scans every endpoint of every interface for one channel and picks endpoints by endpoint
   * number, not by interface position: the interrupt endpoint is number 1 and the bulk endpoints
   * are number 2 in either direction. The interface owning each match is recorded, so the
   * interrupt and bulk halves may come from different interfaces.
   */
  public static DeviceConfig buildSingleChannel(UsbDevice usbDevice) {
    int interfaceCount = usbDevice.getInterfaceCount();
    InterfaceInfo interfaceInfo = new InterfaceInfo(0);
    for (int i = 0; i < interfaceCount; i++) {
      UsbInterface usbInterface = usbDevice.getInterface(i);
      int endpointCount = usbInterface.getEndpointCount();
      for (int j = 0; j < endpointCount; j++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
          // Unlike the paired layouts, direction is not checked for the interrupt endpoint. Any
          // interrupt endpoint numbered 1 is taken, and a later match replaces an earlier one.
          if (endpoint.getEndpointNumber() == 1) {
            interfaceInfo.setInterruptInterface(usbInterface);
            interfaceInfo.setInterruptEndpoint(endpoint);
          }
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (endpoint.getEndpointNumber() == 2) {
            interfaceInfo.setBulkInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo.setBulkInEndpoint(endpoint);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
              interfaceInfo.setBulkOutEndpoint(endpoint);
            }
          }
        }
      }
    }
    ArrayList<InterfaceInfo> interfaceInfoList = new ArrayList<>();
    interfaceInfoList.add(interfaceInfo);

    for (InterfaceInfo info : interfaceInfoList) {
      boolean complete = interfaceInfo.isComplete();
      if (!complete) {
        return null;
      }
    }

    DeviceConfig config = new DeviceConfig();
    config.setDevice(usbDevice);
    config.setInterfaces(interfaceInfoList);

    return config;
  }

  /**
   * Two-channel form of the number-based scan: endpoint numbers 1 and 2 feed channel 0, and
   * numbers 3 and 4 feed channel 1. Example: a bulk IN endpoint numbered 4 on any interface
   * becomes channel 1's bulk IN endpoint and marks its interface as channel 1's bulk interface.
   */
  public static DeviceConfig buildDualChannel(UsbDevice usbDevice) {
    int interfaceCount = usbDevice.getInterfaceCount();
    InterfaceInfo interfaceInfo1 = new InterfaceInfo(0);
    InterfaceInfo interfaceInfo2 = new InterfaceInfo(1);
    for (int i = 0; i < interfaceCount; i++) {
      UsbInterface usbInterface = usbDevice.getInterface(i);
      int endpointCount = usbInterface.getEndpointCount();
      for (int j = 0; j < endpointCount; j++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
          if (endpoint.getEndpointNumber() == 1) {
            interfaceInfo1.setInterruptInterface(usbInterface);
            interfaceInfo1.setInterruptEndpoint(endpoint);
          }
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (endpoint.getEndpointNumber() == 2) {
            interfaceInfo1.setBulkInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo1.setBulkInEndpoint(endpoint);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
              interfaceInfo1.setBulkOutEndpoint(endpoint);
            }
          }
        }
        // These four checks are independent ifs, but an endpoint matches at most one of them
        // because each check tests a different endpoint number.
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
          if (endpoint.getEndpointNumber() == 3) {
            interfaceInfo2.setInterruptInterface(usbInterface);
            interfaceInfo2.setInterruptEndpoint(endpoint);
          }
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (endpoint.getEndpointNumber() == 4) {
            interfaceInfo2.setBulkInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo2.setBulkInEndpoint(endpoint);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
              interfaceInfo2.setBulkOutEndpoint(endpoint);
            }
          }
        }
      }
    }
    ArrayList<InterfaceInfo> interfaceInfoList = new ArrayList<>();
    interfaceInfoList.add(interfaceInfo1);
    interfaceInfoList.add(interfaceInfo2);
    for (InterfaceInfo info : interfaceInfoList) {
      boolean complete = info.isComplete();
      if (!complete) {
        return null;
      }
    }

    DeviceConfig config = new DeviceConfig();
    config.setDevice(usbDevice);
    config.setInterfaces(interfaceInfoList);

    return config;
  }

  /**
   * Dispatches on the chip variant. Unlisted variants fall through to an inline paired layout
   * that, unlike buildPaired, rejects an odd interface count and reads every interface.
   */
  public static DeviceConfig build(UsbDevice device, ChipVariant chipType) {
    if (chipType == ChipVariant.CHIP_CH341) {
      return buildDefault(device);
    }
    if (chipType == ChipVariant.CHIP_CH347TF || chipType == ChipVariant.CHIP_CH339W) {
      return buildPaired(device);
    }
    if (chipType == ChipVariant.CHIP_CH346C_M0 || chipType == ChipVariant.CHIP_CH346C_M1) {
      return buildSingleChannel(device);
    }
    if (chipType == ChipVariant.CHIP_CH346C_M2) {
      return buildDualChannel(device);
    }
    ArrayList<InterfaceInfo> interfaceInfoList = new ArrayList<>();
    int interfaceCount = device.getInterfaceCount();
    // With an odd count the last interface has no partner, so the method logs and returns null
    // before building any channel.
    if (interfaceCount % 2 != 0) {
      Logger.log("interfaceCount % 2 !=0");
      return null;
    }
    Logger.log("interface count:" + interfaceCount);
    for (int i = 0; i < interfaceCount / 2; i++) {
      interfaceInfoList.add(new InterfaceInfo(i));
    }

    for (int i = 0; i < interfaceCount; i++) {
      UsbInterface usbInterface = device.getInterface(i);
      int length = usbInterface.getEndpointCount();
      int iId = usbInterface.getId();

      // This is the same id mapping as buildPaired. For example, interface id 5 gives channel 2
      // and role 1, which is the bulk half.
      int iIndex = iId / 2;
      int eIndex = iId % 2;

      InterfaceInfo interfaceInfo = interfaceInfoList.get(iIndex);

      if (eIndex == 0) {
        for (int j = 0; j < length; j++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(j);
          if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            interfaceInfo.setInterruptInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo.setInterruptEndpoint(endpoint);
            }
          }
        }
      } else {
        for (int j = 0; j < length; j++) {
          UsbEndpoint endpoint = usbInterface.getEndpoint(j);
          if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            interfaceInfo.setBulkInterface(usbInterface);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
              interfaceInfo.setBulkInEndpoint(endpoint);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
              interfaceInfo.setBulkOutEndpoint(endpoint);
            }
          }
        }
      }
    }

    for (InterfaceInfo info : interfaceInfoList) {
      boolean complete = info.isComplete();
      if (!complete) {
        return null;
      }
    }

    DeviceConfig config = new DeviceConfig();
    config.setDevice(device);
    config.setInterfaces(interfaceInfoList);
    return config;
  }
}
