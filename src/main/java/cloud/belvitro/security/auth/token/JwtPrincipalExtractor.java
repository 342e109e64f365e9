/*
 * Turns a signed JWT into a Principal. The token is checked with the JwtConfig secret, the same
 * key SystemTokenCreator signs with. Its claims then take one of two paths. A system token becomes
 * a principal whose only role is the system role. Any other token has its teams, roles, email,
 * name and language claims mapped directly. The domain and request information come from the
 * caller and are passed through unchanged.
 */
package cloud.belvitro.security.auth.token;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.auth.DefaultRoles;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.config.JwtConfig;
import cloud.belvitro.security.team.TeamWithGroups;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnClass(DatatypeConverter.class)
public class JwtPrincipalExtractor {

    private final JwtConfig jwtConfig;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public JwtPrincipalExtractor(final JwtConfig jwtConfig) {
        this.jwtConfig = jwtConfig;
    }

    public Principal extractPrincipal(String authorization, String domain, RequestInformation requestInformation) {
        // The authorization argument reaches parseClaimsJws unchanged, so it must be the bare
        // compact token. A signature mismatch or an expired token makes the parser throw instead
        // of returning claims.
        final Claims jwtClaims = Jwts.parser().setSigningKey(jwtConfig.getSecret().getBytes()).parseClaimsJws(authorization).getBody();
        // Only a Boolean true counts; a string "true" falls through to the user path.
        if (jwtClaims.containsKey("system") && Boolean.TRUE.equals(jwtClaims.get("system"))) {
            String subject = jwtClaims.getSubject();
            List<TeamWithGroups> teams = Lists.newArrayList();
            if (jwtClaims.containsKey("team")) {
                teams.add(objectMapper.convertValue(jwtClaims.get("team"), TeamWithGroups.class));
            }

            // The subject fills id, email, name and language. The optional single team claim
            // becomes a one-element list, so currentTeam resolves only when the requested domain
            // matches that team.
            return new Principal(subject, subject, subject, teams, domain, requestInformation, Lists.newArrayList(DefaultRoles.SYSTEM), subject);
        }
        // Missing teams or roles claims convert to null; Principal then treats the roles as empty
        // and leaves currentTeam null.
        List<TeamWithGroups> teamList = objectMapper.convertValue(jwtClaims.get("teams"), new TypeReference<List<TeamWithGroups>>() { });
        List<String> roleList = objectMapper.convertValue(jwtClaims.get("roles"), new TypeReference<List<String>>() { });
        return new Principal(jwtClaims.getSubject(),
                (String) jwtClaims.get("email"),
                (String) jwtClaims.get("name"),
                teamList,
                domain,
                requestInformation,
                roleList,
                (String) jwtClaims.get("language"));
    }
}
