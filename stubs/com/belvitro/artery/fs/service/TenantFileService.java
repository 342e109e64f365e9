package com.belvitro.artery.fs.service;

import cloud.belvitro.commons.filesystem.CloudFileSystemConfiguration;

import com.belvitro.artery.tenant.TenantStorage;

/**
 * Stand-in for the tenant library's file service (com.belvitro.artery), which no registry serves:
 * it only holds the file-system configuration and the tenant storage that it is built from.
 */
public class TenantFileService {

    private final CloudFileSystemConfiguration fileSystemConfiguration;
    private final TenantStorage tenantStorage;

    public TenantFileService(CloudFileSystemConfiguration fileSystemConfiguration, TenantStorage tenantStorage) {
        this.fileSystemConfiguration = fileSystemConfiguration;
        this.tenantStorage = tenantStorage;
    }
}
