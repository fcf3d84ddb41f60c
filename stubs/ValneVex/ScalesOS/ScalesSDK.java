/*
 * Stand-in for the scale maker's weight reader (device SDK, not part of this project). It only
 * keeps whether reading is on or off.
 */
package ValneVex.ScalesOS;

public class ScalesSDK {
    private static boolean reading = false;

    public static void ReadThread(boolean on) {
        reading = on;
    }
}
