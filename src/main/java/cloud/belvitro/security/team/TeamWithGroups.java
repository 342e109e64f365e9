package cloud.belvitro.security.team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A team of the principal with the principal's direct role in it, the roles of its groups and the
 * team's feature keys. Read by Jackson from token claims; missing groups or feature keys read as
 * none.
 */
public class TeamWithGroups {

    private String id;

    private String domain;

    private int role;

    private List<GroupWithRole> groups = new ArrayList<>();

    private Set<String> featureKeys = new HashSet<>();

    private TeamWithGroups() {
        // For Jackson
    }

    public TeamWithGroups(final String id, final String domain) {
        this.id = id;
        this.domain = domain;
    }

    public String getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public int getRole() {
        return role;
    }

    public List<GroupWithRole> getGroups() {
        return groups;
    }

    public Set<String> getFeatureKeys() {
        return featureKeys;
    }
}
