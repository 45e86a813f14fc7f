/*
 * Loads and saves java.util.Properties as XML files in a directory under the app's private files
 * directory, and reads single keys from a loaded set. Both file methods are synchronized on the
 * class, so within one process a load never overlaps a save.
 */
package jp.evvetro.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class PropertiesStore {
    public static String getStringProperty(Properties properties, String key) {
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        return null;
    }

    public static synchronized Properties loadProperties(String fileName, String dirPath, Context context) {
        Properties properties = new Properties();
        try {
            // dirPath is appended to the files-dir path as plain text, so it needs a leading
            // separator, e.g. "/conf"; the directory is created if absent.
            File dir = new File(context.getFilesDir() + dirPath);
            dir.mkdirs();
            File file = new File(dir, fileName);
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                properties.loadFromXML(fileInputStream);
                return properties;
            }
        } catch (IOException e) {
        }
        // A missing file or an IOException while reading yields null rather than an empty set.
        return null;
    }

    public static synchronized void saveProperties(Properties properties, String fileName, String dirPath, Context context) {
        File dir = new File(context.getFilesDir() + dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream fileOutputStream = null;
        // The stream is closed on every path; IOExceptions from writing are swallowed, while any
        // other throwable is rethrown after closing.
        try {
            fileOutputStream = new FileOutputStream(file);
            properties.storeToXML(fileOutputStream, null);
        } catch (IOException e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            return;
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
        try {
            fileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
