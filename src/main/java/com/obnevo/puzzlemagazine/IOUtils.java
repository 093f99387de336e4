package com.obnevo.puzzlemagazine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    // Not meant to be instantiated
    private IOUtils() {
    }

    private static final int BUFFER_SIZE = 2048;

    /**
     * Copies the contents of an InputStream to an OutputStream.
     * <p/>
     * This method will create buffers to read and write to each stream before
     * passing along the data.
     *
     * @param in  An InputStream whose source should be copied to the OutputStream.
     * @param out The OutputStream that the InputStream should be written to.
     * @return The number of bytes copied.
     * @throws IOException If there is an error writing to the OutputStream or reading from
     *                     the InputStream.
     */
    public static int copy(InputStream in, OutputStream out) throws Exception, IOException {
        int bytesOut = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        in = new BufferedInputStream(in, BUFFER_SIZE);
        out = new BufferedOutputStream(out, BUFFER_SIZE);

        try {
            int byteCount;
            while ((byteCount = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, byteCount);
                bytesOut += byteCount;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                DBUtil.postError(e);
            }
            try {
                in.close();
            } catch (IOException e) {
                DBUtil.postError(e);
            }
        }
        return bytesOut;
    }
}
