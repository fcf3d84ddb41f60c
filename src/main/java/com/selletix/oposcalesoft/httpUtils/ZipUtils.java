/*
 * Zips a whole folder tree into a sibling file named after the folder, for example folder /x/PLU
 * with ext "zip" gives /x/PLU.zip holding entries like "3.jpg" or "sub/a.jpg".
 */
package com.selletix.oposcalesoft.httpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /** Packs the folder's files, by their paths inside it, into "folder.ext" beside it. */
    public static void zipFileTree(File folder, String ext) throws IOException {
        Path root = folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Only regular files are kept, so empty folders leave no entry; sorting keeps the
            // entry order the same from run to run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        // The archive sits beside the folder, not inside it, and the walk has already finished, so
        // the zip never packs itself.
        File zip = new File(folder.getParentFile(), folder.getName() + "." + ext);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path file : files) {
                // Entry names use '/' whatever the platform separator is, as zip entries expect.
                zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
