/*
 * Fills the SLF4J MDC and the active OpenTracing span with request, team and user identifiers, so
 * log lines and traces can be matched to a request. Each updateMDC overload funnels into
 * updateMDCWithAuthContext. The overloads differ only in whether a principal is consulted and
 * where the request id comes from. MDC entries are bound to the current thread, and clearMDC
 * empties that whole map.
 */
package cloud.belvitro.security.auth.log;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.team.TeamHolder;

import com.google.common.base.Joiner;

import io.opentracing.Span;
import io.opentracing.util.GlobalTracer;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public final class AuthLogContextHelper {

    public static final String NONE_TEAM_CONTEXT = "NONE";
    public static final String ANONYMOUS_USER_CONTEXT = "ANONYMOUS";

    public static final String TEAM_ID = "teamId";
    public static final String TEAM_DOMAIN = "teamDomain";
    public static final String USER_ID = "userId";
    public static final String USER_MAIL = "userMail";
    public static final String REQUEST_ID = "requestId";

    private AuthLogContextHelper() {
        // Prevents instantiation
    }

    /**
     * Tags are set only when a span is active, and each team value only when the holder provides
     * one.
     */
    public static void populateTracingSpan(final TeamHolder teamHolder) {
        final Span span = GlobalTracer.get().activeSpan();
        if (span != null) {
            teamHolder.getDomainOptional().ifPresent(d -> span.setTag("team.domain", d));
            teamHolder.getIdOptional().ifPresent(id -> span.setTag("team.id", id));
        }
    }

    /**
     * Passes no principal holder, so the user fields stay ANONYMOUS; the request id comes from the
     * header or is newly generated.
     */
    public static void updateMDC(final TeamHolder teamHolder, final String requestInfoHeader) {
        updateMDCWithAuthContext(Optional.empty(), teamHolder, getRequestInformation(requestInfoHeader).getRequestId());
    }

    /**
     * Generates a new random request id on each call, unrelated to any id a caller sent.
     */
    public static void updateMDC(final PrincipalHolder principalHolder, final TeamHolder teamHolder) {
        updateMDCWithAuthContext(Optional.ofNullable(principalHolder), teamHolder, UUID.randomUUID().toString());
    }

    public static void updateMDC(final PrincipalHolder principalHolder, final TeamHolder teamHolder, final String requestInfoHeader) {
        updateMDCWithAuthContext(Optional.ofNullable(principalHolder), teamHolder, getRequestInformation(requestInfoHeader).getRequestId());
    }

    /**
     * Blank means null, empty or whitespace-only, and gives a new RequestInformation with a random
     * UUID. Any other value is parsed by RequestInformation.fromString.
     */
    public static RequestInformation getRequestInformation(final String requestInfoHeader) {
        RequestInformation requestInformation;
        if (StringUtils.isBlank(requestInfoHeader)) {
            requestInformation = new RequestInformation();
            requestInformation.setRequestId(UUID.randomUUID().toString());
        } else {
            requestInformation = RequestInformation.fromString(requestInfoHeader);
        }
        return requestInformation;
    }


    /**
     * Starts from ANONYMOUS user and NONE team defaults, then takes team values from the holder. A
     * present principal then overrides both user fields, and also both team fields when it has a
     * current team.
     */
    public static void updateMDCWithAuthContext(final Optional<PrincipalHolder> principalHolderOptional, final TeamHolder teamHolder, final String requestId) {
        String userId = ANONYMOUS_USER_CONTEXT;
        String userEmail = ANONYMOUS_USER_CONTEXT;
        String teamId = teamHolder.getIdOptional().orElse(NONE_TEAM_CONTEXT);
        String teamDomain = teamHolder.getDomainOptional().orElse(NONE_TEAM_CONTEXT);
        if (principalHolderOptional.isPresent()) {
            final Optional<Principal> principalOptional = principalHolderOptional.get().getOptional();
            if (principalOptional.isPresent()) {
                final Principal principal = principalOptional.get();
                if (principal.getCurrentTeam() != null) {
                    teamDomain = principal.getCurrentTeam().getDomain();
                    teamId = principal.getCurrentTeam().getId();
                }
                userId = principal.getId();
                userEmail = principal.getEmail();
            }
        }
        // Example: request id r1, holder team id t1 and domain sales, and no principal give
        // "requestId=r1 teamId=t1 teamDomain=sales userId=ANONYMOUS userMail=ANONYMOUS".
        final String requestInfo = Joiner.on(" ").join("requestId=" + requestId, "teamId=" + teamId, "teamDomain=" + teamDomain, "userId=" + userId, "userMail=" + userEmail);
        MDC.put("requestInfo", requestInfo);
        MDC.put(REQUEST_ID, requestId);
        MDC.put(TEAM_ID, teamId);
        MDC.put(TEAM_DOMAIN, teamDomain);
        MDC.put(USER_ID, userId);
        MDC.put(USER_MAIL, userEmail);
    }

    /**
     * Removes every MDC entry on the current thread, not only the keys set by this class.
     */
    public static void clearMDC() {
        MDC.clear();
    }
}
