/*
 * Returns n bytes from one shared SecureRandom; n of zero gives an empty array, a negative n
 * throws.
 */
package kr.co.sysavan.sspatcher;

import java.security.SecureRandom;

public class RandomBytesGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
