/*
 * Reads an input stream fully into bytes or into a decoded string, and closes the stream when
 * done.
 */
package app.device;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IoUtils {

    public static String readString(InputStream in, String encoding)
            throws UnsupportedEncodingException {

        // A null from readBytes marks a read failure and is passed on rather than decoded.
        byte[] data = readBytes(in);
        if (data == null) {
            return null;
        }
        return new String(data, encoding);
    }

    /**
     * Copies 1024-byte chunks until read returns zero or less. Any exception is logged and yields
     * null, and both streams are closed in every case.
     */
    public static byte[] readBytes(InputStream in) {

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        byte[] result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int amount;
            while ((amount = in.read(buffer)) > 0) {
                bos.write(buffer, 0, amount);
            }
            result = bos.toByteArray();
        } catch (Exception ex) {
            Log.e("IOUtils", ex.getMessage(), ex);
        } finally {
            try {
                bos.close();
                in.close();
            } catch (IOException ex) {
                Log.e("IOUtils", ex.getMessage(), ex);
            }
        }
        return result;
    }
}
