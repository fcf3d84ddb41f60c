/*
 * Receives files in pairs of connections on PORT. The first connection's first line is the file
 * name, and the second connection's whole stream is the content, written under FOLDER over any
 * file of that name. Pairing relies purely on accept order, so the two connections of one
 * FileClient.Send must come back to back. A failed pair is logged and the loop goes on to the next
 * accept; only failing to open the server socket ends run.
 */
package com.selletix.oposcalesoft.httpUtils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Receives the files that FileClient sends from other scales, for ever, into the app's files
 * folder, where the HTTP server can hand them out.
 */
public class FileServer {
    private static final String TAG = "FileServer";
    public static final int PORT = 8801;
    private static final String FOLDER = "/data/data/com.selletix.oposcalesoft_ai/files";

    /**
     * Blocks the calling thread for good unless the port can't be bound.
     */
    public void run() {
        try (ServerSocket server = new ServerSocket(PORT)) {
            while (true) {
                try {
                    receive(server);
                } catch (IOException e) {
                    Log.d(TAG, "receive: " + e.toString());
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "run: " + e.toString());
        }
    }

    private void receive(ServerSocket server) throws IOException {
        String fileName;
        try (Socket socket = server.accept()) {
            fileName = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
        // The second connection is accepted before the name is checked, so a null or out-of-folder
        // name still uses up its content connection and the next pair starts from a name line
        // again.
        try (Socket socket = server.accept()) {
            File folder = new File(FOLDER);
            folder.mkdirs();
            File file = new File(folder, String.valueOf(fileName));
            if (fileName == null || !HttpController.isInsideFolder(folder, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            InputStream is = socket.getInputStream();
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Log.d(TAG, "received " + file);
        }
    }
}
