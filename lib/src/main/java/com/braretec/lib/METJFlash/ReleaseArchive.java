package com.braretec.lib.METJFlash;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A firmware release: a .zip file that holds one entry ending in ".metj".
 */
public class ReleaseArchive {

    private File file;

    /**
     * @param file
     *            the release .zip
     */
    public ReleaseArchive(File file) {
        this.file = file;
    }

    /**
     * Reads the .metj entry of the archive (the first one, if there are several).
     *
     * @return the content of the .metj entry
     * @throws IOException
     *             if the archive cannot be read or holds no .metj entry
     */
    public InputStream getMetj() throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while (null != (entry = zip.getNextEntry())) {
                if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".metj")) {
                    return new ByteArrayInputStream(zip.readAllBytes());
                }
            }
        }
        throw new FileNotFoundException("No .metj file in " + file.getName());
    }

}
