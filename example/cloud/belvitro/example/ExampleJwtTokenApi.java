package cloud.belvitro.example;

import cloud.belvitro.security.auth.DefaultRoles;
import cloud.belvitro.security.auth.token.JwtTokenApi;
import cloud.belvitro.security.config.JwtConfig;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * The service's own JwtTokenApi, signing user tokens with the shared secret as the sign-in server
 * would. Every user is in two teams: acme, a member there whose groups make an admin, with the
 * "reports" feature, and globex, an analyst with the "exports" feature.
 */
@Component
public class ExampleJwtTokenApi implements JwtTokenApi {

    private static final List<Map<String, Object>> TEAMS = List.of(
            Map.of("id", "team-acme", "domain", "acme", "role", 1,
                    "groups", List.of(Map.of("role", 3), Map.of("role", 2)), "featureKeys", List.of("reports")),
            Map.of("id", "team-globex", "domain", "globex", "role", 2, "featureKeys", List.of("exports")));

    private final JwtConfig jwtConfig;

    public ExampleJwtTokenApi(JwtConfig jwtConfig) {
        this.jwtConfig = jwtConfig;
    }

    @Override
    public String getJwtToken(String name) {
        return getJwtToken(name, null);
    }

    /**
     * The token lists all of the user's teams; the reader picks the current one by domain.
     */
    @Override
    public String getJwtToken(String name, String teamDomain) {
        return Jwts.builder()
                .setSubject(name)
                .claim("email", name + "@example.com")
                .claim("name", name)
                .claim("language", "en")
                .claim("teams", TEAMS)
                .claim("roles", List.of(DefaultRoles.USER))
                .setExpiration(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)))
                .signWith(SignatureAlgorithm.HS512, jwtConfig.getSecret().getBytes())
                .compact();
    }
}
