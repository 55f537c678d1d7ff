/*
 * Copies everything an input stream yields into an output stream through a 1024-byte buffer,
 * rethrowing any failure as an unchecked RuntimeException; neither stream is closed here.
 */
package br.dorsavan.dorsavan.utils.imageDownloader;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageDownloaderUtils {

    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {

                int count = is.read(bytes, 0, buffer_size);
                // A count of -1 marks end of input.
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
