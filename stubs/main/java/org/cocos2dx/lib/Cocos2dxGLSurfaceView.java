package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x engine's GL view, which is not served. There is no GL surface here,
 * so switching its format between opaque and translucent (to let a camera or movie behind it
 * show) does nothing.
 */
public class Cocos2dxGLSurfaceView {
    public static void setFormatOpaque() {
    }

    public static void setFormatTranslucent() {
    }
}
