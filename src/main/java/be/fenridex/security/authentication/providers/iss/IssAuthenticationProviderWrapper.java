/*
 * Wraps another AuthenticationProvider so that login attempts are audit-logged and the result is
 * handed back as a FenridexAuthenticationToken carrying the UserPrincipal. When a supported domain
 * is configured, it first pulls a domain from the login name and declines any name whose domain
 * does not match. Only matching names reach the parent provider. The parent's successful result
 * must have a UserDetailsWrapper as its principal.
 */
package be.fenridex.security.authentication.providers.iss;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.userdetails.UserDetailsWrapper;
import be.fenridex.security.authorization.principal.UserPrincipal;

import org.apache.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.AuthenticationProvider;

/**
 * Simple wrapper for {@link AuthenticationProvider}, which converts the {@link UserPrincipal} from the inner
 * {@link UserDetailsWrapper} into a {@link FenridexAuthenticationToken}.
 */
public class IssAuthenticationProviderWrapper implements AuthenticationProvider {

    /**
     * The "AUDIT." prefix on the logger category lets log4j configuration send these login
     * messages somewhere other than ordinary logging.
     */
    private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + IssAuthenticationProviderWrapper.class);


    private final AuthenticationProvider parentAuthenticationProvider;

    /**
     * Null means no domain filtering; it is set through the setter after construction.
     */
    private String supportedDomain;

    public void setSupportedDomain(String supportedDomain) {
        this.supportedDomain = supportedDomain;
    }

    public IssAuthenticationProviderWrapper(AuthenticationProvider authenticationProvider) {
        this.parentAuthenticationProvider = authenticationProvider;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        AUDIT_LOG.info("User tries to authenticate: " + authentication.getName());

        if (this.supportedDomain != null) {
            String domain = null;
            if (authentication.getName().indexOf('\\') > 0) {
                domain = authentication.getName().substring(0, authentication.getName().indexOf('\\'));
            } else if (authentication.getName().indexOf('@') > 0) {
                domain = authentication.getName().substring(authentication.getName().indexOf('@') + 1);
            }
            if (domain == null || !domain.equalsIgnoreCase(this.supportedDomain)) {
                return null;
            }
        }
        try {
            // On success the variable is replaced by the parent's result, so the success message
            // logs the returned name. The failure message still sees the incoming token.
            authentication = parentAuthenticationProvider.authenticate(authentication);
        } catch (AuthenticationException authenticationException) {
            AUDIT_LOG.info("Authentication failed for user: " + authentication.getName());
            throw authenticationException;
        }
        AUDIT_LOG.info("Authentication successfull for user: " + authentication.getName());

        // Throws ClassCastException if the parent's principal is not a UserDetailsWrapper;
        // NtlmAwareLdapAuthenticationProvider returns one.
        UserPrincipal principal = ((UserDetailsWrapper) authentication.getPrincipal()).getUserPrincipal();
        FenridexAuthenticationToken token = new FenridexAuthenticationToken(principal);

        // Also copy authenticated status
        token.setAuthenticated(authentication.isAuthenticated());

        return token;
    }

    /**
     * Token support is whatever the parent supports, even for domains this wrapper would decline.
     */
    public boolean supports(Class authentication) {
        return parentAuthenticationProvider.supports(authentication);
    }

}
