/*
 * Supplies the UserDetails for a request that is already authenticated, whose principal is a
 * UserPrincipal. It grants a single authority that wraps that same principal and returns both
 * inside a UserDetailsWrapper, so later code can read the principal back from the wrapper.
 */
package be.fenridex.security.authentication.providers.tam;

import be.fenridex.security.authentication.FenridexGrantedAuthority;
import be.fenridex.security.authentication.userdetails.UserDetailsWrapper;
import be.fenridex.security.authorization.principal.UserPrincipal;

import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class TAMPreAuthenticatedUserDetailsService implements AuthenticationUserDetailsService {
    @Override
    public UserDetails loadUserDetails(Authentication authentication) throws UsernameNotFoundException {
        // Any other principal type fails here with a ClassCastException, reported to the caller
        // instead of UsernameNotFoundException.
        UserPrincipal userPrincipal = (UserPrincipal) authentication.getPrincipal();

        // "password" is only a placeholder credential for the Spring Security User.
        // Since TAM has already authenticated the user, there's nothing to do.
        User user =
                new User(userPrincipal.getName(), "password", true, true, true, true,
                        new GrantedAuthority[]{
                                new FenridexGrantedAuthority(userPrincipal)
                        });
        // The wrapper pairs the principal with the Spring User, so both stay reachable from the
        // authentication result.
        return new UserDetailsWrapper(userPrincipal, user);
    }
}
