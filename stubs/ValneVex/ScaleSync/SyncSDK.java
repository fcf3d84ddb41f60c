/*
 * Stand-in for the scale maker's sync SDK (device SDK, not part of this project). It opens or
 * creates the scale's database with its PLU table, binds the UDP socket that other scales and
 * the back office reach it on, and writes its log; it syncs nothing itself.
 */
package ValneVex.ScaleSync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

public class SyncSDK {
    private static final String TAG = "SyncSDK";
    private static final int UDP_PORT = 8802;
    private static DatagramSocket socket;
    private String tempPath = "";

    public SyncSDK(Context context) {
    }

    /** The app's home folder; this stand-in keeps nothing there. */
    public void SetHomePath(String path) {
    }

    public void SetTempPath(String path) {
        tempPath = path;
    }

    /** Opens or creates the database at dbPath with the PLU table: 1 on success, 0 on failure. */
    public int DBInit(String dbPath, String libDir) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS PLU(ID INTEGER PRIMARY KEY, Name TEXT, ImagePath TEXT)");
            db.close();
            return 1;
        } catch (Exception e) {
            Log.d(TAG, "DBInit: " + e.toString());
            return 0;
        }
    }

    /** Binds the sync UDP socket: 1 on success, 0 on failure. */
    public int NetInit() {
        synchronized (SyncSDK.class) {
            try {
                if (socket == null) {
                    socket = new DatagramSocket(UDP_PORT);
                }
                return 1;
            } catch (SocketException e) {
                Log.d(TAG, "NetInit: " + e.toString());
                return 0;
            }
        }
    }

    /** Appends a line to SyncSDK.log in the temp path. */
    public void WriteLog(String msg, String tag) {
        try (FileWriter writer = new FileWriter(tempPath + "/SyncSDK.log", true)) {
            writer.write(tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.d(TAG, "WriteLog: " + e.toString());
        }
    }
}
