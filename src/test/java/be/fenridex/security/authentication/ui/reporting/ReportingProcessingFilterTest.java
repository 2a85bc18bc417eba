/*
 * Checks that ReportingProcessingFilter answers its intercept url itself and lets every other
 * request through. setUp puts a VPN principal in SecurityContextHolder before any request, because
 * the report is built from the current authentication. tearDown clears it again.
 */
package be.fenridex.security.authentication.ui.reporting;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authorization.principal.VPNUserPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.context.SecurityContextHolder;

public class ReportingProcessingFilterTest {

    private final ReportingProcessingFilter filter = new ReportingProcessingFilter();

    @Before
    public void setUp() throws Exception {
        filter.setInterceptUrl("/user-report");
        filter.afterPropertiesSet();
        SecurityContextHolder.getContext().setAuthentication(
                new FenridexAuthenticationToken(new VPNUserPrincipal("vuser", "B77")));
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void interceptUrlAnswersTheReportOfThePrincipal() throws Exception {
        // The intercept url is matched after the context path, so the same /user-report answers
        // both at the root and under /obvia.
        for (final String contextPath : new String[]{"", "/obvia"}) {
            final MockHttpServletRequest request = new MockHttpServletRequest("GET", contextPath + "/user-report");
            request.setContextPath(contextPath);
            final MockHttpServletResponse response = new MockHttpServletResponse();
            final MockFilterChain chain = new MockFilterChain();
            filter.doFilter(request, response, chain);

            assertEquals(200, response.getStatus());
            // The report lists the principal's fields one per line, separated by a <br/> and a
            // newline. The whole content is passed as the assertion message so that a failure
            // shows the page.
            assertTrue(response.getContentAsString(),
                    response.getContentAsString().contains("vpnUser=vuser<br/>\nboIdent=B77"));
            // A null chain request means the filter wrote the response itself and did not call the
            // rest of the chain.
            assertNull(chain.getRequest());
        }
    }

    @Test
    public void otherUrlPassesOn() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/obvia/home");
        request.setContextPath("/obvia");
        final MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);

        assertSame(request, chain.getRequest());
    }

    @Test
    public void interceptUrlIsRequired() throws Exception {
        try {
            // A filter with no intercept url set must refuse to start.
            new ReportingProcessingFilter().afterPropertiesSet();
            fail("an empty intercept url should be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

}
