package cloud.belvitro.security.feature;

/**
 *
 * Interface to be implemented by the modules that want to check enabled features for a given team
 *
 */
public interface FeatureChecker {

    /**
     * Checks whether the feature is enabled or not
     * @param featureName - the name of the feature
     * @return - true if the feature is enabled for the current team (which is identified inside the method), false if not
     */
    boolean isFeatureEnabledForCurrentTeam(String featureName);
}
