/*
 * Maps team roles to ordered integer levels and their names, and checks roles by threshold, so a
 * higher level passes every lower check.
 */
package cloud.belvitro.security.team;

/**
 * constants for the team roles
 */
public class TeamMemberRole {
    /**
     * ADMIN (3) passes isMember, isAnalyst and isAdmin, while MEMBER (1) passes only isMember.
     */
    public static final int MEMBER = 1;
    public static final int ANALYST = 2;
    public static final int ADMIN = 3;
    private static final String MEMBER_ROLE_NAME = "MEMBER";
    private static final String ANALYST_ROLE_NAME = "ANALYST";
    private static final String ADMIN_ROLE_NAME = "ADMIN";

    public static boolean isMember(final int permission) {
        return permission >= MEMBER;
    }

    public static boolean isAnalyst(final int permission) {
        return permission >= ANALYST;
    }

    public static boolean isAdmin(final int permission) {
        return permission >= ADMIN;
    }

    public static String getRoleToString(final int role) {
        switch (role) {
            case MEMBER:
                return MEMBER_ROLE_NAME;
            case ANALYST:
                return ANALYST_ROLE_NAME;
            case ADMIN:
                return ADMIN_ROLE_NAME;
            default:
                // Any value outside 1 to 3, such as 0, gives UNKNOWN rather than an error.
                return "UNKNOWN";
        }
    }

    public static int getRoleFromString(final String role) {
        // Names must match exactly, case included, and a null role makes the switch throw
        // NullPointerException.
        switch (role) {
            case MEMBER_ROLE_NAME:
                return MEMBER;
            case ANALYST_ROLE_NAME:
                return ANALYST;
            case ADMIN_ROLE_NAME:
                return ADMIN;
            default:
                throw new IllegalArgumentException(role + " role is not supported");
        }
    }

    /**
     * Unlike the threshold checks, this bounds both ends: isAdmin(4) is true, yet 4 is not valid.
     */
    public static boolean isValidRole(int role) {
        return role >= MEMBER && role <= ADMIN;
    }
}
