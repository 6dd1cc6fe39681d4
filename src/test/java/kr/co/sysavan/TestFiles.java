package kr.co.sysavan;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packages made at run time, plain HTTP fetches, and the FileProvider's roots.
 */
public class TestFiles {
    /**
     * FileProvider keeps the roots of the first files dir it saw, and each test has its own.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes a zip package holding each name with the bytes that follow it.
     */
    public static File npk(File file, Object... namesAndBytes) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return file;
    }

    /**
     * The status code, then the body as text, e.g. "200 alpha" or "404".
     */
    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                return String.valueOf(status);
            }
            try (InputStream in = connection.getInputStream()) {
                return status + " " + new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
