/*
 * Checks that VPNProcessingFilter logs a user in from the vpn-user and boIdent headers only when
 * the request's remote address is the gateway it accepts for the current environment. setUp
 * selects the test environment through a system property before afterPropertiesSet. tearDown
 * removes that property and clears SecurityContextHolder so that neither leaks into other tests.
 */
package be.fenridex.security.authentication.ui.vpn;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.PreAuthenticationChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * The requests only carry a remote address: nothing is sent to any address.
 */
public class VPNProcessingFilterTest {

    /**
     * This is the remote address the filter accepts as the gateway while the environment property
     * is test, as the first test shows.
     */
    private static final String TEST_GATEWAY = "172.20.118.79";

    private final VPNProcessingFilter filter = new VPNProcessingFilter();

    @Before
    public void setUp() throws Exception {
        System.setProperty("environment", "test");
        filter.setAuthenticationManager(PreAuthenticationChain.authenticationManager());
        filter.afterPropertiesSet();
    }

    @After
    public void tearDown() {
        System.clearProperty("environment");
        SecurityContextHolder.clearContext();
    }

    private Authentication login(final String remoteAddress, final String boIdent) throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // Only the remote address and the headers are set: vpn-user is always sent, and boIdent
        // only when it is given.
        request.setRemoteAddr(remoteAddress);
        request.addHeader("vpn-user", "vuser");
        if (boIdent != null) {
            request.addHeader("boIdent", boIdent);
        }
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Test
    public void gatewayOfTheEnvironmentLogsTheUserIn() throws Exception {
        final FenridexAuthenticationToken authentication = (FenridexAuthenticationToken) login(TEST_GATEWAY, "B77");

        assertEquals("VPNUserPrincipal: vpnUser=vuser;boIdent=B77", authentication.getPrincipal().toString());
        assertEquals("B77", authentication.getUserPrincipal().getBackofficeIdentification());
    }

    @Test
    public void otherAddressOrMissingHeaderGivesNoLogin() throws Exception {
        // A loopback address with both headers, or the gateway without boIdent, leaves the context
        // empty.
        assertNull(login("127.0.0.1", "B77"));
        assertNull(login(TEST_GATEWAY, null));
    }

}
