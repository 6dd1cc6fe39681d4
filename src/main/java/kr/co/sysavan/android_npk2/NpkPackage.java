package kr.co.sysavan.android_npk2;

/**
 * An opened NPK package, known to the native library by its handle.
 */
public class NpkPackage {
    private final long handle;

    public NpkPackage(long handle) {
        this.handle = handle;
    }

    /**
     * Returns null when the package holds no file by that name.
     */
    public NpkFile getFile(String fileName) {
        long fileHandle = SSNPK.getEntity(handle, fileName);
        if (fileHandle == 0) {
            return null;
        }
        return new NpkFile(fileHandle);
    }
}
