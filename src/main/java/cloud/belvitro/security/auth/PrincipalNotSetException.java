/*
 * Unchecked exception that PrincipalHolder.get throws when no Principal is present.
 */
package cloud.belvitro.security.auth;

public class PrincipalNotSetException extends RuntimeException {

    public PrincipalNotSetException() {
        super("Principal not set");
    }
}
