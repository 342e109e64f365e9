package cloud.belvitro.security.executor;

import cloud.belvitro.security.team.TeamHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.sleuth.instrument.async.TraceableExecutorService;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.security.core.Authentication;

/**
 * This class should only be used if spring cloud sleuth is set up as a dependency and a {@link BeanFactory} is
 * available to use as a parameter. For any other cases, you should use {@link CloudSecurityExecutor} instead.
 */
public final class TraceableCloudSecurityExecutor extends CloudSecurityExecutor {

    /**
     * It is highly recommended to only initialize instances of this class with the constructor with the
     * {@code authenticationProvider} parameter to avoid multithreading related bugs!
     */
    public TraceableCloudSecurityExecutor(
            ExecutorService delegateExecutorService,
            TeamHolder teamHolder) {
        super(delegateExecutorService, teamHolder);
    }

    public TraceableCloudSecurityExecutor(
            ExecutorService delegateExecutorService,
            TeamHolder teamHolder,
            Supplier<Authentication> authenticationProvider) {
        super(delegateExecutorService, teamHolder, authenticationProvider);
    }

    /**
     * The tracing wrapper comes from TraceableExecutorService, and the result is a plain
     * CloudSecurityExecutor. This is an unbounded cached pool whose thread names start with
     * prefix, passing KEEP_AUTHENTICATION.
     */
    public static CloudSecurityExecutor traceableNamedCachedExecutor(BeanFactory beanFactory, String prefix, TeamHolder teamHolder) {
        return new CloudSecurityExecutor(
                new TraceableExecutorService(beanFactory, Executors.newCachedThreadPool(
                        new CustomizableThreadFactory(prefix))),
                teamHolder, CloudSecurityExecutor.KEEP_AUTHENTICATION);
    }

    /**
     * Holds exactly nThreads threads and queues extra tasks. Executors rejects nThreads below one
     * with IllegalArgumentException.
     */
    public static CloudSecurityExecutor traceableNamedCachedExecutorWithFixedThreads(BeanFactory beanFactory, String prefix, TeamHolder teamHolder, int nThreads) {
        return new CloudSecurityExecutor(
                new TraceableExecutorService(beanFactory, Executors.newFixedThreadPool(nThreads, new CustomizableThreadFactory(prefix))),
                teamHolder, CloudSecurityExecutor.KEEP_AUTHENTICATION);
    }

    /**
     * The cached pool is the same as above, but DROP_AUTHENTICATION is passed instead of
     * KEEP_AUTHENTICATION.
     */
    public static CloudSecurityExecutor traceableNamedCachedExecutorNoAuthentication(BeanFactory beanFactory, String prefix, TeamHolder teamHolder) {
        return new CloudSecurityExecutor(
                new TraceableExecutorService(beanFactory, Executors.newCachedThreadPool(
                        new CustomizableThreadFactory(prefix))),
                teamHolder, CloudSecurityExecutor.DROP_AUTHENTICATION);
    }
}
