/*
 * Authentication token that carries a UserPrincipal and serves it both as the Spring Security
 * principal and through the FenridexUser interface. Credentials are optional, the granted
 * authorities are always a single placeholder entry, and role checks through isUserInRole always
 * answer false, so role decisions must come from elsewhere.
 */
package be.fenridex.security.authentication;

import be.fenridex.security.FenridexUser;
import be.fenridex.security.authorization.principal.UserPrincipal;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.providers.AbstractAuthenticationToken;

public class FenridexAuthenticationToken extends AbstractAuthenticationToken implements FenridexUser {

    private final UserPrincipal userPrincipal;
    private final Object credentials;

    /**
     * Credentials stay null with this constructor; use the two-argument form when they must be
     * kept.
     */
    public FenridexAuthenticationToken(final UserPrincipal aPrincipal) {
        // Placeholder authority.
        super(new GrantedAuthority[]{new GrantedAuthorityImpl("dummy")});
        userPrincipal = aPrincipal;
        credentials = null;
    }

    public FenridexAuthenticationToken(final UserPrincipal aPrincipal, final Object aCredentials) {
        // Placeholder authority.
        super(new GrantedAuthority[]{new GrantedAuthorityImpl("dummy")});
        userPrincipal = aPrincipal;
        credentials = aCredentials;
    }

    /**
     * Final, so subclasses cannot make the Spring principal differ from getUserPrincipal.
     */
    public final Object getPrincipal() {
        return getUserPrincipal();
    }

    public Object getCredentials() {
        return credentials;
    }

    public UserPrincipal getUserPrincipal() {
        return userPrincipal;
    }

    public boolean isUserInRole(final String aRole) {
        return false;
    }

}
