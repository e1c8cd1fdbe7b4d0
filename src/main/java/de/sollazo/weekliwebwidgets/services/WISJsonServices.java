package de.sollazo.weekliwebwidgets.services;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON files of the offline documents (the index.json of each product folder).
 */
public class WISJsonServices {

    private static final String LOG = "WISJsonServices";

    /**
     * Returns the file's text, or null when the file does not exist or cannot be read.
     */
    public static String getData(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;

        byte[] buffer = new byte[(int) file.length()];
        try (InputStream is = new FileInputStream(file)) {
            int read = 0;
            while (read < buffer.length) {
                int count = is.read(buffer, read, buffer.length - read);
                if (count < 0) break;
                read += count;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(LOG, "Could not read " + path, e);
            return null;
        }
    }

    /**
     * Writes the JSON text to the path, replacing the file, and creates its folder when missing.
     */
    public static void saveData(String json, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(LOG, "Directory: " + dir + " was not created.");
            return;
        }
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(LOG, "Could not write " + path, e);
        }
    }
}
