package kr.co.sysavan.sspatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
    /**
     * Copies src over dest. False when src can't be read or dest can't be written.
     */
    public static boolean copyFile(File dest, File src) {
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Logger.debug("FileUtil", "copyFile " + src + " -> " + dest, e);
            return false;
        }
    }
}
