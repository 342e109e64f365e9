/*
 * Tests AuthLogContextHelper, which writes request, team and user values into the SLF4J MDC as
 * separate keys and as one combined requestInfo line, and which tags the active tracing span with
 * the team. Each test leaves state behind in the security context, in the team holder and in the
 * MDC, all of them bound to the thread, so all three are cleared after each test.
 */
package cloud.belvitro.security.auth.log;

import cloud.belvitro.example.ExampleApplication;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamWithGroups;

import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.util.GlobalTracer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class AuthLogContextHelperTest {

    @Autowired
    private AuthenticationTokenService authenticationTokenService;
    @Autowired
    private SystemTokenCreator systemTokenCreator;
    @Autowired
    private PrincipalHolder principalHolder;
    @Autowired
    private TeamHolder teamHolder;

    @AfterEach
    void clear() {
        // The three stores are separate, so clearing only one would let another test see a
        // leftover team, user or MDC key.
        SecurityContextHolder.clearContext();
        teamHolder.remove();
        MDC.clear();
    }

    @Test
    void mdcTakesThePrincipalsCurrentTeamOverTheTeamHolders() {
        // A different team is set on purpose, so that the assertion below can show that the
        // principal's current team is the one taken over the team holder's.
        teamHolder.set(new TeamWithGroups("t-other", "other"));
        SecurityContextHolder.getContext().setAuthentication(authenticationTokenService.getAuthToken(
                null, systemTokenCreator.create("importer", new TeamWithGroups("t1", "acme")), "acme", null));
        // The third argument is request information as JSON, and its requestId becomes the MDC
        // request id.
        AuthLogContextHelper.updateMDC(principalHolder, teamHolder, "{\"requestId\":\"r1\"}");
        // A system principal's mail value is its id, because the system token carries the id as
        // email.
        assertEquals("requestId=r1 teamId=t1 teamDomain=acme userId=importer userMail=importer", MDC.get("requestInfo"));
        assertEquals(List.of("r1", "t1", "acme", "importer", "importer"), List.of(MDC.get(AuthLogContextHelper.REQUEST_ID),
                MDC.get(AuthLogContextHelper.TEAM_ID), MDC.get(AuthLogContextHelper.TEAM_DOMAIN),
                MDC.get(AuthLogContextHelper.USER_ID), MDC.get(AuthLogContextHelper.USER_MAIL)));
        // clearMDC removes the keys that updateMDC wrote.
        AuthLogContextHelper.clearMDC();
        assertNull(MDC.get(AuthLogContextHelper.TEAM_ID));
    }

    @Test
    void mdcWithoutPrincipalOrTeamIsAnonymousAndNoneWithRandomRequestId() {
        // This overload takes no principal holder, and request information that is only a blank
        // string.
        AuthLogContextHelper.updateMDC(teamHolder, " ");
        String requestId = MDC.get(AuthLogContextHelper.REQUEST_ID);
        // A blank request gets a generated, non-blank request id.
        assertFalse(requestId.isBlank());
        // Missing values are written as NONE for the team and ANONYMOUS for the user.
        assertEquals("requestId=" + requestId + " teamId=NONE teamDomain=NONE userId=ANONYMOUS userMail=ANONYMOUS", MDC.get("requestInfo"));
    }

    @Test
    void populateTracingSpanTagsTheActiveSpanOnly() {
        MockTracer tracer = new MockTracer();
        // registerIfAbsent installs this tracer only if no global tracer is registered yet in the
        // JVM.
        GlobalTracer.registerIfAbsent(tracer);
        teamHolder.set(new TeamWithGroups("t1", "acme"));
        // No span is active yet, so this call has to complete without error and cannot tag
        // anything.
        AuthLogContextHelper.populateTracingSpan(teamHolder);
        MockSpan span = tracer.buildSpan("request").start();
        // activateSpan makes the span active only until the try block closes the scope.
        try (Scope scope = tracer.activateSpan(span)) {
            AuthLogContextHelper.populateTracingSpan(teamHolder);
        }
        // Exactly two tags, from the call made inside the scope.
        assertEquals(Map.of("team.domain", "acme", "team.id", "t1"), span.tags());
    }
}
