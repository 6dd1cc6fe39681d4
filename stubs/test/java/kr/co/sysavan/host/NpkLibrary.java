/*
 * Shadows SSNPK by reading each package as a zip archive; packages and entities draw handles from
 * one counter, with 0 for a failed open or a missing or directory entry.
 */
package kr.co.sysavan.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.co.sysavan.android_npk2.SSNPK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native NPK library behind SSNPK: a package is read as a zip archive.
 */
@Implements(SSNPK.class)
public class NpkLibrary {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, ZipFile> packages = new ConcurrentHashMap<Long, ZipFile>();
    private static final Map<Long, ZipEntry> entities = new ConcurrentHashMap<Long, ZipEntry>();
    private static final Map<Long, ZipFile> entityPackages = new ConcurrentHashMap<Long, ZipFile>();

    @Implementation
    protected static long openNPKPackage(String path, int fopt, int mopt) {
        try {
            long handle = lastHandle.incrementAndGet();
            packages.put(handle, new ZipFile(path));
            return handle;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static long getEntity(long packageHandle, String fileName) {
        ZipFile zip = packages.get(packageHandle);
        ZipEntry entry = zip == null ? null : zip.getEntry(fileName);
        if (entry == null || entry.isDirectory()) {
            return 0;
        }
        long handle = lastHandle.incrementAndGet();
        entities.put(handle, entry);
        entityPackages.put(handle, zip);
        return handle;
    }

    @Implementation
    protected static byte[] readEntity(long entityHandle) {
        ZipEntry entry = entities.get(entityHandle);
        if (entry == null) {
            return null;
        }
        try (InputStream in = entityPackages.get(entityHandle).getInputStream(entry)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
