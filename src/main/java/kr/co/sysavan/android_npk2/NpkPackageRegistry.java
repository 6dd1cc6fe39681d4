package kr.co.sysavan.android_npk2;

import java.util.HashMap;

/**
 * The packages opened so far, keyed by absolute path. Guard every access with the map itself.
 */
public class NpkPackageRegistry {
    protected static final HashMap<String, NpkPackage> packages = new HashMap<String, NpkPackage>();
}
