/*
 * Binds the property security.jwt.secret into a Spring configuration bean, and @Validated with
 * @NotEmpty makes binding fail at startup when the secret is missing or empty.
 */
package cloud.belvitro.security.config;

import javax.validation.constraints.NotEmpty;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties("security.jwt")
@Validated
public class JwtConfig {
    @NotEmpty
    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
