package cloud.belvitro.security.team;

/**
 * A group of a team, with the role on the TeamMemberRole scale that it gives its members.
 */
public class GroupWithRole {

    private int role;

    public int getRole() {
        return role;
    }
}
