package com.belvitro.artery.tenant;

/**
 * Stand-in for the tenant library's tenant storage (com.belvitro.artery), which no registry serves:
 * the type that TeamHolder implements and TenantFileService is handed.
 */
public interface TenantStorage {
}
