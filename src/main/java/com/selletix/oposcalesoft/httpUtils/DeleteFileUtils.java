package com.selletix.oposcalesoft.httpUtils;

import java.io.File;

/**
 * Deletion runs depth first, because a folder can be removed only once it is empty.
 */
public class DeleteFileUtils {
    /** Deletes a file, or a folder with all it holds. */
    public static void deleteAnyone(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result is not checked, so a file that cannot be deleted is left without any error.
        file.delete();
    }
}
