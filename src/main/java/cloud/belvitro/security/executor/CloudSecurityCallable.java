/*
 * Wraps a Callable so that it runs under the team, authentication and logging context that
 * CloudSecurityTask captured when this wrapper was constructed. Afterwards the executing thread's
 * own team and authentication are restored.
 */
package cloud.belvitro.security.executor;

import cloud.belvitro.security.team.TeamHolder;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

import org.springframework.security.core.Authentication;

public class CloudSecurityCallable<T> extends CloudSecurityTask implements Callable<T> {
    private final Callable<T> delegate;

    public CloudSecurityCallable(
            Callable<T> delegate,
            TeamHolder teamHolder,
            Authentication parentAuthentication) {
        super(teamHolder, parentAuthentication);
        this.delegate = delegate;
    }

    @Override
    public T call() {
        return runWithParentAuthenticationThenUnwind(this::doCall);
    }

    private T doCall() {
        try {
            return delegate.call();
        } catch (Exception e) {
            // Unchecked exceptions rethrow unchanged; checked ones are wrapped in RuntimeException
            // because the Supplier used by the base class cannot throw them.
            Throwables.propagateIfPossible(e);
            throw new RuntimeException(e);
        }
    }
}
