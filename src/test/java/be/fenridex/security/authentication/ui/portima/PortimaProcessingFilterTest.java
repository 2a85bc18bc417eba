/*
 * Drives PortimaProcessingFilter through a real pre-authentication manager and reads the outcome
 * from SecurityContextHolder. Each test builds a mock request and runs doFilter through login. It
 * then checks the principal the filter stored, or, when no office id can be found, the exception
 * or pass-through that follows. The thread-bound context is cleared in tearDown so that no test
 * sees another test's login.
 */
package be.fenridex.security.authentication.ui.portima;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.PreAuthenticationChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class PortimaProcessingFilterTest {

    private final PortimaProcessingFilter filter = new PortimaProcessingFilter();
    private final MockFilterChain chain = new MockFilterChain();

    @Before
    public void setUp() throws Exception {
        // The manager is set before afterPropertiesSet, which the test calls itself in place of a
        // Spring container.
        filter.setAuthenticationManager(PreAuthenticationChain.authenticationManager());
        filter.afterPropertiesSet();
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    private Authentication login(final MockHttpServletRequest request) throws Exception {
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Test
    public void portimaSecurityIdLogsTheOfficeIn() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // Worked case: the header 5123456_kh01 gives officeId=5123456 in the principal below,
        // leaving out the part from the underscore on. The sub office comes from the
        // strSubOfficeId parameter, and fields with no source in the request print as null.
        request.addHeader("security-id", "5123456_kh01");
        request.addParameter("strloginName", "broker1");
        request.addParameter("strSubOfficeId", "02");
        final Authentication authentication = login(request);

        assertTrue(authentication instanceof FenridexAuthenticationToken);
        assertEquals("PortimaUserPrincipal: loginName=broker1;officeId=5123456;subOfficeId=02;ipAddress=null;"
                + "server=null;service=null;cmdAction=null;domain=null", authentication.getPrincipal().toString());
    }

    @Test
    public void officeIdParameterServesWithoutSecurityIdAndNamesTheUser() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("security-id", "1234567");
        // With a security id the test does not treat as a Portima one, the strOfficeId parameter
        // supplies the office, and it becomes both the principal name and the backoffice
        // identification.
        request.addParameter("strOfficeId", "6000001");
        final FenridexAuthenticationToken authentication = (FenridexAuthenticationToken) login(request);

        assertEquals("6000001", authentication.getUserPrincipal().getName());
        assertEquals("6000001", authentication.getUserPrincipal().getBackofficeIdentification());
    }

    @Test
    public void withoutOfficeIdAPortimaUrlIsRefusedAndAnotherPasses() throws Exception {
        final MockHttpServletRequest portimaRequest = new MockHttpServletRequest("GET", "/app/portima/start");
        try {
            login(portimaRequest);
            fail("portima timeout expected");
        } catch (AccessDeniedException expected) {
            assertEquals("portima timeout", expected.getMessage());
        }

        // The refused call threw before reaching the chain, so a non-null request here comes from
        // the second call, outside the portima path, being passed on with no login.
        assertNull(login(new MockHttpServletRequest("GET", "/app/start")));
        assertNotNull(chain.getRequest());
    }

}
