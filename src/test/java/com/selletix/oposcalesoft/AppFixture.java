/*
 * Shared helpers for the Robolectric tests. scaleData writes the PLU database and the picture
 * folder the app reads; start brings the activity up and waits for its state rebuild; call, post
 * and send talk to the app's local sockets. Tests run scaleData before start so the start-up
 * rebuild sees that data.
 */
package com.selletix.oposcalesoft;

import android.database.sqlite.SQLiteDatabase;

import com.selletix.oposcalesoft.httpUtils.DeleteFileUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The scale's data on the device's own paths, the app's start as Android runs it, and HTTP calls. */
final class AppFixture {
    static final String DATA = "/data/data/com.selletix.oposcalesoft_ai";
    static final String DCIM = "/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM";

    /** Clears the app's folders and writes files/Default.db with PLUs 1..count (PLU 2 has an ImagePath). */
    static void scaleData(int count) throws Exception {
        // Both roots are removed whole, so no database, state table or picture from an earlier
        // test remains.
        DeleteFileUtils.deleteAnyone(DATA);
        DeleteFileUtils.deleteAnyone(DCIM);
        new File(DATA + "/files").mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DATA + "/files/Default.db", null);
        db.execSQL("CREATE TABLE PLU(ID INTEGER PRIMARY KEY, Name TEXT, ImagePath TEXT)");
        String[] names = {"Apple", "Banana", "Cherry", "Date", "Egg", "Fig", "Grape", "Ham", "Ice", "Jam"};
        for (int i = 1; i <= count; i++) {
            // Names cycle through the ten entries, so PLU 11 is Apple again; only PLU 2 gets an
            // ImagePath, the others null.
            db.execSQL("INSERT INTO PLU VALUES(?, ?, ?)", new Object[]{i, names[(i - 1) % 10], i == 2 ? "/img/2.png" : null});
        }
        db.close();
        new File(DCIM + "/PLU").mkdirs();
        // Three arbitrary bytes under 3.jpg give the picture folder one file, for PLU 3.
        Files.write(new File(DCIM + "/PLU/3.jpg").toPath(), new byte[]{1, 2, 3});
    }

    /** Starts opoMainActivity as Android does and waits for its start-up rebuild. */
    static ActivityController<opoMainActivity> start() throws Exception {
        ActivityController<opoMainActivity> app = Robolectric.buildActivity(opoMainActivity.class).setup();
        // Joining deltableThread means no test races the State table rebuild.
        app.get().deltableThread.join();
        return app;
    }

    static String post(String path, String body) throws Exception {
        return call("POST", path, body);
    }

    static String call(String method, String path, String body) throws Exception {
        // Every call goes to the HTTP server on local port 8800; a status of 400 or more makes
        // getInputStream throw, so a test sees server errors as exceptions.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8800" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(bytes(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** Sends text on one connection to a local port, waiting for its server to listen. */
    static void send(int port, String text) throws Exception {
        // Up to 52 attempts with 100 ms between them, about five seconds, because the server
        // thread may not have bound the port yet; each attempt is a new connection.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port); OutputStream os = s.getOutputStream()) {
                os.write(text.getBytes(StandardCharsets.UTF_8));
                return;
            } catch (ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static byte[] bytes(InputStream is) throws Exception {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads to the end of the stream; the try closes it even when reading fails.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
