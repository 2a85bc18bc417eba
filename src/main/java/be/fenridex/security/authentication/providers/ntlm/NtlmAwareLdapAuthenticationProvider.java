/*
 * Authenticates a domain-qualified login name against a directory through an LdapAuthenticator,
 * then builds the authenticated result around an IntranetUserPrincipal. The name is split into
 * domain and bare user id. Ordinary tokens are checked with their password, while NTLM tokens,
 * already verified upstream, are sent on without one. The returned directory entry supplies the
 * user id override, the authorities and the UserDetails. Those authorities become NT group
 * principals, and the whole is wrapped in a UserDetailsWrapper that becomes the principal of the
 * successful token.
 */
package be.fenridex.security.authentication.providers.ntlm;

import be.fenridex.security.authentication.FenridexGrantedAuthority;
import be.fenridex.security.authentication.userdetails.UserDetailsWrapper;
import be.fenridex.security.authorization.principal.IntranetUserPrincipal;
import be.fenridex.security.authorization.principal.NTGroupPrincipal;
import be.fenridex.security.authorization.principal.UserPrincipal;

import java.util.HashSet;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.log4j.Logger;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.adapters.PrincipalSpringSecurityUserToken;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.ldap.LdapAuthenticationProvider;
import org.springframework.security.providers.ldap.LdapAuthenticator;
import org.springframework.security.ui.ntlm.NtlmUsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class NtlmAwareLdapAuthenticationProvider extends LdapAuthenticationProvider {
    private static final Logger LOG = Logger.getLogger(NtlmAwareLdapAuthenticationProvider.class);

    /**
     * This is the same authenticator given to the superclass; authenticate reaches it only through
     * getAuthenticator, so overriding that method changes which authenticator is called.
     */
    private final LdapAuthenticator authenticator;

    public NtlmAwareLdapAuthenticationProvider(LdapAuthenticator authenticator) {
        super(authenticator);
        this.authenticator = authenticator;
    }

    protected LdapAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public Authentication authenticate(Authentication authentication)
            throws AuthenticationException {
        // Spring's Assert throws IllegalArgumentException for any other token type, before any
        // credential checks.
        Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class,
                authentication,
                messages.getMessage("AbstractUserDetailsAuthenticationProvider.onlySupports",
                        "Only UsernamePasswordAuthenticationToken is supported"));
        UsernamePasswordAuthenticationToken userToken = (UsernamePasswordAuthenticationToken) authentication;
        String username = userToken.getName();
        // hasLength is false for both null and "", so both are rejected as bad credentials.
        if (!StringUtils.hasLength(username)) {
            throw new BadCredentialsException(
                    messages.getMessage("LdapAuthenticationProvider.emptyUsername", "Empty Username"));
        }
        String password = (String) authentication.getCredentials();
        // This check also applies to NTLM tokens, so they must carry a non-null (possibly empty)
        // String credential.
        Assert.notNull(password, "Null password was supplied in authentication token");
        if (userToken instanceof NtlmUsernamePasswordAuthenticationToken) {
            // skip password check, we don't have one in ntlm authentication
        } else if (password.length() == 0) {
            LOG.debug("Rejecting empty password for user " + username);
            throw new BadCredentialsException(
                    messages.getMessage("LdapAuthenticationProvider.emptyPassword", "Empty Password"));
        }

        try {
            String domain = null;
            String usernameWithoutDomain = null;
            if (authentication.getName().indexOf('\\') > 0) {
                domain = authentication.getName().substring(0, authentication.getName().indexOf('\\'));
                usernameWithoutDomain = authentication.getName()
                        .substring(authentication.getName().indexOf('\\') + 1);
            } else if (authentication.getName().indexOf('@') > 0) {
                domain = authentication.getName().substring(authentication.getName().indexOf('@') + 1);
                usernameWithoutDomain = authentication.getName().substring(0, authentication.getName().indexOf('@'));
            }
            if (domain == null || usernameWithoutDomain == null) {
                throw new BadCredentialsException("No domain specified.");
            }

            DirContextOperations userData = null;

            if (authentication instanceof NtlmUsernamePasswordAuthenticationToken) {
                // We have a pre-authenticated token here, so 
                // build a token for the domain user without a password.
                NtlmPasswordAuthentication token = new NtlmPasswordAuthentication(domain, usernameWithoutDomain, "");
                // The true flag marks the token as already authenticated, so the authenticator
                // only needs to look up the user's entry.
                Authentication temporaryToken = new NtlmUsernamePasswordAuthenticationToken(token, true);
                userData = getAuthenticator().authenticate(temporaryToken);

            } else {

                // Determine the domain and do the authentication with the credentials for that domain.

                PrincipalSpringSecurityUserToken token = new PrincipalSpringSecurityUserToken(domain,
                        usernameWithoutDomain, authentication.getCredentials().toString(), null, authentication);

                // The DirContext is created by the authenticator, and includes user data.
                Authentication temporaryToken = new UsernamePasswordAuthenticationToken(token, authentication
                        .getCredentials().toString());
                // The inner token carries domain, bare user id and password, so the authenticator
                // can bind with the credentials of the right domain.
                userData = getAuthenticator().authenticate(temporaryToken);
            }

            // Use the user principal name, without its domain suffix, as user id when it is available.
            String upn = userData.getStringAttribute("userprincipalname");
            if (upn != null && upn.indexOf("@") > -1) {
                upn = upn.substring(0, upn.indexOf("@"));
                usernameWithoutDomain = upn;
            }

            // Both calls use the superclass hooks and receive the full login name, domain
            // included, not the bare id.
            GrantedAuthority[] extraAuthorities = loadUserAuthorities(userData, username, password);
            UserDetails userDetails = getUserDetailsContextMapper().mapUserFromContext(userData, username,
                    extraAuthorities);

            // Convert the authorities of the UserDetails to NT group principals
            Set<NTGroupPrincipal> ntGroups = new HashSet<NTGroupPrincipal>();
            // Every authority must be a FenridexGrantedAuthority whose principal is an
            // NTGroupPrincipal, otherwise a ClassCastException escapes. The set drops duplicate
            // groups.
            for (GrantedAuthority grantedAuthority : userDetails.getAuthorities()) {
                ntGroups.add((NTGroupPrincipal) ((FenridexGrantedAuthority) grantedAuthority).getPrincipal());
            }

            // Convert UserDetails and all its authorities to Spring Security independent UserPrincipals
            UserPrincipal intranetUserPrincipal = new IntranetUserPrincipal(usernameWithoutDomain, domain, ntGroups);
            UserDetails user = new UserDetailsWrapper(intranetUserPrincipal, userDetails);

            // The wrapper becomes the principal of the result, and the original token is passed as
            // the source of request details.
            return createSuccessfulAuthentication(userToken, user);
        } catch (NamingException ldapAccessFailure) {
            // Directory access failures surface as a service error, not as bad credentials, so
            // callers can tell an outage from a wrong password.
            throw new AuthenticationServiceException(ldapAccessFailure.getMessage(), ldapAccessFailure);
        }
    }

}
