/*
 * Spring Boot tests against the example application, using a known secret. They cover how a user
 * token or a service token becomes a principal and an authentication, and how tokens signed with
 * another key, malformed tokens and expired tokens are refused. They also cover what system tokens
 * carry, how request information is kept or created, how PrincipalHolder reads the thread's
 * security context, and how two-factor codes are checked. Tests sign their own tokens with SECRET,
 * which must match the property. The security context is cleared after each test.
 */
package cloud.belvitro.security.auth;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.example.ExampleApplication;
import cloud.belvitro.security.SecurityConstants;
import cloud.belvitro.security.auth.token.JwtPrincipalExtractor;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.auth.twofactor.TwoFactorGenerator;
import cloud.belvitro.security.team.GroupWithRole;
import cloud.belvitro.security.team.TeamWithGroups;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The property fixes JwtConfig's secret, so tokens signed in the test with SECRET and tokens from
 * ExampleJwtTokenApi both verify.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class AuthenticationTest {

    /**
     * Must equal the secret property above; sign() with any other value gives tokens the extractor
     * refuses with SignatureException.
     */
    private static final String SECRET = "test-secret";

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

    @AfterEach
    void clear() {
        // The security context is bound to the thread. Without this, the authentication set in
        // principalHolderReadsTheSecurityContext could still be there for the next test on the
        // same thread, and the first assertThrows of noOrAnonymousAuthenticationReadsAsNoPrincipal
        // would then fail.
        SecurityContextHolder.clearContext();
    }

    @Test
    void userTokenGivesPrincipalWithTeamsCurrentTeamAndRoles() {
        String token = "Bearer " + jwtTokenApi.getJwtToken("alice", "globex");
        // The domain argument picks the current team from the teams in the token; the teams list
        // keeps the token's order.
        UsernamePasswordAuthenticationToken authentication = authenticationTokenService.getAuthToken(token, null, "globex", null);
        Principal principal = (Principal) authentication.getPrincipal();
        assertEquals("alice", principal.getId());
        assertEquals(List.of("acme", "globex"), principal.getTeams().stream().map(TeamWithGroups::getDomain).collect(Collectors.toList()));
        assertEquals("team-globex", principal.getCurrentTeam().getId());
        // Authorities come from the token's roles claim, which holds only DefaultRoles.USER.
        assertEquals(Set.of(DefaultRoles.USER), AuthorityUtils.authorityListToSet(authentication.getAuthorities()));
        // The credentials keep the header value exactly as passed, prefix included.
        assertEquals(token, authentication.getCredentials());
    }

    @Test
    void serviceTokenAloneOrWithUserTokenAndNeither() {
        String serviceToken = systemTokenCreator.create(SecurityConstants.AuthHeaders.BELVITRO_SERVICE_SYSTEM_ID);
        // A service token on its own gives a system principal whose id is the system id passed to
        // create.
        Principal service = (Principal) authenticationTokenService.getAuthToken(null, serviceToken, "acme", null).getPrincipal();
        assertEquals(SecurityConstants.AuthHeaders.BELVITRO_SERVICE_SYSTEM_ID, service.getId());
        assertTrue(service.isSystem());

        // The user token is passed without the prefix here. With both tokens present, the
        // principal comes from the user token, and the authorities are the union of the user's and
        // the system's roles.
        UsernamePasswordAuthenticationToken both = authenticationTokenService.getAuthToken(jwtTokenApi.getJwtToken("alice"), serviceToken, "acme", null);
        assertEquals("alice", ((Principal) both.getPrincipal()).getId());
        assertEquals(Set.of(DefaultRoles.USER, DefaultRoles.SYSTEM), AuthorityUtils.authorityListToSet(both.getAuthorities()));

        // A blank user token together with an empty service token gives null, not an exception.
        assertNull(authenticationTokenService.getAuthToken(" ", "", "acme", null));
    }

    @Test
    void tokensSignedWithAnotherSecretMalformedOrExpiredAreRefused() {
        // Each refusal comes out of extractPrincipal as the jjwt exception: a wrong key gives
        // SignatureException, three parts that are not a JWT give MalformedJwtException, and an
        // expiry one second in the past gives ExpiredJwtException.
        assertThrows(SignatureException.class, () -> extract(sign(Jwts.builder().setSubject("mallory"), "other-secret")));
        assertThrows(MalformedJwtException.class, () -> extract("not.a.token"));
        Date past = new Date(System.currentTimeMillis() - 1000);
        assertThrows(ExpiredJwtException.class, () -> extract(sign(Jwts.builder().setSubject("alice").setExpiration(past), SECRET)));
    }

    @Test
    void systemClaimThatIsTheStringTrueTakesTheUserPathWithNoRoles() {
        // The system claim here is the string "true", not a boolean, and it does not make a system
        // principal. Because the token has no roles claim, the principal built on the user path
        // ends up with no roles.
        Principal principal = extract(sign(Jwts.builder().setSubject("mallory").claim("system", "true").claim("teams", List.of()), SECRET));
        assertFalse(principal.isSystem());
        assertTrue(principal.getRoles().isEmpty());
    }

    @Test
    void systemTokenReadsBackAsSystemPrincipalOfItsTeam() throws Exception {
        // Jackson builds the team through the private constructor and fills the fields that have
        // no setters; this gives a team with groups and feature keys to put into the token.
        TeamWithGroups team = new ObjectMapper().readValue(
                "{\"id\":\"t1\",\"domain\":\"acme\",\"role\":1,\"groups\":[{\"role\":3}],\"featureKeys\":[\"reports\"]}", TeamWithGroups.class);
        String token = systemTokenCreator.create("importer", team);

        // Parses with jjwt directly, with the same secret bytes, to check what SystemTokenCreator
        // writes: an HS512 header, a boolean system claim, and an expiry.
        Jws<Claims> jws = Jwts.parser().setSigningKey(SECRET.getBytes()).parseClaimsJws(token);
        assertEquals(SignatureAlgorithm.HS512.getValue(), jws.getHeader().getAlgorithm());
        assertEquals(Boolean.TRUE, jws.getBody().get("system"));
        long lifetime = jws.getBody().getExpiration().getTime() - System.currentTimeMillis();
        // The one-minute margin absorbs the time between create and this check. For example, a
        // lifetime of 86,399,800 ms is 200 ms from one day, well under 60,000 ms.
        assertTrue(Math.abs(lifetime - TimeUnit.DAYS.toMillis(1)) < TimeUnit.MINUTES.toMillis(1));

        Principal principal = extract(token);
        assertTrue(principal.isSystem());
        // A system principal carries its system id as id, email, name and language alike.
        assertEquals(List.of("importer", "importer", "importer", "importer"),
                List.of(principal.getId(), principal.getEmail(), principal.getName(), principal.getLanguage()));
        TeamWithGroups read = principal.getCurrentTeam();
        assertEquals(List.of("t1", "acme"), List.of(read.getId(), read.getDomain()));
        assertEquals(1, read.getRole());
        // The team's role, group roles and feature keys survive the round trip through the token.
        assertEquals(List.of(3), read.getGroups().stream().map(GroupWithRole::getRole).collect(Collectors.toList()));
        assertEquals(Set.of("reports"), read.getFeatureKeys());
        // A system token created without a team reads back with an empty teams list.
        assertTrue(extract(systemTokenCreator.create("importer")).getTeams().isEmpty());
    }

    @Test
    void principalPicksTeamByDomainAndKeepsOrMakesRequestInformation() {
        String token = jwtTokenApi.getJwtToken("alice");
        // A domain that is not among the token's teams gives a null current team, not an
        // exception.
        assertNull(principalExtractor.extractPrincipal(token, "initech", null).getCurrentTeam());
        // With no request information passed, the extractor creates one with a non-blank request
        // id.
        assertFalse(principalExtractor.extractPrincipal(token, null, null).getRequestInformation().getRequestId().isBlank());
        RequestInformation requestInformation = RequestInformation.fromString("{\"requestId\":\"r1\"}");
        // Passed request information is kept as the same instance.
        assertSame(requestInformation, principalExtractor.extractPrincipal(token, "acme", requestInformation).getRequestInformation());
    }

    @Test
    void principalHolderReadsTheSecurityContext() {
        // The holder reads only what is in this thread's security context, so the authentication
        // has to be set first.
        SecurityContextHolder.getContext().setAuthentication(
                authenticationTokenService.getAuthToken(jwtTokenApi.getJwtToken("alice"), null, "acme", null));
        assertEquals("alice", principalHolder.get().getId());
        assertEquals("alice", principalHolder.getId());
        assertEquals("alice", principalHolder.getIdOptional().orElseThrow());
        assertEquals("alice@example.com", principalHolder.getEmailOptional().orElseThrow());
        assertEquals(List.of(true, false, false, false),
                List.of(principalHolder.isUser(), principalHolder.isSystem(), principalHolder.isApplication(), principalHolder.isCloudAdmin()));
    }

    @Test
    void noOrAnonymousAuthenticationReadsAsNoPrincipal() {
        // With nothing in the context, get throws instead of returning null.
        assertThrows(PrincipalNotSetException.class, principalHolder::get);
        SecurityContextHolder.getContext().setAuthentication(
                new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        assertTrue(principalHolder.getIdOptional().isEmpty());
        assertTrue(principalHolder.getEmailOptional().isEmpty());
        assertThrows(PrincipalNotSetException.class, principalHolder::isUser);
    }

    @Test
    void twoFactorCodeChecksAgainstItsKeyAndWrongCodeIsRefused() {
        String key = TwoFactorGenerator.generateSecretKey();
        int code = TwoFactorGenerator.generateToken(key);
        assertTrue(TwoFactorGenerator.check(key, code));
        // Adding 1 modulo 1,000,000 keeps the wrong code within six digits and always different
        // from the right one; for example, 999999 becomes 0.
        assertFalse(TwoFactorGenerator.check(key, (code + 1) % 1_000_000));
    }

    private Principal extract(String token) {
        // Uses a fixed domain; tokens without a teams claim still extract.
        return principalExtractor.extractPrincipal(token, "acme", null);
    }

    private static String sign(JwtBuilder builder, String secret) {
        // Signs the same way ExampleJwtTokenApi does, HS512 with the raw bytes of the secret, so
        // that only the secret differs between the refused case and the accepted ones.
        return builder.signWith(SignatureAlgorithm.HS512, secret.getBytes()).compact();
    }
}
