/*
 * Starts a Spring context with no web server and a fixed JWT secret, then mints a user token
 * through JwtTokenApi and turns it into an authentication with AuthenticationTokenService. That
 * authentication goes into the security context of the main thread, where PrincipalHolder,
 * TeamHolder, TeamRoleChecker and FeatureAuthorizeService read it. The program prints what those
 * beans answer. It then runs one supplier through ImpersonationService in a different team of the
 * same principal, and prints the state again to show what holds once the call returns.
 */
package cloud.belvitro.example;

import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.service.AuthenticationTokenService;
import cloud.belvitro.security.feature.FeatureAuthorizeService;
import cloud.belvitro.security.impersonation.ImpersonationService;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamRoleChecker;
import cloud.belvitro.security.team.TeamWithGroups;

import org.slf4j.MDC;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A service using the library: authenticates a user token for the user id and team domain given
 * as arguments (default: alice acme), prints what the library answers for it, and runs one call
 * impersonating the user in another of their teams.
 */
@SpringBootApplication(scanBasePackages = "cloud.belvitro")
public class ExampleApplication {

    /**
     * Both arguments are optional and read by position, the user id first and the team domain
     * second; a missing one takes its default and any extra ones are ignored.
     */
    public static void main(String[] args) {
        String userId = args.length > 0 ? args[0] : "alice";
        String teamDomain = args.length > 1 ? args[1] : "acme";
        // The try-with-resources closes the context when main ends, also when a lookup or the
        // orElseThrow below throws. The secret property is needed because StartupTest shows that
        // startup fails when it is missing or empty. ExampleJwtTokenApi signs with this same
        // JwtConfig secret, so the token it makes here verifies.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .properties("security.jwt.secret=example-secret", "logging.level.root=WARN")
                .run()) {
            // The prefix gives the form of an Authorization header value; the tests also pass
            // tokens without it, so both forms are read.
            String userToken = "Bearer " + context.getBean(JwtTokenApi.class).getJwtToken(userId, teamDomain);
            // Arguments are the user token, no service token, the domain that picks the current
            // team, and no request information. The security context is bound to the thread, so
            // only this thread sees this user.
            SecurityContextHolder.getContext().setAuthentication(
                    context.getBean(AuthenticationTokenService.class).getAuthToken(userToken, null, teamDomain, null));

            PrincipalHolder principalHolder = context.getBean(PrincipalHolder.class);
            TeamHolder teamHolder = context.getBean(TeamHolder.class);
            TeamRoleChecker roleChecker = context.getBean(TeamRoleChecker.class);
            FeatureAuthorizeService features = context.getBean(FeatureAuthorizeService.class);
            Principal principal = principalHolder.get();
            System.out.println("principal: id=" + principal.getId() + " email=" + principal.getEmail()
                    + " roles=" + principal.getRoles() + " user=" + principalHolder.isUser());
            // getOptional is used because the current team is null when the domain is not among
            // the token's teams, as AuthenticationTest shows for an unknown domain.
            System.out.println("current team: " + teamHolder.getOptional().map(t -> t.getDomain() + " (" + t.getId() + ")").orElse("none"));
            System.out.println("team roles: member=" + roleChecker.isMember() + " analyst=" + roleChecker.isAnalyst()
                    + " admin=" + roleChecker.isAdmin());
            // With the example token, feature keys belong to each team, so the default team
            // reports one feature and not the other.
            System.out.println("features: reports=" + features.hasFeature("reports") + " exports=" + features.hasFeature("exports"));

            // Takes the first of the principal's teams whose domain differs from the current one.
            // With the example token and the default domain, this is the second team. A user with
            // only one team makes orElseThrow end main with NoSuchElementException.
            String otherDomain = principal.getTeams().stream().map(TeamWithGroups::getDomain)
                    .filter(domain -> !domain.equals(teamDomain)).findFirst().orElseThrow();
            // The supplier runs inside the impersonation, so the holders, the role checker and the
            // MDC teamId describe the other team. In the example token the user is an analyst
            // there, not an admin.
            String ranAs = context.getBean(ImpersonationService.class).executeWithCurrentUserForTeam(otherDomain,
                    () -> principalHolder.getId() + " in team " + teamHolder.getDomain() + " (MDC teamId=" + MDC.get("teamId")
                            + ") analyst=" + roleChecker.isAnalyst() + " admin=" + roleChecker.isAdmin());
            System.out.println("impersonated: ran as " + ranAs);
            // Run after the impersonation returns, so it shows the state the caller gets back:
            // ImpersonationServiceTest asserts the same user and the original team here.
            System.out.println("afterwards: " + principalHolder.getId() + " in team " + teamHolder.getOptional().map(TeamWithGroups::getDomain).orElse("none"));
        }
    }
}
