/*
 * Holds shared string constants: the internal API path prefixes, the header names used for bearer
 * authorization, service tokens and team selection, and the system id used for service tokens. The
 * outer class cannot be instantiated.
 */
package cloud.belvitro.security;

public final class SecurityConstants {

    public static final String INTERNAL_API_BASE_URL = "/api/internal";
    /**
     * This path starts with INTERNAL_API_BASE_URL, so a prefix match on the base path also matches
     * this one.
     */
    public static final String SECURED_INTERNAL_API_BASE_URL = "/api/internal/secured";

    private SecurityConstants() {
    }

    public static class AuthHeaders {

        public static final String AUTHORIZATION_HEADER = "Authorization";
        public static final String AUTHORIZATION_TOKEN_PREFIX = "Bearer ";
        public static final String SERVICE_TOKEN_HEADER = "X-Belvitro-Service";

        public static final String BELVITRO_SERVICE_SYSTEM_ID = "belvitro-service";
    }

    public static class TeamHeaders {

        public static final String TEAM_ID_HEADER = "x-belvitro-team-id";
        public static final String TEAM_DOMAIN_HEADER = "X-Belvitro-Team-Domain";
    }
}
