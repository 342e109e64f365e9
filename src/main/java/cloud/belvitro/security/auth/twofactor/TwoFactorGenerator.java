/*
 * Static helpers around the GoogleAuthenticator TOTP library that create a secret key, compute the
 * current code for a key and verify a code against a key. Every call builds a fresh authenticator
 * from one shared config whose time step is five minutes, so a generated code stays the same
 * within each five-minute window.
 */
package cloud.belvitro.security.auth.twofactor;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;
import com.warrenstrange.googleauth.IGoogleAuthenticator;

import java.util.concurrent.TimeUnit;

public class TwoFactorGenerator {

    private static final long TWO_FACTOR_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Shared by every authenticator instance, so generation and checking always use the same time
     * step.
     */
    private static final GoogleAuthenticatorConfig AUTHENTICATOR_CONFIG =
            new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder().setTimeStepSizeInMillis(TWO_FACTOR_EXPIRY_MILLIS).build();

    private TwoFactorGenerator() {}

    public static String generateSecretKey() {
        return getAuthenticator().createCredentials().getKey();
    }

    public static int generateToken(String key) {
        return getAuthenticator().getTotpPassword(key);
    }

    public static boolean check(String key, int token) {
        return getAuthenticator().authorize(key, token);
    }

    private static IGoogleAuthenticator getAuthenticator() {
        return new GoogleAuthenticator(AUTHENTICATOR_CONFIG);
    }


}
