/*
 * readFile and writeFile move whole byte arrays between memory and a path in one step; failures
 * are logged and returned as null or false rather than thrown. The folder helpers build paths
 * under the app's files directory from MRGService's context, create them on demand, and end them
 * with a separator so a file name can be appended directly.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole files under the app's files folder.
 */
public class MRGSFileManager {

    /**
     * Returns null when the file is absent or can't be read.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            // The loop is needed because a single read may return fewer bytes than requested.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return data;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not read " + path, e);
            return null;
        }
    }

    /**
     * Makes the parent folders and replaces the file. Returns true on success.
     */
    public static boolean writeFile(byte[] data, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Writing to .../mrgservice/a/b.bin first creates the folder a when it is missing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            MRGSLog.error("MRGSFileManager can not create " + parent);
            return false;
        }
        // FileOutputStream truncates an existing file, so the old contents are replaced, not
        // appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not write " + path, e);
            return false;
        }
    }

    /**
     * The SDK's own files; ends with a separator.
     */
    public static String getWritableAppPath() {
        return folder("mrgservice");
    }

    /**
     * The stored user records; ends with a separator.
     */
    public static String getPastboardPath() {
        return folder("mrgspasteboard");
    }

    private static String folder(String name) {
        File dir = new File(MRGService.getAppContext().getFilesDir(), name);
        if (!dir.isDirectory()) {
            // If mkdirs fails, the path is still returned; a later writeFile into it then fails
            // and logs.
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
