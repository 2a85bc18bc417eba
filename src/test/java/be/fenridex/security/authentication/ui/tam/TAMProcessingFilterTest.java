/*
 * Feeds TAMProcessingFilter the headers a TAM proxy adds and checks the principal it logs in
 * through a real pre-authentication manager. The login helpers build the request, leaving out any
 * header whose argument is null, run doFilter and read the result from SecurityContextHolder.
 * tearDown clears that context between tests. The tests cover the parsing of quoted group lists
 * and of the via header, and the cases that give no login.
 */
package be.fenridex.security.authentication.ui.tam;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.PreAuthenticationChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class TAMProcessingFilterTest {

    private final TAMProcessingFilter filter = new TAMProcessingFilter();

    @Before
    public void setUp() throws Exception {
        filter.setAuthenticationManager(PreAuthenticationChain.authenticationManager());
        filter.afterPropertiesSet();
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    private Authentication login(final String ivUser, final String secId, final String via) throws Exception {
        // The default groups are a comma-separated list of quoted names; the principal shows them
        // unquoted, as [staff, claims].
        return login(ivUser, secId, via, "\"staff\",\"claims\"");
    }

    private Authentication login(final String ivUser, final String secId, final String via, final String groups)
            throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        if (ivUser != null) {
            request.addHeader("iv-user", ivUser);
        }
        if (secId != null) {
            request.addHeader("security-id", secId);
        }
        // iv-groups and the two cds headers are always sent, so only iv-user, security-id and via
        // vary between cases.
        request.addHeader("iv-groups", groups);
        request.addHeader("cds_uid", "U42");
        request.addHeader("cds_employeenumber", "E42");
        if (via != null) {
            request.addHeader("via", via);
        }
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Test
    public void tamHeadersLogTheUserIn() throws Exception {
        // The host part of the via value, after the protocol, splits at the colon into the WebSEAL
        // server name and port 443, as the expected string shows.
        final Authentication authentication = login("jdoe", "1234567", "HTTP/1.1 webseal.example:443");

        assertTrue(authentication instanceof FenridexAuthenticationToken);
        assertTrue(authentication.isAuthenticated());
        assertEquals("TAMUserPrincipal: ivUser=jdoe;secId=1234567;ivGroups=[staff, claims];cdsUid=U42;"
                + "cdsEmployeeNumber=E42;webSealServer=webseal.example;webSealPort=443",
                authentication.getPrincipal().toString());
    }

    @Test
    public void viaWithoutPortMeansPort80() throws Exception {
        // With no colon in that part, the port falls back to 80.
        assertTrue(login("jdoe", "1234567", "HTTP/1.1 webseal.example").getPrincipal().toString()
                .endsWith("webSealServer=webseal.example;webSealPort=80"));
    }

    @Test
    public void portimaSecurityIdOrNoIvUserGivesNoLogin() throws Exception {
        // Each of these four ids, which the test treats as Portima security ids, leaves the
        // context empty even with iv-user present. A missing iv-user or a missing security-id does
        // the same.
        for (final String secId : new String[]{"5123456", "6123456", "7123456", "8123456"}) {
            assertNull(secId, login("jdoe", secId, null));
        }
        assertNull(login(null, "1234567", null));
        assertNull(login("jdoe", null, null));
    }

    @Test
    public void emptyGroupsOrShortGroupEntriesStillLogTheUserIn() throws Exception {
        // An empty iv-groups header gives ivGroups=null rather than an empty list.
        assertTrue(login("jdoe", "1234567", null, "").getPrincipal().toString().contains(";ivGroups=null;"));
        // The context is cleared so that the next assertion reads only what the second login
        // stored.
        SecurityContextHolder.clearContext();
        // An unquoted entry such as x is kept as it stands next to the quoted one.
        assertTrue(login("jdoe", "1234567", null, "\"staff\",x").getPrincipal().toString()
                .contains(";ivGroups=[staff, x];"));
    }

}
