/*
 * Unchecked exception for impersonation failures, raised for invalid team domains and for errors
 * while building the impersonated authentication, with a message naming user id and team domain.
 */
package cloud.belvitro.security.impersonation;

public class ImpersonationException extends RuntimeException {
    public ImpersonationException(String msg) {
        super(msg);
    }

    public ImpersonationException(String userId, String teamDomain, Throwable cause) {
        super("Could not impersonate user with userId=" + userId + " for team with teamDomain=" + teamDomain, cause);
    }

    public ImpersonationException(String message, Throwable cause) {
        super(message, cause);
    }
}
