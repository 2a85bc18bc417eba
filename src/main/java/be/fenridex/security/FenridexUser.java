package be.fenridex.security;

import be.fenridex.security.authorization.principal.UserPrincipal;

/**
 * The logged-in user, as the authentication of the security context.
 */
public interface FenridexUser {

    UserPrincipal getUserPrincipal();

    boolean isUserInRole(String aRole);

}
