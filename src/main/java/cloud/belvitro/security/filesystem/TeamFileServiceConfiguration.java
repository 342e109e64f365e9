/*
 * Registers a TenantFileService bean built from the injected file system configuration and
 * TeamHolder. The service gets the same holder instance, so it works with the team that the holder
 * reports.
 */
package cloud.belvitro.security.filesystem;

import cloud.belvitro.commons.filesystem.CloudFileSystemConfiguration;
import cloud.belvitro.security.team.TeamHolder;

import com.belvitro.artery.fs.service.TenantFileService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TeamFileServiceConfiguration {

    private final TeamHolder teamHolder;
    private final CloudFileSystemConfiguration fileSystemConfiguration;

    public TeamFileServiceConfiguration(TeamHolder teamHolder, CloudFileSystemConfiguration fileSystemConfiguration) {
        this.teamHolder = teamHolder;
        this.fileSystemConfiguration = fileSystemConfiguration;
    }

    @Bean
    public TenantFileService getTenantFileService(){
        return new TenantFileService(fileSystemConfiguration, teamHolder);
    }
}
