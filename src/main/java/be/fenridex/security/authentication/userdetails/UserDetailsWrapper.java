/*
 * Wraps an existing UserDetails so that it also carries a UserPrincipal. Every UserDetails method
 * forwards unchanged to the wrapped object, and only getUserPrincipal answers from the wrapper's
 * own field. The constructor stores both references as given, with no null checks, so a null
 * wrapped object makes each forwarded call throw NullPointerException.
 */
package be.fenridex.security.authentication.userdetails;

import be.fenridex.security.authorization.principal.UserPrincipal;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/**
 * {@link UserDetails} that answers from the wrapped user details and carries the {@link UserPrincipal} of the user.
 */
public class UserDetailsWrapper implements UserDetails {

    private final UserPrincipal userPrincipal;
    private final UserDetails userDetails;

    public UserDetailsWrapper(final UserPrincipal aUserPrincipal, final UserDetails aUserDetails) {
        userPrincipal = aUserPrincipal;
        userDetails = aUserDetails;
    }

    /**
     * The principal is held beside the wrapped details, not derived from them, so nothing here
     * keeps its name in step with getUsername.
     */
    public UserPrincipal getUserPrincipal() {
        return userPrincipal;
    }

    public GrantedAuthority[] getAuthorities() {
        return userDetails.getAuthorities();
    }

    public String getPassword() {
        return userDetails.getPassword();
    }

    public String getUsername() {
        return userDetails.getUsername();
    }

    public boolean isAccountNonExpired() {
        return userDetails.isAccountNonExpired();
    }

    public boolean isAccountNonLocked() {
        return userDetails.isAccountNonLocked();
    }

    public boolean isCredentialsNonExpired() {
        return userDetails.isCredentialsNonExpired();
    }

    public boolean isEnabled() {
        return userDetails.isEnabled();
    }

}
