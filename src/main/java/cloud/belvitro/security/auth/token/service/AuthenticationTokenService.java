/*
 * Builds a Spring Security authentication token from an optional user JWT and an optional service
 * token, both turned into principals by the same JwtPrincipalExtractor for the given team domain.
 * The service principal is resolved first. When the user token yields a principal, that principal
 * gets the service principal's roles and becomes the token's principal. Otherwise the service
 * principal is used alone, and if neither token yields a principal the result is null.
 */
package cloud.belvitro.security.auth.token.service;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.SecurityConstants.AuthHeaders;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.token.JwtPrincipalExtractor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationTokenService {

    private final JwtPrincipalExtractor principalExtractor;

    public AuthenticationTokenService(JwtPrincipalExtractor principalExtractor) {
        this.principalExtractor = principalExtractor;
    }

    /**
     * Accepts a user and service-level JWT tokens and returns back an authentication token
     */
    public UsernamePasswordAuthenticationToken getAuthToken(String userJwtToken, String serviceToken, String teamDomain, RequestInformation requestInformation) {
        Principal servicePrincipal = getServicePrincipal(serviceToken, teamDomain, requestInformation);
        UsernamePasswordAuthenticationToken token = getUserAuthToken(userJwtToken, teamDomain, requestInformation, servicePrincipal);
        // Falls back to the service principal only when the user token was blank or extracted to
        // null, so a valid user token always wins; credentials stay null in this case.
        if (token == null && servicePrincipal != null) {
            token = new UsernamePasswordAuthenticationToken(
                    servicePrincipal,
                    null, // no need to pass the credentials since service token is already validated
                    servicePrincipal.getRoleAuthorities());
        }
        return token;
    }

    private UsernamePasswordAuthenticationToken getUserAuthToken(String userJwtToken, String teamDomain, RequestInformation requestInformation, Principal servicePrincipal) {
        if (StringUtils.isBlank(userJwtToken)) {
            return null;
        }
        // String.replace removes every occurrence of the prefix, not only a leading one; the
        // stripped value goes to the extractor while the original is kept below.
        String authorization = userJwtToken.replace(AuthHeaders.AUTHORIZATION_TOKEN_PREFIX, "");
        Principal principal = principalExtractor.extractPrincipal(authorization,
                teamDomain, requestInformation);
        if (principal == null) {
            return null;
        }
        if (servicePrincipal != null) {
            // Adds the service roles into the user principal's own role collection, changing the
            // object the extractor returned, so the authorities computed just below include them.
            principal.getRoles().addAll(servicePrincipal.getRoles());
        }
        // The credentials are the original argument with its prefix, not the stripped token passed
        // to the extractor.
        return new UsernamePasswordAuthenticationToken(
                principal,
                userJwtToken, // to mimic spring internal logic of passing Bearer token
                principal.getRoleAuthorities());
    }

    private Principal getServicePrincipal(String serviceToken, String teamDomain, RequestInformation requestInformation) {
        // A null, empty or whitespace-only service token means there is no service principal,
        // which also disables the fallback in getAuthToken.
        if (StringUtils.isBlank(serviceToken)) {
            return null;
        }
        return principalExtractor.extractPrincipal(serviceToken, teamDomain, requestInformation);
    }
}
