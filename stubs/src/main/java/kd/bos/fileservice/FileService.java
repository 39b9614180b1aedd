/** Stand-in for the platform's file service (the real platform is not here): a file is kept in memory under its url. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Stores the stream's bytes under the url and returns the url. */
    public static String upload(String url, InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            FILES.put(url, out.toByteArray());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file under the url, or null when there is none. */
    public static InputStream getInputStream(String url) {
        byte[] bytes = url == null ? null : FILES.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
