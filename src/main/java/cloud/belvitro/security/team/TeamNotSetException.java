package cloud.belvitro.security.team;

import com.belvitro.artery.tenant.TenantIdNotSetException;

/**
 * Exception to be used in case a required team is not set.
 */
public class TeamNotSetException extends TenantIdNotSetException {

}
