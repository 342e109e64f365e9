/*
 * Starts the example application to check its wiring: exactly one TenantFileService bean and the
 * secret bound from properties. It also starts separate contexts to check that startup fails
 * property validation when the JWT secret is missing or empty.
 */
package cloud.belvitro.security.config;

import cloud.belvitro.example.ExampleApplication;

import com.belvitro.artery.fs.service.TenantFileService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.bind.validation.BindValidationException;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = ExampleApplication.class, properties = "security.jwt.secret=test-secret")
class StartupTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextExposesTheTenantFileServiceAndTheBoundSecret() {
        // getBeansOfType counts every bean of that type, so a second one would fail this check.
        assertEquals(1, context.getBeansOfType(TenantFileService.class).size());
        assertEquals("test-secret", context.getBean(JwtConfig.class).getSecret());
    }

    @Test
    void startupFailsWithoutOrWithEmptyJwtSecret() {
        // The first entry sets only an unrelated property, so the secret is missing; the second
        // sets it to an empty value. Both must fail.
        for (String secret : new String[]{"other.setting=1", "security.jwt.secret="}) {
            // Builds a second context, separate from the test's own; close is reached only if
            // startup unexpectedly succeeds.
            Exception thrown = assertThrows(Exception.class, () -> new SpringApplicationBuilder(ExampleApplication.class)
                    .web(WebApplicationType.NONE).properties(secret).run().close());
            // The root cause shows the failure comes from validation of the bound properties, not
            // from a later step of startup.
            assertInstanceOf(BindValidationException.class, ExceptionUtils.getRootCause(thrown));
        }
    }
}
