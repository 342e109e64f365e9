package cloud.belvitro.security.team;

import cloud.belvitro.security.auth.PrincipalHolder;

import com.belvitro.artery.tenant.TenantStorage;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * This class implements the team context holder. The team is taken from the current principal,
 * except for the system principal or when no principal is present, where a thread-local value is used.
 */
@Component
public class TeamHolder implements TenantStorage {
    private final PrincipalHolder principalHolder;

    /**
     * Holds super account team
     */
    private static final ThreadLocal<TeamWithGroups> superTeam = new ThreadLocal<>();

    public TeamHolder(PrincipalHolder principalHolder) {
        this.principalHolder = principalHolder;
    }

    public TeamWithGroups get() throws TeamNotSetException {
        return getOptional().orElseThrow(TeamNotSetException::new);
    }

    /**
     * The team comes from the thread-local value for the system principal or when no principal is
     * present, and from the principal otherwise.
     */
    public Optional<TeamWithGroups> getOptional() {
        return principalHolder.getOptional()
                .map(principal -> {
                    // The system principal never uses its own team; it gets the thread-local team,
                    // which may be absent.
                    if (principalHolder.isSystem()) {
                        return Optional.ofNullable(superTeam.get());
                    } else {
                        // A regular principal without a current team yields empty, with no
                        // fallback to the thread-local value.
                        return Optional.ofNullable(principal.getCurrentTeam());
                    }
                })
                .orElse(Optional.ofNullable(superTeam.get()));
    }

    public String getId() throws TeamNotSetException {
        return get().getId();
    }

    public Optional<String> getIdOptional() {
        return getOptional().map(TeamWithGroups::getId);
    }

    public String getDomain() throws TeamNotSetException {
        return get().getDomain();
    }

    public Optional<String> getDomainOptional() {
        return getOptional().map(TeamWithGroups::getDomain);
    }

    /**
     * The thread-local value alone, or null. Save this, not getOptional, to restore it with set.
     */
    public TeamWithGroups getSuperTeam() {
        return superTeam.get();
    }

    /**
     * The value is static and per thread, so all instances share it.
     */
    public void set(TeamWithGroups team) {
        superTeam.set(team);
    }

    /**
     * Call after set, or the team stays on the thread for its later work, such as a pooled
     * thread's next task.
     */
    public void remove() {
        superTeam.remove();
    }
}
