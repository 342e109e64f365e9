/*
 * Work run under an impersonated identity; unlike Callable, call declares no checked exceptions.
 */
package cloud.belvitro.security.impersonation;

@FunctionalInterface
public interface ImpersonationCallable<V> {
    V call();
}
