package driveline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * A {@link Promise} is a result that may be available now or at some time in the future.
 */
public final class Promise<T> implements Future<T> {
    private static final String ERR_ALREADY_RESOLVED = "Promise already resolved";

    /**
     * Volatile so the unlocked fast checks see writes made under the lock.
     */
    private volatile boolean done;
    private volatile boolean canceled;
    private T result;
    private Throwable error;
    /**
     * Only added to while not done and only read after done, so it needs no lock while callbacks
     * run.
     */
    private final List<Handler<Promise<T>>> completionCallbacks = new ArrayList<>(1);

    Promise() {
        this.result = null;
    }

    /**
     * Checks if this {@link Promise} resolved successfully.
     * 
     * @return true if this {@link Promise} resolved successfully
     */
    public final boolean succeeded() {
        return done && error == null;
    }

    /**
     * Checks if this {@link Promise} failed.
     * 
     * @return true if this {@link Promise} failed
     */
    public final boolean failed() {
        return done && error != null;
    }

    /**
     * Completes this {@link Promise} successfully.
     * 
     * @param result the result
     * @throws IllegalStateException if the {@link Promise} has already been marked
     *                               as rejected or resolved
     */
    public final void accept(T result) {
        // Try this one quickly, so we avoid the locks on an obviously bad case
        if (this.done)
            throw new IllegalStateException(ERR_ALREADY_RESOLVED);

        synchronized (this) {
            // We check this again once we have the lock, so we avoid issues when we have a
            // loser spinning on the monitor
            if (this.done)
                throw new IllegalStateException(ERR_ALREADY_RESOLVED);

            this.result = result;
            this.done = true;
            this.notifyAll();
        }

        // Callbacks run on the thread that completes the promise, outside the monitor.
        invokeCallbacks();
    }

    /**
     * Completes this {@link Promise} as failed.
     * 
     * @param t the failure cause
     * @throws IllegalStateException if the {@link Promise} has already been marked
     *                               as rejected or resolved
     */
    public final void reject(Throwable t) {
        // Try this one quickly, so we avoid the locks on an obviously bad case
        if (this.done)
            throw new IllegalStateException(ERR_ALREADY_RESOLVED);

        synchronized (this) {
            // We check this again once we have the lock, so we avoid issues when we have a
            // loser spinning on the monitor
            if (this.done)
                throw new IllegalStateException(ERR_ALREADY_RESOLVED);

            this.error = t;
            this.done = true;
            this.notifyAll();
        }

        invokeCallbacks();
    }

    /**
     * Cancel is a failure with CancellationException, so failed() is also true afterwards.
     */
    public final boolean cancel() {
        // Try this one quickly, so we avoid the locks on an obviously bad case
        if (this.done)
            return false;

        synchronized (this) {
            // We check this again once we have the lock, so we avoid issues when we have a
            // loser spinning on the monitor
            if (this.done)
                return false;

            this.canceled = true;
            this.error = new CancellationException();
            this.done = true;
            this.notifyAll();
        }

        invokeCallbacks();
        return true;
    }

    @Override
    public final boolean cancel(boolean ignored) {
        return cancel();
    }

    @Override
    public final boolean isCancelled() {
        return canceled;
    }

    @Override
    public final boolean isDone() {
        return done;
    }

    /**
     * Loops because wait can return early without notify.
     */
    @Override
    public final T get() throws InterruptedException, ExecutionException {
        while (true) {
            // Try this one quickly, so we avoid the locks if we are beaten to the fire
            // (the common case)
            if (done) {
                if (error != null)
                    throw new ExecutionException(error);
                else
                    return result;
            }

            // This is the case where we have the potential to be the loser at the unlocked
            // First check
            synchronized (this) {
                if (!done)
                    wait();
            }
        }
    }

    @Override
    public final T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        do {
            // Try this one quickly, so we avoid the locks if we are beaten to the fire
            // (the common case)
            if (done) {
                if (error != null)
                    throw new ExecutionException(error);
                else
                    return result;
            }

            // This is the case where we have the potential to be the loser at the unlocked
            // First check
            synchronized (this) {
                // Each pass waits the full timeout again, not the time left.
                if (!done)
                    wait(Math.max(1, unit.toMillis(timeout)));
            }
        } while (done);

        throw new TimeoutException();
    }

    /**
     * Gets the result held on this {@link Promise}.
     * 
     * @return the result
     */
    public final T result() {
        return result;
    }

    /**
     * Gets the {@code Throwable} failure cause for this {@link Promise}.
     * 
     * @return the cause
     */
    public final Throwable cause() {
        return error;
    }

    // Runs after the promise is fulfilled, meaning {@code done} == true
    // Noticed that it is safe to iterate {@code completionCallbacks} as no more additions will be made to it
    // as {@code addCompletionCallback} will call the handler directly.
    private void invokeCallbacks() {
        for (var callback : completionCallbacks)
            callback.handle(this);
    }

    /**
     * A callback added after completion runs at once on the calling thread.
     */
    protected final void addCompletionCallback(Handler<Promise<T>> callback) {
        // Try this one quickly, so we avoid the locks on an obviously good case
        if (this.done) {
            callback.handle(this);
            return;
        }

        synchronized (this) {
            // We check this again once we have the lock, so we avoid issues when we have a
            // loser spinning on the monitor
            if (!this.done) {
                completionCallbacks.add(callback);
                return;
            }
        }

        // Resolved meanwhile; run the callback outside the lock
        callback.handle(this);
    }

    /**
     * Returns a new {@link Promise} that will have the result of this {@link Promise} transformed using a
     * callback.
     * 
     * @param <U> Destination result type
     * @param transformation Transformation callback
     * @return A new {@link Promise} with transformed result
     */
    public final <U> Promise<U> then(Function<T, U> transformation) {
        Objects.requireNonNull(transformation);

        var result = new Promise<U>();
        addCompletionCallback(self -> {
            try {
                if (self.succeeded())
                    result.accept(transformation.apply(self.result));
                else
                    result.reject(self.error);
            } catch (Throwable t) {
                result.reject(t);
            }
        });
        return result;
    }

    /**
     * Returns a new {@link Promise} that will have the same result as this {@link Promise}, but
     * will be fulfilled in case of failure using a callback.
     * 
     * @param callback Recover callback
     * @return {@link Promise} with failure recovered
     */
    public final Promise<T> recover(Function<Throwable, T> callback) {
        Objects.requireNonNull(callback);

        var result = new Promise<T>();
        addCompletionCallback(self -> {
            try {
                result.accept(self.succeeded() ? self.result : callback.apply(self.error));
            } catch (Throwable t) {
                result.reject(t);
            }
        });
        return result;
    }

    /**
     * Returns a new {@link Promise} that will have the same result as this {@link Promise}, but
     * will be fulfilled in case of failure using a fallback value.
     * 
     * @return {@link Promise} with failure recovered
     */
    public final Promise<T> recover(T fallback) {
        // A null fallback is rejected at once.
        Objects.requireNonNull(fallback);

        var result = new Promise<T>();
        addCompletionCallback(self -> {
            result.accept(self.succeeded() ? self.result : fallback);
        });
        return result;
    }
}
