package ru.pelraro.mrgservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MRGSStreamUtils {

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
