/*
 * Stand-in for the serial port driver (a native library on the scale). It opens the device file
 * for writing; the baud rate and flags are not applied, as there is no native code here.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort {
    private static SerialPort lastOpened;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        outputStream = new FileOutputStream(device, true);
        lastOpened = this;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** Closes the port opened last. */
    public static void close() throws IOException {
        // This close is static and shuts only the last port opened, unlike the library's close,
        // which is per instance.
        if (lastOpened != null) {
            lastOpened.outputStream.close();
            lastOpened = null;
        }
    }
}
