/*
 * Granted authority that wraps a BasePrincipal and exposes it as a string made of the principal's
 * fully qualified class name, a colon and the principal's name.
 */
package be.fenridex.security.authentication;

import be.fenridex.security.authorization.principal.BasePrincipal;

import org.springframework.security.GrantedAuthority;

public class FenridexGrantedAuthority implements GrantedAuthority {

    private final BasePrincipal principal;

    public FenridexGrantedAuthority(final BasePrincipal aPrincipal) {
        principal = aPrincipal;
    }

    public String getAuthority() {
        return principal.getClass().getName() + ":" + principal.getName();
    }

    public BasePrincipal getPrincipal() {
        return principal;
    }

    /**
     * Orders by that authority string; null or any other authority type always yields -1, placing
     * this instance first regardless of argument.
     */
    public int compareTo(final Object o) {
        if (o != null && o instanceof FenridexGrantedAuthority) {
            final FenridexGrantedAuthority rhs = (FenridexGrantedAuthority) o;
            return getAuthority().compareTo(rhs.getAuthority());
        }
        return -1;
    }

    @Override
    public String toString() {
        return getAuthority();
    }

}
