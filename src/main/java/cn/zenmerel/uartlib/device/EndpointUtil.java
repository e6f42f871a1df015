/*
 * Answers questions about a UsbEndpoint against a built DeviceConfig by comparing its number and
 * direction with each channel's recorded endpoints. Because matching is by number and direction
 * rather than by object identity, an endpoint obtained separately from the same device still
 * matches.
 */
package cn.zenmerel.uartlib.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.uartlib.device.config.DeviceConfig;
import cn.zenmerel.uartlib.device.config.DeviceConfig.InterfaceInfo;

import java.util.List;

public class EndpointUtil {
  /**
   * Returns true when the endpoint is IN and shares its number with some channel's bulk IN
   * endpoint. Channels without a bulk IN endpoint are skipped.
   */
  public static boolean isBulkInEndpoint(DeviceConfig config, UsbEndpoint endpoint) {
    List<InterfaceInfo> interfaceInfoList = config.getInterfaces();
    int epNum = endpoint.getEndpointNumber();
    int direction = endpoint.getDirection();
    for (InterfaceInfo interfaceInfo : interfaceInfoList) {
      UsbEndpoint bulkInEndpoint = interfaceInfo.getBulkInEndpoint();
      if (bulkInEndpoint != null) {
        if (direction == UsbConstants.USB_DIR_IN && epNum == bulkInEndpoint.getEndpointNumber()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only for an IN endpoint whose number equals some channel's interrupt endpoint.
   */
  public static boolean isInterruptEndpoint(DeviceConfig config, UsbEndpoint endpoint) {
    List<InterfaceInfo> interfaceInfoList = config.getInterfaces();
    int epNum = endpoint.getEndpointNumber();
    int direction = endpoint.getDirection();
    for (InterfaceInfo interfaceInfo : interfaceInfoList) {
      UsbEndpoint interruptEndpoint = interfaceInfo.getInterruptEndpoint();
      if (direction == UsbConstants.USB_DIR_IN && epNum == interruptEndpoint.getEndpointNumber()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps an endpoint back to its channel index, checking channels in list order. An OUT endpoint
   * is matched against the bulk OUT endpoint, and an IN endpoint against the interrupt endpoint
   * and then the bulk IN endpoint. The first matching channel wins, and -1 means no channel
   * matched. Example: an OUT endpoint numbered 2, in a config whose first channel has bulk OUT
   * number 2, returns that channel's getIndex().
   */
  public static int findInterfaceIndex(DeviceConfig config, UsbEndpoint waitResultEndpoint) {
    List<InterfaceInfo> interfaceInfoList = config.getInterfaces();
    int epNum = waitResultEndpoint.getEndpointNumber();
    int direction = waitResultEndpoint.getDirection();
    for (InterfaceInfo interfaceInfo : interfaceInfoList) {
      UsbEndpoint interruptEndpoint = interfaceInfo.getInterruptEndpoint();
      UsbEndpoint bulkOutEndpoint = interfaceInfo.getBulkOutEndpoint();
      UsbEndpoint bulkInEndpoint = interfaceInfo.getBulkInEndpoint();

      if (direction == UsbConstants.USB_DIR_OUT
          && epNum == bulkOutEndpoint.getEndpointNumber()) {
        return interfaceInfo.getIndex();
      }
      if (direction == UsbConstants.USB_DIR_IN
          && epNum == interruptEndpoint.getEndpointNumber()) {
        return interfaceInfo.getIndex();
      }
      if (bulkInEndpoint != null) {
        if (direction == UsbConstants.USB_DIR_IN
            && epNum == bulkInEndpoint.getEndpointNumber()) {
          return interfaceInfo.getIndex();
        }
      }
    }
    return -1;
  }
}
