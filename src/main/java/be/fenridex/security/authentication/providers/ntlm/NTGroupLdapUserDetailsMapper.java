package be.fenridex.security.authentication.providers.ntlm;

import be.fenridex.security.authentication.FenridexGrantedAuthority;
import be.fenridex.security.authorization.principal.NTGroupPrincipal;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.ldap.LdapUserDetailsMapper;

/**
 * Maps each value of the role attributes (such as <code>memberOf</code>) to an {@link NTGroupPrincipal}, as
 * {@link NtlmAwareLdapAuthenticationProvider} expects.
 */
public class NTGroupLdapUserDetailsMapper extends LdapUserDetailsMapper {

    @Override
    protected GrantedAuthority createAuthority(final Object role) {
        return new FenridexGrantedAuthority(new NTGroupPrincipal((String) role));
    }

}
