/*
 * Role name constants checked by Principal; a role list is exempt from feature authorization only
 * when it contains the exact SYSTEM string.
 */
package cloud.belvitro.security.auth;

import java.util.List;

public interface DefaultRoles {


    String USER = "ROLE_CLOUD_USER";
    String CONTENTSTORE_ADMIN = "ROLE_CONTENTSTORE_ADMIN";
    String BACKEND_USER = "ROLE_BACKEND_USER";
    String CLOUD_ADMIN = "ROLE_CLOUD_ADMIN";
    String SYSTEM = "ROLE_SERVICE";
    String APPLICATION = "ROLE_APPLICATION";

    static boolean isExemptFromFeatureAuthorization(List<String> roles) {
        return roles.stream().anyMatch(r -> r.equals(SYSTEM));
    }

}
