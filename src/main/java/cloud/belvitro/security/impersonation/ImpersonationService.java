/*
 * Runs a callback as another user or as a system identity within a given team. Each public entry
 * point builds the target team, then one shared routine swaps in the team and a new
 * authentication. It gets a JWT from SystemTokenCreator for system identities or from JwtTokenApi
 * for users, and turns it into a Principal with the extractor. It runs the callback with team id
 * and domain in the logging context and restores the previous team and authentication in finally,
 * so nested calls unwind in order.
 */
package cloud.belvitro.security.impersonation;

import cloud.belvitro.commons.logging.MdcWrapper;
import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.SecurityConstants.AuthHeaders;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.PrincipalHolder;
import cloud.belvitro.security.auth.log.AuthLogContextHelper;
import cloud.belvitro.security.auth.token.JwtPrincipalExtractor;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.team.TeamHolder;
import cloud.belvitro.security.team.TeamWithGroups;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnBean(JwtTokenApi.class)
public class ImpersonationService {
    private final Logger LOGGER = LoggerFactory.getLogger(ImpersonationService.class);

    private final JwtPrincipalExtractor principalExtractor;
    private final PrincipalHolder principalHolder;
    private final TeamHolder teamHolder;

    private final SystemTokenCreator systemTokenCreator;
    private final JwtTokenApi jwtTokenApi;

    public ImpersonationService(JwtPrincipalExtractor principalExtractor,
                                PrincipalHolder principalHolder, TeamHolder teamHolder,
                                SystemTokenCreator systemTokenCreator,
                                JwtTokenApi jwtTokenApi) {
        this.principalExtractor = principalExtractor;
        this.principalHolder = principalHolder;
        this.teamHolder = teamHolder;
        this.systemTokenCreator = systemTokenCreator;
        this.jwtTokenApi = jwtTokenApi;
    }

    /**
     * Validation runs before any state changes; the team is built with the literal "__NONE__" as
     * id and only the given domain, and a user token is requested.
     */
    public <T> T executeWithUserForTeam(String userId, String teamDomain, ImpersonationCallable<T> method) {
        validateTeamDomain(teamDomain);
        return executeMethodForUserAndTeam(userId, new TeamWithGroups("__NONE__", teamDomain), false, method);
    }

    /**
     * The current principal's id is reused, so only the team changes; the same domain checks
     * apply.
     */
    public <T> T executeWithCurrentUserForTeam(String teamDomain, ImpersonationCallable<T> method) {
        return executeWithUserForTeam(principalHolder.getId(), teamDomain, method);
    }

    /**
     * No domain validation on this path: id and domain are both "__NONE__" and the token comes
     * from SystemTokenCreator.
     */
    public <T> T executeAsSystem(String systemId, ImpersonationCallable<T> method) {
        return executeMethodForUserAndTeam(systemId, new TeamWithGroups("__NONE__", "__NONE__"), true, method);
    }

    public <T> T executeAsSystemForTeam(String systemId, TeamWithGroups team, ImpersonationCallable<T> method) {
        // The caller's TeamWithGroups is changed in place, so after return the caller sees
        // "__NONE__" as its domain.
        if (StringUtils.isEmpty(team.getDomain())) {
            LOGGER.debug("No team domain provided for team with id {}", team.getId());
            team.setDomain("__NONE__");
        }
        return executeMethodForUserAndTeam(systemId, team, true, method);
    }

    private <T> T executeMethodForUserAndTeam(String userId, TeamWithGroups team, boolean isSystem, ImpersonationCallable<T> method) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication currentAuthentication = securityContext.getAuthentication();
        // Both values are read before anything changes, so finally can restore them even when
        // token creation or extraction fails.
        TeamWithGroups previousTeam = teamHolder.getSuperTeam();

        try {
            teamHolder.set(team);
            setAuthenticationForImpersonating(userId, team, isSystem);
            // The logging values are read back from teamHolder after the swap; Map.of throws
            // NullPointerException if either is null.
            return MdcWrapper.wrap(method::call, Map.of(AuthLogContextHelper.TEAM_ID, teamHolder.getId(), AuthLogContextHelper.TEAM_DOMAIN, teamHolder.getDomain()));
        } finally {
            // Restoring also runs when setAuthenticationForImpersonating throws, so a failed
            // impersonation leaves the previous team and authentication in place.
            teamHolder.set(previousTeam);
            securityContext.setAuthentication(currentAuthentication);
        }
    }

    private void setAuthenticationForImpersonating(String userId, TeamWithGroups team, boolean isSystem) {
        try {
            String authorizationToken = getAuthorizationToken(userId, team, isSystem);
            Principal currentPrincipal = principalHolder.getOptional().orElse(null);
            // A fresh random request id is used only without a current principal; otherwise the
            // current principal's RequestInformation is reused so the impersonated call shares its
            // request id.
            RequestInformation requestInformation = new RequestInformation();
            requestInformation.setRequestId(UUID.randomUUID().toString());
            if (currentPrincipal != null) {
                requestInformation = currentPrincipal.getRequestInformation();
            }
            Principal principal = principalExtractor.extractPrincipal(authorizationToken, team.getDomain(), requestInformation);
            // The prefix is added back so the credentials have the same prefixed form that
            // AuthenticationTokenService stores for user tokens.
            UsernamePasswordAuthenticationToken upat = new UsernamePasswordAuthenticationToken(
                    principal,
                    AuthHeaders.AUTHORIZATION_TOKEN_PREFIX + authorizationToken,
                    principal.getRoleAuthorities());
            SecurityContextHolder.getContext().setAuthentication(upat);
        } catch (Exception ex) {
            // Any failure, including a null principal reaching getRoleAuthorities, is wrapped with
            // the user id and domain.
            throw new ImpersonationException(userId, team.getDomain(), ex);
        }
    }

    private String getAuthorizationToken(String userId, TeamWithGroups team, boolean isSystem) {
        // System identities get a token built locally for the full team; users get one from the
        // token API by domain only.
        if (isSystem) {
            return systemTokenCreator.create(userId, team);
        }
        return jwtTokenApi.getJwtToken(userId, team.getDomain());
    }

    private void validateTeamDomain(String teamDomain) {
        if (StringUtils.isBlank(teamDomain)) {
            throw new ImpersonationException("Team domain to impersonate user at can not be null");
        }

        // Impersonating into the already active domain is rejected; with no current team
        // orElse(null) never matches, so any non-blank domain passes.
        if (teamDomain.equals(teamHolder.getDomainOptional().orElse(null))) {
            throw new ImpersonationException("Team domain to impersonate user at can not be same with the current one");
        }

    }


}
