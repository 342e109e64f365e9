/*
 * Decorates an ExecutorService so that each task is wrapped before it reaches the delegate:
 * execute, both forms of submit, and both forms of invokeAll and invokeAny. The authentication for
 * a task is fixed at submission, on the submitting thread, by calling the provider inside wrap,
 * not when the task runs. With the two-argument constructor, the authentication is instead fixed
 * once, when the executor is built. Shutdown and the other lifecycle calls fall through to
 * ForwardingExecutorService and go to the delegate unchanged.
 */
package cloud.belvitro.security.executor;

import cloud.belvitro.security.team.TeamHolder;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Wraps each task on the submitting thread in a CloudSecurityRunnable or CloudSecurityCallable, so
 * that it runs with that thread's team and logging context and the authentication that the
 * provider gives, then hands it to the delegate. Lifecycle calls go to the delegate.
 */
public class CloudSecurityExecutor extends ForwardingExecutorService {

    /**
     * The submitting thread's current authentication.
     */
    public static final Supplier<Authentication> KEEP_AUTHENTICATION = () -> SecurityContextHolder.getContext().getAuthentication();
    /**
     * No authentication.
     */
    public static final Supplier<Authentication> DROP_AUTHENTICATION = () -> null;

    /**
     * Runs the wrapped tasks; it also answers every call this class does not override, through
     * delegate().
     */
    private final ExecutorService delegate;
    /**
     * Passed to every wrapper together with the task; the executor itself never reads it.
     */
    private final TeamHolder teamHolder;
    /**
     * Called once per wrapped task, inside wrap; KEEP_AUTHENTICATION therefore sees the context of
     * the submitting thread at that moment, and DROP_AUTHENTICATION always gives null.
     */
    private final Supplier<Authentication> authenticationProvider;

    /**
     * Every task gets the authentication of the thread that builds this executor.
     */
    public CloudSecurityExecutor(
            ExecutorService delegate,
            TeamHolder teamHolder) {
        // Suppliers.ofInstance reads the context once, here. Tasks submitted later, from any
        // thread or after that context has changed or been cleared, still get this same
        // authentication.
        this(delegate, teamHolder, Suppliers.ofInstance(SecurityContextHolder.getContext().getAuthentication()));
    }

    /**
     * The provider decides the authentication per task; KEEP_AUTHENTICATION follows whoever
     * submits, and DROP_AUTHENTICATION runs every task with none.
     */
    public CloudSecurityExecutor(
            ExecutorService delegate,
            TeamHolder teamHolder,
            Supplier<Authentication> authenticationProvider) {
        this.delegate = delegate;
        this.teamHolder = teamHolder;
        this.authenticationProvider = authenticationProvider;
    }

    /**
     * ForwardingExecutorService sends each method not overridden below to this delegate. A
     * submission method that is not overridden here would reach the delegate without being
     * wrapped.
     */
    @Override
    protected ExecutorService delegate() {
        return delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(wrap(command));
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(wrap(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        // Only the Runnable is wrapped; the result object goes to the delegate as it is.
        return delegate.submit(wrap(task), result);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(wrap(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        // wrap builds the whole list on the calling thread before the delegate starts any task, so
        // the provider has been called once for each task by then.
        return delegate.invokeAll(wrap(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.invokeAll(wrap(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        // Every task is wrapped, even though invokeAny returns the result of only one of them.
        return delegate.invokeAny(wrap(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(wrap(tasks), timeout, unit);
    }

    private Runnable wrap(Runnable task) {
        // Calling the provider here, rather than inside the task, is what gives
        // KEEP_AUTHENTICATION the submitter's authentication instead of that of the pool thread.
        return new CloudSecurityRunnable(task, teamHolder, authenticationProvider.get());
    }

    private <T> Callable<T> wrap(Callable<T> task) {
        return new CloudSecurityCallable<>(task, teamHolder, authenticationProvider.get());
    }

    private <T> List<Callable<T>> wrap(Collection<? extends Callable<T>> tasks) {
        // The new list keeps the order of the input, so the futures that invokeAll returns line up
        // with the tasks given.
        return tasks.stream().map(this::wrap).collect(Collectors.toList());
    }
}
