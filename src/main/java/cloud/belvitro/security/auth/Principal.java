/*
 * Holds an authenticated caller: id, email, name, teams, roles, language, request information and
 * the team picked for the current request. The constructor normalizes its inputs, so later calls
 * need no null checks on roles or request information. Every is... check reduces to hasRole
 * against a DefaultRoles constant. The fields are final, but the lists are kept as passed in, so
 * callers holding those lists can still change them.
 */
package cloud.belvitro.security.auth;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.team.TeamWithGroups;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

@SuppressWarnings("PMD.BooleanGetMethodName")
public class Principal {

    private final String id;

    private final String email;

    private final String name;

    private final List<TeamWithGroups> teams;

    private final List<String> roles;

    private final String language;

    private final RequestInformation requestInformation;

    private final TeamWithGroups currentTeam;

    public Principal(final String id, final String email, final String name, final List<TeamWithGroups> teams, final String currentTeamDomain,
                     final RequestInformation requestInformation, final List<String> roles, final String language) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.teams = teams;
        // Picks the first team whose domain equals currentTeamDomain. It stays null when no team
        // matches, including when currentTeamDomain or the team list is null.
        this.currentTeam = teams == null ? null : teams.stream().filter(t -> t.getDomain().equals(currentTeamDomain)).findFirst().orElse(null);
        // A null role list becomes an empty list, so hasRole returns false and getRoleAuthorities
        // returns an empty list instead of throwing.
        this.roles = roles != null ? roles : Lists.newArrayList();
        this.language = language;
        // With no incoming request information, a fresh one gets a random UUID as its request id,
        // so every principal carries some request id for logging.
        if (requestInformation == null) {
            this.requestInformation = new RequestInformation();
            this.requestInformation.setRequestId(UUID.randomUUID().toString());
        } else {
            this.requestInformation = requestInformation;
        }
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public List<TeamWithGroups> getTeams() {
        return teams;
    }

    public TeamWithGroups getCurrentTeam() {
        return currentTeam;
    }

    public List<String> getRoles() {
        return roles;
    }

    /**
     * Wraps each role string unchanged as a Spring authority, in list order; for example, roles
     * [ROLE_SERVICE] give one authority, ROLE_SERVICE.
     */
    public List<GrantedAuthority> getRoleAuthorities() {
        final List<GrantedAuthority> authorities = Lists.newArrayList();
        for (final String role : getRoles()) {
            authorities.add(new SimpleGrantedAuthority(role));
        }
        return authorities;
    }

    public RequestInformation getRequestInformation() {
        return requestInformation;
    }

    /**
     * Exact, case-sensitive list membership with no role hierarchy, so holding CLOUD_ADMIN does
     * not make isUser true.
     */
    public boolean hasRole(final String role) {
        return getRoles().contains(role);
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSystem() {
        return hasRole(DefaultRoles.SYSTEM);
    }
    public boolean isUser() {
        return hasRole(DefaultRoles.USER);
    }

    public boolean isApplication() {
        return hasRole(DefaultRoles.APPLICATION);
    }

    public boolean isCloudAdmin() {
        return hasRole(DefaultRoles.CLOUD_ADMIN);
    }
}
