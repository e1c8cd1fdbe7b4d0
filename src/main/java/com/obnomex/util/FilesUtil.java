package com.obnomex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers.
 */
public class FilesUtil {

    /**
     * Reads until the buffer is full or the stream ends; returns the bytes read, or -1 when the
     * stream had ended already.
     */
    public static int readStreamToFillBuffer(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            int n = in.read(buffer, count, buffer.length - count);
            if (n < 0)
                break;
            count += n;
        }
        return count == 0 && buffer.length > 0 ? -1 : count;
    }

    /** Unpacks the zip into dir; with deleteZip the zip file is removed afterwards. */
    public static boolean zipFileUnpack(File zip, File dir, boolean deleteZip) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[64 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                String base = dir.getCanonicalPath(), target = out.getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator))
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buffer)) > 0; )
                        os.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            return false;
        }
        if (deleteZip)
            zip.delete();
        return true;
    }
}
