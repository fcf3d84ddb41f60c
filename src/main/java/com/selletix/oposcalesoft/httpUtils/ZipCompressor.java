/*
 * Writes the given files as flat entries of a new zip at zipFile, replacing it. Each entry is
 * named by the file's last path part only, so two files with the same name in different folders
 * give a duplicate entry and putNextEntry throws ZipException.
 */
package com.selletix.oposcalesoft.httpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip file, each under its own name.
 */
public class ZipCompressor {
    private final File zipFile;

    public ZipCompressor(File zipFile) {
        this.zipFile = zipFile;
    }

    public void zipFiles(File... files) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                zos.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zos);
                zos.closeEntry();
            }
        }
    }
}
