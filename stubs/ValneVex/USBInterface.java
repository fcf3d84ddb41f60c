/*
 * Stand-in for the scale maker's USB base class of the packing machine's MotionControl (device
 * SDK, not part of this project), written on Android's USB host API: it opens the attached device
 * whose vendor and product ids are named in the device name and reads its bulk IN endpoint.
 */
package ValneVex;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USBInterface {
    private static final String TAG = "USBInterface";
    private static final Pattern VID_PID = Pattern.compile("Vid_(\\d+)Pid_(\\d+)");
    private final UsbManager usbManager;
    private String sDevice = "";
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;

    public USBInterface(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Names the device to open, as "Vid_<vid>Pid_<pid>..." with decimal ids. */
    public void setsDevice(String device) {
        sDevice = device;
    }

    /** True when a USB device with the named ids is attached and opens. */
    public boolean Open() {
        Matcher m = VID_PID.matcher(sDevice);
        if (!m.find()) {
            return false;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == Integer.parseInt(m.group(1))
                    && device.getProductId() == Integer.parseInt(m.group(2))
                    && device.getInterfaceCount() > 0) {
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    return false;
                }
                UsbInterface usbInterface = device.getInterface(0);
                connection.claimInterface(usbInterface, true);
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = usbInterface.getEndpoint(i);
                    }
                }
                return true;
            }
        }
        Log.d(TAG, "Open: no device " + sDevice);
        return false;
    }

    public void Close() {
        if (connection != null) {
            connection.close();
            connection = null;
            endpointIn = null;
        }
    }

    /** Reads up to len bytes; empty when nothing was read. */
    public byte[] ReadData(int len) {
        if (connection == null || endpointIn == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[len];
        int read = connection.bulkTransfer(endpointIn, buffer, len, 100);
        return read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
    }
}
