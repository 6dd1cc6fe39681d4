/*
 * Checks NpkPackageLoader against zip packages written at run time under target/npk: reading
 * entries by name, sharing one opened package between two spellings of one path, and getting null
 * for a missing entry, a missing package or a directory.
 */
package kr.co.sysavan.android_npk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import kr.co.sysavan.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpkPackageLoaderTest {
    @Test
    public void readsAFileOutOfAPackage() throws Exception {
        // One entry sits in a subdirectory, so a name holding a slash must be found as written.
        File pkg = TestFiles.npk(new File("target/npk/read.npk"), "a.txt", "alpha".getBytes(), "b/c.bin", new byte[] {1, 2, 3});
        assertArrayEquals("alpha".getBytes(), NpkPackageLoader.filePath(pkg.getAbsolutePath(), "a.txt").getBytes());
        assertArrayEquals(new byte[] {1, 2, 3}, NpkPackageLoader.filePath(pkg.getAbsolutePath(), "b/c.bin").getBytes());
    }

    @Test
    public void twoSpellingsOfOnePathShareOneHandle() throws Exception {
        File pkg = TestFiles.npk(new File("target/npk/spelling.npk"), "a.txt", "alpha".getBytes());
        // The relative path is opened first; the absolute one must then give the very same object,
        // not a second open.
        NpkPackage byRelative = NpkPackageLoader.openPackage("target/npk/spelling.npk", 0, 0);
        assertNotNull(byRelative);
        assertSame(byRelative, NpkPackageLoader.openPackage(pkg.getAbsolutePath(), 0, 0));
    }

    @Test
    public void missingPackageOrFileIsNull() throws Exception {
        File pkg = TestFiles.npk(new File("target/npk/missing.npk"), "a.txt", "alpha".getBytes());
        assertNull(NpkPackageLoader.filePath(pkg.getAbsolutePath(), "none.txt"));
        assertNull(NpkPackageLoader.filePath(new File("target/npk/none.npk").getAbsolutePath(), "a.txt"));
        // target/npk exists but is the directory holding the packages, so openPackage must refuse
        // it.
        assertNull(NpkPackageLoader.openPackage("target/npk", 0, 0));
    }
}
