package cloud.belvitro.commons.filesystem;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the file-system library's configuration (cloud.belvitro.commons), which no registry
 * serves: an empty configuration, so that a service scanning cloud.belvitro has this bean.
 */
@Configuration
public class CloudFileSystemConfiguration {
}
