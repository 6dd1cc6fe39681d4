/*
 * Opens NPK packages by path through SSNPK and reads entries from them; filePath and getFile both
 * go through openPackage, which reuses the package already opened under the same absolute path.
 */
package kr.co.sysavan.android_npk2;

import java.io.File;

public class NpkPackageLoader extends NpkPackageRegistry {
    public static NpkFile filePath(String packagePath, String filePath) {
        return getFile(packagePath, filePath, 0, 0);
    }

    public static NpkFile getFile(String packagePath, String filePath, int opt1, int opt2) {
        NpkFile file = null;
        NpkPackage pkg = openPackage(packagePath, opt1, opt2);
        if (pkg != null) {
            file = pkg.getFile(filePath);
        }
        return file;
    }

    /**
     * A missing path or a zero handle returns null and caches nothing, so a later call tries
     * again. Holding the lock on the inherited packages cache keeps two threads from opening the
     * same path at once.
     */
    public static NpkPackage openPackage(String packagePath, int fopt, int mopt) {
        NpkPackage pkg = null;
        File file = new File(packagePath);
        synchronized (packages) {
            if (file.isFile() && file.exists()) {
                String key = file.getAbsolutePath();
                pkg = packages.get(key);
                if (pkg == null) {
                    long pkgHandle = SSNPK.openNPKPackage(key, fopt, mopt);
                    if (pkgHandle != 0) {
                        pkg = new NpkPackage(pkgHandle);
                        packages.put(key, pkg);
                    }
                }
            }
        }
        return pkg;
    }
}
