/*
 * Exercises how the current team, member roles and feature checks are resolved from the security
 * context, inside the example application's Spring Boot context. Each test installs an
 * authentication through one of two helpers: a user token built from a JWT for "alice" and a
 * domain, or a system token carrying a given team. TeamHolder must then choose between that
 * principal's team and a team set directly on it as a thread-local. Both states sit on the test
 * thread, so the after-each step clears them between tests.
 */
package cloud.belvitro.security.team;

import cloud.belvitro.example.ExampleApplication;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.feature.FeatureAuthorizeService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class TeamAndFeatureTest {

    @Autowired
    private AuthenticationTokenService authenticationTokenService;
    @Autowired
    private SystemTokenCreator systemTokenCreator;
    @Autowired
    private JwtTokenApi jwtTokenApi;
    @Autowired
    private TeamHolder teamHolder;
    @Autowired
    private TeamRoleChecker roleChecker;
    @Autowired
    private FeatureAuthorizeService featureAuthorizeService;

    @AfterEach
    void clear() {
        // Without both clears, the authentication or the thread-local team left by one test would
        // leak into the next test run on the same thread.
        SecurityContextHolder.clearContext();
        teamHolder.remove();
    }

    @Test
    void teamHolderGivesTheUsersCurrentTeamOverTheThreadLocalOne() {
        // The thread-local team "other" is set first, yet once a user of "acme" is authenticated,
        // id and domain come from that user's team.
        teamHolder.set(new TeamWithGroups("t-other", "other"));
        authenticateUser("acme");
        assertEquals("team-acme", teamHolder.getId());
        assertEquals("acme", teamHolder.getDomain());
        assertEquals("acme", teamHolder.get().getDomain());
    }

    @Test
    void teamHolderUsesTheThreadLocalTeamOnlyForSystemOrNoPrincipal() {
        TeamWithGroups team = new TeamWithGroups("t1", "initech");
        teamHolder.set(team);
        assertSame(team, teamHolder.get());
        // With a system principal, the thread-local team t1 still wins over the team t2 packed
        // into the system token.
        authenticateSystem(new TeamWithGroups("t2", "acme"));
        assertSame(team, teamHolder.get());

        // For alice in "initech" no team resolves, and the thread-local t1 is not used as a
        // fallback: getOptional is empty and getId throws.
        authenticateUser("initech");
        assertTrue(teamHolder.getOptional().isEmpty());
        assertThrows(TeamNotSetException.class, teamHolder::getId);
        SecurityContextHolder.clearContext();
        teamHolder.remove();
        assertThrows(TeamNotSetException.class, teamHolder::getDomain);
    }

    @Test
    void roleCheckerUsesTheHighestOfDirectAndGroupRoles() {
        authenticateUser("acme");
        // Expected levels: "acme" reaches admin, "globex" stops at analyst.
        assertEquals(List.of(true, true, true), List.of(roleChecker.isMember(), roleChecker.isAnalyst(), roleChecker.isAdmin()));
        authenticateUser("globex");
        assertEquals(List.of(true, true, false), List.of(roleChecker.isMember(), roleChecker.isAnalyst(), roleChecker.isAdmin()));
    }

    @Test
    void teamWithoutGroupsOrFeatureKeysAndNoTeamAtAll() throws Exception {
        // The JSON omits groups and featureKeys; the effective role is then just the direct role
        // 2, and featureKeys comes back empty rather than null.
        TeamWithGroups team = new ObjectMapper().readValue("{\"id\":\"t1\",\"domain\":\"acme\",\"role\":2}", TeamWithGroups.class);
        assertEquals(2, roleChecker.getEffectiveUserRole(team));
        assertTrue(team.getFeatureKeys().isEmpty());
        // No authentication is set here, so every role check is false.
        assertEquals(List.of(false, false, false), List.of(roleChecker.isMember(), roleChecker.isAnalyst(), roleChecker.isAdmin()));
    }

    @Test
    void teamMemberRoleNamesAndRanks() {
        // Ranks 1 to 3 name MEMBER, ANALYST and ADMIN; the out-of-range 4 gives UNKNOWN instead of
        // throwing.
        assertEquals(List.of("MEMBER", "ANALYST", "ADMIN", "UNKNOWN"), List.of(TeamMemberRole.getRoleToString(1),
                TeamMemberRole.getRoleToString(2), TeamMemberRole.getRoleToString(3), TeamMemberRole.getRoleToString(4)));
        assertEquals(TeamMemberRole.ANALYST, TeamMemberRole.getRoleFromString("ANALYST"));
        // Name lookup is case-sensitive: lowercase "admin" throws.
        assertThrows(IllegalArgumentException.class, () -> TeamMemberRole.getRoleFromString("admin"));
        assertEquals(List.of(false, true, false),
                List.of(TeamMemberRole.isValidRole(0), TeamMemberRole.isValidRole(3), TeamMemberRole.isValidRole(4)));
        assertFalse(TeamMemberRole.isMember(0));
    }

    @Test
    void featuresAreTheCurrentTeamsFeatureKeys() {
        authenticateUser("acme");
        // "acme" has the "reports" key but not "exports"; the any-of checks pass if one listed key
        // matches, in varargs or List form.
        assertTrue(featureAuthorizeService.hasFeature("reports"));
        assertFalse(featureAuthorizeService.hasFeature("exports"));
        assertTrue(featureAuthorizeService.hasAtLeastOneFeatureOf("exports", "reports"));
        assertFalse(featureAuthorizeService.hasAtLeastOneFeatureOf(List.of("exports", "billing")));
    }

    @Test
    void featureChecksPassWithoutAuthenticationOrTeamAndForSystem() {
        // "billing" is absent for "acme" above, yet here it passes with no authentication, an
        // anonymous token, a user without a team and a system principal.
        assertTrue(featureAuthorizeService.hasFeature("billing"));
        SecurityContextHolder.getContext().setAuthentication(
                new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        assertTrue(featureAuthorizeService.hasFeature("billing"));
        authenticateUser("initech");
        assertTrue(featureAuthorizeService.hasFeature("billing"));
        authenticateSystem(new TeamWithGroups("t2", "acme"));
        assertTrue(featureAuthorizeService.hasFeature("billing"));
    }

    /**
     * The JWT goes in the first argument and the system token is left null; authenticateSystem
     * swaps these and takes the domain from the team itself.
     */
    private void authenticateUser(String domain) {
        SecurityContextHolder.getContext().setAuthentication(
                authenticationTokenService.getAuthToken(jwtTokenApi.getJwtToken("alice"), null, domain, null));
    }

    private void authenticateSystem(TeamWithGroups team) {
        SecurityContextHolder.getContext().setAuthentication(
                authenticationTokenService.getAuthToken(null, systemTokenCreator.create("importer", team), team.getDomain(), null));
    }
}
