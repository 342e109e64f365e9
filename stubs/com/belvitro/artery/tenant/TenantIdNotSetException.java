package com.belvitro.artery.tenant;

/**
 * Stand-in for the tenant library's exception (com.belvitro.artery), which no registry serves:
 * thrown when a required tenant is not set.
 */
public class TenantIdNotSetException extends RuntimeException {

    public TenantIdNotSetException() {
        super("Tenant id not set");
    }
}
