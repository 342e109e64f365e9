/*
 * Reads the authenticated Principal from Spring Security's current SecurityContext. getOptional is
 * the single lookup, and get turns its empty result into PrincipalNotSetException. Every other
 * accessor goes through one of these two, so the ones declaring the exception throw when no
 * Principal is present, while the Optional ones return empty.
 */
package cloud.belvitro.security.auth;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class PrincipalHolder {

    public Principal get() throws PrincipalNotSetException {
        return getOptional().orElseThrow(PrincipalNotSetException::new);
    }

    public Optional<Principal> getOptional() {
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        final Authentication authentication = securityContext.getAuthentication();
        Principal principal = null;
        // Stays empty when there is no authentication, or when its principal object is of any
        // class other than Principal.
        if (authentication != null && authentication.getPrincipal() instanceof Principal) {
            principal = (Principal) authentication.getPrincipal();
        }
        return Optional.ofNullable(principal);
    }

    public String getId() throws PrincipalNotSetException {
        return get().getId();
    }

    public Optional<String> getIdOptional() {
        return getOptional().map(Principal::getId);
    }

    public Optional<String> getEmailOptional() {
        return getOptional().map(Principal::getEmail);
    }

    public boolean isSystem() throws PrincipalNotSetException {
        return get().isSystem();
    }

    public boolean isUser() throws PrincipalNotSetException {
        return get().isUser();
    }

    public boolean isApplication() throws PrincipalNotSetException {
        return get().isApplication();
    }

    public boolean isCloudAdmin() throws PrincipalNotSetException {
        return get().isCloudAdmin();
    }
}
