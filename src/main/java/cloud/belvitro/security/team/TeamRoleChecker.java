/*
 * Tells whether the team resolved by TeamHolder grants at least a given role, taking the highest
 * role among the team and its groups.
 */
package cloud.belvitro.security.team;

import org.springframework.stereotype.Component;

/**
 * Generic class for checking team roles for the user
 */
@Component
public class TeamRoleChecker {

    private final TeamHolder teamHolder;

    public TeamRoleChecker(TeamHolder teamHolder) {
        this.teamHolder = teamHolder;
    }

    /**
     * With no team resolved, each check returns false rather than throwing TeamNotSetException.
     */
    public boolean isMember() {
        return teamHolder.getOptional()
                .map(this::getEffectiveUserRole)
                .map(TeamMemberRole::isMember)
                .orElse(false);
    }

    public boolean isAnalyst() {
        return teamHolder.getOptional()
                .map(this::getEffectiveUserRole)
                .map(TeamMemberRole::isAnalyst)
                .orElse(false);
    }

    public boolean isAdmin() {
        return teamHolder.getOptional()
                .map(this::getEffectiveUserRole)
                .map(TeamMemberRole::isAdmin)
                .orElse(false);
    }

    /**
     * Raises the direct role to any higher group role: team role 1 with groups 2 and 3 gives 3,
     * and no groups leaves 1.
     */
    public int getEffectiveUserRole(TeamWithGroups teamWithGroups) {
        int userRole = teamWithGroups.getRole();
        for (GroupWithRole group : teamWithGroups.getGroups()) {
            userRole = Math.max(userRole, group.getRole());
        }
        return userRole;
    }
}
