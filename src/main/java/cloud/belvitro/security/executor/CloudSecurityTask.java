/*
 * Captures a team, an authentication and a copy of the logging MDC when constructed, then installs
 * them temporarily around a delegate on whatever thread runs it. The running thread's own team and
 * authentication are read before the swap and put back in a finally block. A pooled thread
 * therefore ends each task in the state it had before, even when the delegate throws.
 */
package cloud.belvitro.security.executor;

import cloud.belvitro.commons.logging.MdcWrapper;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamWithGroups;

import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class CloudSecurityTask {
    private final TeamHolder teamHolder;
    private final Authentication parentAuthentication;
    private final Map<String, String> loggingContext;
    private final TeamWithGroups parentTeam;

    protected CloudSecurityTask(
            TeamHolder teamHolder,
            Authentication parentAuthentication) {
        this.teamHolder = teamHolder;
        this.parentAuthentication = parentAuthentication;
        // Copied on the constructing thread, so its logging context travels with the task to the
        // executing thread.
        this.loggingContext = MDC.getCopyOfContextMap();
        // A missing team is stored as null and installed as null when the task runs.
        this.parentTeam = teamHolder.getOptional().orElse(null);
    }

    protected <T> T runWithParentAuthenticationThenUnwind(Supplier<T> delegate) {
        // Keeps the context object itself, so the restore in finally writes to the same context
        // the swap changed.
        SecurityContext currentContext = SecurityContextHolder.getContext();
        Authentication currentAuthentication = currentContext.getAuthentication();
        TeamWithGroups currentTeam = teamHolder.getSuperTeam();
        // The delegate runs through MdcWrapper with the captured logging context, while the
        // try/finally inside handles team and authentication.
        return MdcWrapper.wrap(() -> {
            try {
                teamHolder.set(parentTeam);
                currentContext.setAuthentication(parentAuthentication);
                return delegate.get();
            } finally {
                teamHolder.set(currentTeam);
                currentContext.setAuthentication(currentAuthentication);
            }
        }, loggingContext);
    }
}
