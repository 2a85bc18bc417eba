package be.fenridex.security;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * Gives the logged-in {@link FenridexUser} of the current thread.
 */
public final class FenridexSecurityContext {

    private FenridexSecurityContext() {
    }

    /**
     * @return the current authentication when it is a {@link FenridexUser}, null otherwise.
     */
    public static FenridexUser getUser() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof FenridexUser) {
            return (FenridexUser) authentication;
        }
        return null;
    }

}
