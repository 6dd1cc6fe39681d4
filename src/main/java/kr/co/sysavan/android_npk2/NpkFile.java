package kr.co.sysavan.android_npk2;

/**
 * One file in an NPK package.
 */
public class NpkFile {
    private final long handle;

    NpkFile(long handle) {
        this.handle = handle;
    }

    /**
     * The file's whole content, or null when the native library cannot read it.
     */
    public byte[] getBytes() {
        return SSNPK.readEntity(handle);
    }
}
