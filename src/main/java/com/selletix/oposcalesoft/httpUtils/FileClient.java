package com.selletix.oposcalesoft.httpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends one file to another scale's FileServer: a first connection carries the file name line,
 * a second the bytes. A file that can't be opened sends nothing.
 */
public class FileClient {
    public void Send(String host, String filePath) throws IOException {
        File file = new File(filePath);
        // The file is opened before any connection is made, so a missing file throws before the
        // server sees a name.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            try (Socket socket = new Socket(host, FileServer.PORT)) {
                OutputStream os = socket.getOutputStream();
                // The first connection carries only the name line, which the server reads with
                // readLine.
                os.write((file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            // The server takes the second accepted connection as the bytes, and closing this
            // socket marks the end of the file.
            try (Socket socket = new Socket(host, FileServer.PORT)) {
                OutputStream os = socket.getOutputStream();
                ResponseService.copy(in, os);
                os.flush();
            }
        }
    }
}
