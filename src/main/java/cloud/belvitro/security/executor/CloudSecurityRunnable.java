/*
 * Runnable counterpart of CloudSecurityCallable: the delegate runs under the team, authentication
 * and logging context captured at construction, and the thread's previous state is restored
 * afterwards.
 */
package cloud.belvitro.security.executor;

import cloud.belvitro.security.team.TeamHolder;

import org.springframework.security.core.Authentication;

public class CloudSecurityRunnable extends CloudSecurityTask implements Runnable {

    private final Runnable delegate;

    public CloudSecurityRunnable(
            Runnable delegate,
            TeamHolder teamHolder,
            Authentication parentAuthentication) {
        super(teamHolder, parentAuthentication);
        this.delegate = delegate;
    }

    @Override
    public void run() {
        runWithParentAuthenticationThenUnwind(this::doRun);
    }

    /**
     * Adapts the void run to the Supplier the base class expects, always returning null.
     */
    private Void doRun() {
        delegate.run();
        return null;
    }
}
