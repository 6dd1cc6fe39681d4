package kr.co.sysavan.android_npk2;

/**
 * JNI binding of the native NPK library. Every handle is 0 on failure.
 */
public class SSNPK {
    public static native long openNPKPackage(String path, int fopt, int mopt);

    public static native long getEntity(long packageHandle, String fileName);

    public static native byte[] readEntity(long entityHandle);
}
