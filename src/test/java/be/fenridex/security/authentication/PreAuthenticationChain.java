/*
 * Builds the ProviderManager that the pre-authentication filter tests use. It holds one provider:
 * a PreAuthenticatedAuthenticationProvider that loads users through
 * TAMPreAuthenticatedUserDetailsService, wrapped in IssAuthenticationProviderWrapper. Both
 * afterPropertiesSet calls run the checks a Spring container would run on these beans, so a
 * missing setting fails here rather than at the first authentication.
 */
package be.fenridex.security.authentication;

import be.fenridex.security.authentication.providers.iss.IssAuthenticationProviderWrapper;
import be.fenridex.security.authentication.providers.tam.TAMPreAuthenticatedUserDetailsService;

import java.util.Collections;

import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.preauth.PreAuthenticatedAuthenticationProvider;

/**
 * The authentication manager as a caller wires it for the pre-authentication filters.
 */
public final class PreAuthenticationChain {

    private PreAuthenticationChain() {
    }

    public static ProviderManager authenticationManager() throws Exception {
        final PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(new TAMPreAuthenticatedUserDetailsService());
        provider.afterPropertiesSet();
        final ProviderManager manager = new ProviderManager();
        manager.setProviders(Collections.singletonList(new IssAuthenticationProviderWrapper(provider)));
        manager.afterPropertiesSet();
        return manager;
    }

}
