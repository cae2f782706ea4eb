package nl.galtatia.iddoc.connector.http.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * A future task that hands its outcome to handlers once it is done: the result to the success
 * handler, the failure (the cause of an execution exception) to the error handler.
 */
public class CompletableFutureTask<T> extends FutureTask<T> implements Completable<T> {
    /**
     * Handlers registered before the task is done, guarded by the list's own lock. done() empties
     * the list, so each handler runs once.
     */
    private final List<Runnable> pendingHandlers = new ArrayList<>();

    public CompletableFutureTask(Callable<T> callable) {
        super(callable);
    }

    /**
     * Registers handlers that run on the main thread.
     */
    @Override
    public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler) {
        andThen(successHandler, errorHandler, true);
    }

    /**
     * Registers handlers, which run once the task is done, or at once if it is done already.
     *
     * @param onMainThread whether the handlers run on the main thread or on the thread that completed the task
     */
    public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler, boolean onMainThread) {
        // By the time this runs the task is done, so get() returns at once without blocking.
        final Runnable handle = new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = get();
                } catch (ExecutionException e) {
                    // The callable's own exception is passed on, not the ExecutionException
                    // wrapping it.
                    errorHandler.onError(e.getCause());
                    return;
                } catch (CancellationException | InterruptedException e) {
                    errorHandler.onError(e);
                    return;
                }
                successHandler.onSuccess(result);
            }
        };
        // With onMainThread false, the handlers run on the thread that completes the task, or on
        // the caller's thread if the task is done already.
        Runnable dispatch = !onMainThread ? handle : new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(handle);
            }
        };
        // The done check and the add share the lock with done(), so a handler is either taken by
        // done() or run below, never lost or run twice.
        synchronized (pendingHandlers) {
            if (!isDone()) {
                pendingHandlers.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    @Override
    protected void done() {
        List<Runnable> handlers;
        synchronized (pendingHandlers) {
            // Copy and clear under the lock, then run the handlers outside it, so other threads
            // can still register while they run.
            handlers = new ArrayList<>(pendingHandlers);
            pendingHandlers.clear();
        }
        for (Runnable handler : handlers) {
            handler.run();
        }
    }

    @Override
    public void cancel() {
        cancel(true);
    }
}
