package com.belvitro.artery.fs.service;

import cloud.belvitro.commons.filesystem.CloudFileSystemConfiguration;

import com.belvitro.artery.tenant.TenantStorage;

/**
 * Stand-in for the tenant library's file service (com.belvitro.artery), which no registry serves:
 * only the constructor that this library calls.
 */
public class TenantFileService {

    public TenantFileService(CloudFileSystemConfiguration fileSystemConfiguration, TenantStorage tenantStorage) {
    }
}
