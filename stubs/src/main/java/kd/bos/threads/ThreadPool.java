// Stand-in of the host platform API: a pool of worker threads running tasks under a given request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public final class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        return executor.submit(() -> {
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
