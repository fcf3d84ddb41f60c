/*
 * Copies a folder tree out of the app's assets into a directory on the file system.
 * copyFolderFromAssets lists a folder, sends each entry whose name contains a dot to
 * copyFileFromAssets, which opens it and hands the stream to copyFile, and treats every other
 * entry as a subfolder, creating it and recursing. Failures are printed and swallowed, so callers
 * get no sign that part of the tree was not copied.
 */
package com.selletix.oposcalesoft;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyUtils {
    // 递归遍历, 复制assets文件夹的内容
    public static void copyFolderFromAssets(Context ctx, String srcFolder, String targetFolder) {
        try {
            String[] srcFiles = ctx.getAssets().list(srcFolder);
            for (String srcFile : srcFiles) {
                // Entries are told apart only by name: "data.bin" is copied as a file, while
                // "models" is created as a folder and recursed into, so a file without a dot is
                // treated as a folder.
                if (isFileByName(srcFile)) { //is File
                    copyFileFromAssets(ctx, srcFolder + "/" + srcFile, targetFolder + "/" + srcFile);
                } else { //is Folder
                    String NewSrcFolder = srcFolder + "/" + srcFile;
                    String NewDstFolder = targetFolder + "/" + srcFile;
                    File f = new File(NewDstFolder);
                    // The destination folder must exist before its files are written, since
                    // FileOutputStream does not create parent directories.
                    f.mkdirs();
                    copyFolderFromAssets(ctx, NewSrcFolder, NewDstFolder);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isFileByName(String srcFile) {
        return srcFile.contains(".");
    }

    // 拷贝文件
    public static void copyFileFromAssets(Context ctx, String srcFileName, String dstFileName) {
        try {
            InputStream in = ctx.getAssets().open(srcFileName);
            copyFile(in, dstFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both streams whether or not the copy succeeds; an existing target file is overwritten.
     */
    private static void copyFile(InputStream in, String dstFileName) {
        try (in; FileOutputStream fos = new FileOutputStream(new File(dstFileName))) {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
