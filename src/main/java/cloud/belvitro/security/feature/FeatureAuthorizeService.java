/*
 * Decides whether the current principal's team has at least one of the given feature keys.
 * Requests with no authentication or an anonymous one pass, and so do principals without a current
 * team or whose roles DefaultRoles exempts. Otherwise the keys are matched against the team's
 * feature keys.
 */
package cloud.belvitro.security.feature;

import cloud.belvitro.security.auth.DefaultRoles;
import cloud.belvitro.security.auth.Principal;

import com.google.common.collect.Sets;

import java.util.Collection;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class FeatureAuthorizeService {

    public boolean hasFeature(String featureKey) {
        return hasAtLeastOneFeatureOf(Sets.newHashSet(featureKey));
    }

    public boolean hasAtLeastOneFeatureOf(String ... featureKeys) {
        return hasAtLeastOneFeatureOf(Sets.newHashSet(featureKeys));
    }

    public boolean hasAtLeastOneFeatureOf(Collection<String> featureKeys) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || auth instanceof AnonymousAuthenticationToken) {
            return true;
        }
        // Precondition: any non-anonymous authentication must hold a Principal, or this cast
        // throws ClassCastException.
        Principal principal = (Principal) auth.getPrincipal();
        if (principal.getCurrentTeam() == null || DefaultRoles.isExemptFromFeatureAuthorization(principal.getRoles())) {
            return true;
        }

        // Example: keys {a, b} against team features {b, c} give true; an empty key collection
        // always gives false here.
        return featureKeys.stream().anyMatch(principal.getCurrentTeam().getFeatureKeys()::contains);
    }

}
