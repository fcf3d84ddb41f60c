package com.selletix.oposcalesoft.httpUtils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File and text helpers of the HTTP picture service. Lists travel as text, one item a line.
 */
public class ResponseService {
    private static final String TAG = "ResponseService";

    /** Makes the folder when it is missing. */
    public static void makeFolder(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /** Writes the placeholder picture (a plain grey square) to path when it is missing. */
    public static void insNotPointImage(String path) {
        File file = new File(path);
        // An existing file is never overwritten, even if it holds a real picture.
        if (file.exists()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            Log.d(TAG, "insNotPointImage: " + e.toString());
        }
    }

    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(dest)) {
            copy(input, output);
        }
    }

    /** Copies the rest of input to output (InputStream.transferTo needs API 33; this app runs from 26). */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[8192];
        int bytesRead;
        // The loop stops when read returns -1 at the end of the stream.
        while ((bytesRead = input.read(buf)) > 0) {
            output.write(buf, 0, bytesRead);
        }
    }

    /** The names, less ".jpg", of the .jpg files in folder, each preceded by "\n"; "null" when none. */
    public static String search(String folder) {
        String[] names = new File(folder).list();
        StringBuilder ids = new StringBuilder();
        if (names != null) {
            // Sorting is by text, so "10" comes before "2".
            Arrays.sort(names);
            for (String name : names) {
                if (isPathJPG(name)) {
                    // "12.jpg" gives "\n12". "12.JPG" is skipped because endsWith is
                    // case-sensitive.
                    ids.append("\n").append(name.substring(0, name.length() - ".jpg".length()));
                }
            }
        }
        // The word "null", not "", marks an empty result.
        return ids.length() == 0 ? "null" : ids.toString();
    }

    /** The non-blank lines of s. */
    public static String[] splitString(String s) {
        List<String> lines = new ArrayList<>();
        // Lines are trimmed and blank ones dropped, so "\n 3 \n\n4" gives ["3", "4"], and the
        // leading "\n" of the list texts adds no empty item.
        for (String line : s.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines.toArray(new String[0]);
    }

    /** The first whitespace-separated word of s, or "null" when there is none. */
    public static String splitHost(String s) {
        String[] words = s.trim().split("\\s+");
        return words[0].isEmpty() ? "null" : words[0];
    }

    public static boolean isPathJPG(String uri) {
        return uri.endsWith(".jpg");
    }

    /** The lines of s as a JSON array. */
    public static String stringJson(String s) {
        // Example: "\n1\n2" gives ["1","2"].
        return new JSONArray(Arrays.asList(splitString(s))).toString();
    }

    public static void delPluFile(String path) {
        new File(path).delete();
    }

    /** Decodes base64 into file; text that is not base64 throws before the file is opened. */
    public static void writeBase64(String base64, File file) throws IOException {
        // Base64.DEFAULT accepts line breaks inside the text. Bad padding throws
        // IllegalArgumentException.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
        }
    }

    /** True when s is digits only. */
    public static boolean isNumber(String s) {
        // "" fails, and so do signs, spaces and decimal points.
        return s.matches("[0-9]+");
    }

    /** The items of the 1-based page of the given size; empty past the end. */
    public static String[] PageHelper(String[] arr, int page, int size) {
        // Page 0 or below counts as page 1. With 20 items, size 8, page 3 gives items 16 to 19.
        int from = Math.max(page - 1, 0) * size;
        if (from >= arr.length) {
            return new String[0];
        }
        return Arrays.copyOfRange(arr, from, Math.min(from + size, arr.length));
    }
}
