/*
 * Tests domain login through NtlmAwareLdapAuthenticationProvider against UnboundID's in-memory
 * LDAP server. The server is loaded from users.ldif once per class, listens on a loopback port
 * chosen by the system (port 0) and is shut down after all tests. Before each test a fresh chain
 * is built: a context source on that port, an NtlmAwareLdapAuthenticator with a uid DN pattern,
 * NTGroupLdapUserDetailsMapper reading memberOf, the provider, IssAuthenticationProviderWrapper
 * and a ProviderManager. Tests authenticate through the manager or directly through the wrapper.
 */
package be.fenridex.security.authentication.providers.ntlm;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.providers.iss.IssAuthenticationProviderWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Collections;

import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.ntlm.NtlmUsernamePasswordAuthenticationToken;
import org.springframework.security.ui.ntlm.ldap.authenticator.NtlmAwareLdapAuthenticator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Domain login against UnboundID's in-memory directory server, on a free loopback port.
 */
public class NtlmAwareLdapAuthenticationProviderTest {

    /**
     * The expected toString of the principal for every successful jdoe login, whichever login form
     * is used; iisAuthenticated is false because IIS takes no part.
     */
    private static final String JDOE = "IntranetUserPrincipal: userId=john.doe;domain=EXAMPLE;"
            + "groups=[Developers, Readers];iisAuthenticated=false";

    private static InMemoryDirectoryServer server;

    private IssAuthenticationProviderWrapper wrapper;
    private AuthenticationManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off UnboundID's schema checking, so the LDIF entries need not fit a
        // standard schema.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // The true argument clears the directory before the import.
        server.importFromLDIF(true,
                new LDIFReader(NtlmAwareLdapAuthenticationProviderTest.class.getResourceAsStream("/users.ldif")));
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        server.shutDown(true);
    }

    @Before
    public void setUp() throws Exception {
        final DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(
                "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com");
        contextSource.afterPropertiesSet();
        final NtlmAwareLdapAuthenticator authenticator = new NtlmAwareLdapAuthenticator(contextSource);
        // Spring builds the bind DN from this pattern under the context source's base DN; for jdoe
        // that is uid=jdoe,ou=users,dc=example,dc=com.
        authenticator.setUserDnPatterns(new String[]{"uid={0},ou=users"});
        authenticator.afterPropertiesSet();
        final NTGroupLdapUserDetailsMapper mapper = new NTGroupLdapUserDetailsMapper();
        mapper.setRoleAttributes(new String[]{"memberOf"});
        final NtlmAwareLdapAuthenticationProvider provider = new NtlmAwareLdapAuthenticationProvider(authenticator);
        provider.setUserDetailsContextMapper(mapper);
        wrapper = new IssAuthenticationProviderWrapper(provider);
        final ProviderManager providerManager = new ProviderManager();
        providerManager.setProviders(Collections.singletonList(wrapper));
        providerManager.afterPropertiesSet();
        manager = providerManager;
    }

    private Authentication login(final String name, final String password) {
        return manager.authenticate(new UsernamePasswordAuthenticationToken(name, password));
    }

    @Test
    public void domainUserWithPasswordLogsInWithItsGroups() {
        for (final String name : new String[]{"EXAMPLE\\jdoe", "jdoe@EXAMPLE"}) {
            final Authentication authentication = login(name, "secret");
            assertTrue(authentication instanceof FenridexAuthenticationToken);
            assertTrue(authentication.isAuthenticated());
            assertEquals(JDOE, authentication.getPrincipal().toString());
        }
    }

    @Test
    public void ntlmTokenLogsInWithoutPassword() {
        // The NTLM token carries an empty password and must still yield the same principal.
        final Authentication authentication = manager.authenticate(new NtlmUsernamePasswordAuthenticationToken(
                new NtlmPasswordAuthentication("EXAMPLE", "jdoe", ""), false));

        assertEquals(JDOE, authentication.getPrincipal().toString());
    }

    @Test
    public void refusals() {
        // A wrong password, an empty password, an empty name and a name with no domain part must
        // all be refused with BadCredentialsException.
        assertRefused("EXAMPLE\\jdoe", "wrong", BadCredentialsException.class);
        assertRefused("EXAMPLE\\jdoe", "", BadCredentialsException.class);
        assertRefused("", "secret", BadCredentialsException.class);
        assertRefused("jdoe", "secret", BadCredentialsException.class);
    }

    private void assertRefused(final String name, final String password, final Class<?> expected) {
        try {
            login(name, password);
            // fail throws an AssertionError, which is not a RuntimeException, so a login that
            // succeeds escapes the catch and fails the test.
            fail(name + " should be refused");
        } catch (RuntimeException e) {
            // The exact class is compared, so a subclass of the expected exception also fails the
            // test.
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void supportedDomainLeavesOtherDomainsToOtherProviders() {
        // The domain is set in lower case while the logins use EXAMPLE, so the second call only
        // succeeds if the comparison ignores case.
        wrapper.setSupportedDomain("example");

        // The wrapper answers null for another domain; a ProviderManager takes that as "not
        // handled" and tries its next provider.
        assertNull(wrapper.authenticate(new UsernamePasswordAuthenticationToken("OTHER\\jdoe", "secret")));
        assertEquals(JDOE, wrapper.authenticate(new UsernamePasswordAuthenticationToken("EXAMPLE\\jdoe", "secret"))
                .getPrincipal().toString());
    }

}
