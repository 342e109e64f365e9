/*
 * Contract for getting a JWT by name, optionally for a team domain.
 */
package cloud.belvitro.security.auth.token;

public interface JwtTokenApi {

    String getJwtToken(String name);

    String getJwtToken(String name, String teamDomain);
}
