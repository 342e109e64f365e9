/*
 * Issues HS512-signed JWTs for service-to-service calls. Each token is signed with the JwtConfig
 * secret and expires one day after creation. The system=true claim set by initClaims is what
 * JwtPrincipalExtractor checks before granting the system role.
 */
package cloud.belvitro.security.auth.token;

import cloud.belvitro.security.config.JwtConfig;
import cloud.belvitro.security.team.TeamWithGroups;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class SystemTokenCreator {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long EXPIRATION_TIME = TimeUnit.DAYS.toMillis(1);

    private final JwtConfig jwtConfig;

    public SystemTokenCreator(final JwtConfig jwtConfig) {
        this.jwtConfig = jwtConfig;
    }

    public String create(String systemId) {
        return create(systemId, null);
    }

    public String create(String systemId, TeamWithGroups team) {
        final Map<String, Object> claims = initClaims(systemId, team);
        // Example: create("svc") gives the claims sub=svc, name=svc and system=true, with exp set
        // to the current time plus 86,400,000 ms.
        return Jwts.builder()
                .setClaims(claims)
                .setExpiration(new Date(System.currentTimeMillis() + EXPIRATION_TIME))
                .signWith(SignatureAlgorithm.HS512, jwtConfig.getSecret().getBytes())
                .compact();
    }

    public Map<String, Object> initClaims(String systemId, TeamWithGroups team) {
        final Map<String, Object> claims = Jwts.claims();
        claims.put("sub", systemId);
        claims.put("name", systemId);
        claims.put("system", true);

        // Without a team, the extractor builds an empty team list, so the resulting principal's
        // current team is null.
        if (team != null) {
            claims.put("team", team);
        }

        return claims;
    }
}
