package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks one at a time, in order, on a daemon thread with the given name.
 */
public class NamedExecutor implements Executor {
    private final ExecutorService executor;

    public NamedExecutor(final String name) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
