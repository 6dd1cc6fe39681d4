package kr.co.sysavan.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bsh.Interpreter;
import kr.co.sysavan.ssgamelib.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Host runner, standing in for the game's native side that calls the proxies: starts the launcher
 * activity under Robolectric, evaluates the BeanShell file named by -Dgame.script with activity
 * bound, then idles. A script error fails the run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("game.script");
        if (script == null) {
            throw new IllegalArgumentException("give the script with -Dgame.script=FILE");
        }
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Interpreter interpreter = new Interpreter();
        interpreter.set("activity", activity);
        interpreter.source(script);
        for (int i = 0; i < 40; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
