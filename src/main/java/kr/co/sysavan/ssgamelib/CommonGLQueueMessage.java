package kr.co.sysavan.ssgamelib;

import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.NamedExecutor;

/**
 * Hands tasks, in order, to the game's GL thread, where every call into native code runs.
 */
public class CommonGLQueueMessage {
    private final Executor glThread = new NamedExecutor("GLThread");

    public void run(Runnable task) {
        glThread.execute(task);
    }
}
