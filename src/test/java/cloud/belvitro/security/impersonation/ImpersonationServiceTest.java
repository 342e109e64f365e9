/*
 * Tests ImpersonationService: running a supplier as another user or as the current user in another
 * team, or as a system principal with or without a team. They also check that the caller's
 * authentication, team and MDC come back afterwards, and that blank or current domains and tokens
 * that do not verify are refused without changing the caller's state. Each test starts with the
 * same authenticated user in its home team, and the context and team holder are cleared after each
 * test.
 */
package cloud.belvitro.security.impersonation;

import cloud.belvitro.example.ExampleApplication;
import cloud.belvitro.example.ExampleJwtTokenApi;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.auth.token.JwtPrincipalExtractor;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.config.JwtConfig;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamWithGroups;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class ImpersonationServiceTest {

    @Autowired
    private ImpersonationService impersonationService;
    @Autowired
    private AuthenticationTokenService authenticationTokenService;
    @Autowired
    private JwtPrincipalExtractor principalExtractor;
    @Autowired
    private SystemTokenCreator systemTokenCreator;
    @Autowired
    private JwtTokenApi jwtTokenApi;
    @Autowired
    private PrincipalHolder principalHolder;
    @Autowired
    private TeamHolder teamHolder;

    private Authentication aliceInAcme;

    @BeforeEach
    void authenticate() {
        // The user token carries no team of its own here; the current team comes from the domain
        // argument. The authentication is kept in a field so tests can check that this same
        // instance comes back.
        aliceInAcme = authenticationTokenService.getAuthToken(jwtTokenApi.getJwtToken("alice"), null, "acme", null);
        SecurityContextHolder.getContext().setAuthentication(aliceInAcme);
    }

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
        // The team holder is removed as well, since the system tests can leave their team behind
        // on the thread.
        teamHolder.remove();
    }

    @Test
    void callRunsAsTheUserInTheTeamThenTheCallerComesBack() {
        // Impersonates a user other than the current one. The service mints that user's token
        // through the JwtTokenApi it was given, and inside the supplier the holders and the teamId
        // and teamDomain MDC keys describe the other team.
        String ranAs = impersonationService.executeWithUserForTeam("bob", "globex",
                () -> principalHolder.getId() + " " + teamHolder.getDomain() + " " + MDC.get("teamId") + " " + MDC.get("teamDomain"));
        assertEquals("bob globex team-globex globex", ranAs);
        // The current-user variant keeps the caller's id and changes only the team.
        assertEquals("alice", impersonationService.executeWithCurrentUserForTeam("globex", principalHolder::getId));
        // The original authentication object itself is put back.
        assertSame(aliceInAcme, SecurityContextHolder.getContext().getAuthentication());
        assertEquals("acme", teamHolder.getDomain());
        // The BeforeEach sets no MDC team keys, and the impersonation leaves none behind.
        assertNull(MDC.get("teamId"));
        SecurityContextHolder.clearContext();
        // The team holder reads from the context, so once the context is cleared no team is left.
        assertTrue(teamHolder.getOptional().isEmpty());
    }

    @Test
    void systemCallsRunAsSystemInTheGivenTeam() {
        // Clears the caller first, to show that system calls need no authenticated caller.
        SecurityContextHolder.clearContext();
        // Without a team, the team domain inside the call reads as "__NONE__".
        assertEquals("importer __NONE__", impersonationService.executeAsSystem("importer",
                () -> principalHolder.getId() + " " + teamHolder.getDomain()));
        // A team with an empty domain, passed to the service as it is.
        TeamWithGroups team = new TeamWithGroups("t1", "");
        assertEquals("true t1 __NONE__", impersonationService.executeAsSystemForTeam("importer", team,
                () -> principalHolder.isSystem() + " " + MDC.get("teamId") + " " + MDC.get("teamDomain")));
        // The passed team object itself now has "__NONE__" as its domain, so the service changes
        // the caller's object.
        assertEquals("__NONE__", team.getDomain());
        // After a system call, neither the principal nor the team is left on the thread.
        assertTrue(principalHolder.getOptional().isEmpty());
        assertTrue(teamHolder.getOptional().isEmpty());
    }

    @Test
    void blankOrCurrentDomainAndUnreadableTokenAreRefused() {
        assertThrows(ImpersonationException.class, () -> impersonationService.executeWithUserForTeam("bob", " ", () -> 1));
        // Refused both for a blank domain and for the caller's current domain.
        assertThrows(ImpersonationException.class, () -> impersonationService.executeWithUserForTeam("bob", "acme", () -> 1));

        JwtConfig otherSecret = new JwtConfig();
        otherSecret.setSecret("other-secret");
        // Built with a JwtTokenApi that signs with another secret, so the token minted for the
        // impersonated user fails verification by the extractor, which uses the test secret.
        ImpersonationService withForeignTokens = new ImpersonationService(principalExtractor, principalHolder, teamHolder,
                systemTokenCreator, new ExampleJwtTokenApi(otherSecret));
        ImpersonationException exception = assertThrows(ImpersonationException.class,
                () -> withForeignTokens.executeWithUserForTeam("bob", "globex", () -> 1));
        // The message names the user id and the team domain that failed.
        assertEquals("Could not impersonate user with userId=bob for team with teamDomain=globex", exception.getMessage());
        // After the refusal, the caller's authentication and team are unchanged.
        assertSame(aliceInAcme, SecurityContextHolder.getContext().getAuthentication());
        assertEquals("acme", teamHolder.getDomain());
    }
}
