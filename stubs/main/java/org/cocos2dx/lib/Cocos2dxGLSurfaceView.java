package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x engine's GL view, which is not served. It only remembers the surface
 * format that the platform layer asks for: translucent lets a camera or movie behind it show.
 */
public class Cocos2dxGLSurfaceView {
    private static volatile boolean translucent = false;

    public static void setFormatOpaque() {
        translucent = false;
    }

    public static void setFormatTranslucent() {
        translucent = true;
    }

    public static boolean isTranslucent() {
        return translucent;
    }
}
