/*
 * Tests that Log4jMDCFilter fills the log4j MDC during a request and leaves it empty afterwards.
 * Each request runs between RequestContextListener's requestInitialized and requestDestroyed, as
 * in a container. The filter also receives application events: the first request acts out a login
 * that publishes an authentication success and then creates the session. The second request, on
 * that same session, reads what the filter put into the MDC.
 */
package be.fenridex.security.authentication.log4j;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authorization.principal.VPNUserPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.MDC;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.event.authentication.AuthenticationSuccessEvent;
import org.springframework.security.ui.session.HttpSessionCreatedEvent;
import org.springframework.web.context.request.RequestContextListener;

public class Log4jMDCFilterTest {

    private final Log4jMDCFilter filter = new Log4jMDCFilter();
    private final RequestContextListener requestContextListener = new RequestContextListener();
    private final MockServletContext servletContext = new MockServletContext();

    /**
     * Runs one request as the container does, with the request attributes of Spring's RequestContextListener.
     */
    private void request(final MockHttpServletRequest request, final FilterChain chain) throws Exception {
        final ServletRequestEvent event = new ServletRequestEvent(servletContext, request);
        requestContextListener.requestInitialized(event);
        try {
            filter.doFilter(request, new MockHttpServletResponse(), chain);
        } finally {
            // The finally block unbinds the request even when the filter throws, so no request
            // attributes stay on the test thread.
            requestContextListener.requestDestroyed(event);
        }
        // The check runs after every request, so any Host, Session or User value the filter left
        // behind fails the test.
        assertTrue(MDC.getContext() == null || MDC.getContext().isEmpty());
    }

    @Test
    public void sessionRequestsLogWithHostSessionAndUser() throws Exception {
        final MockHttpServletRequest login = new MockHttpServletRequest();
        request(login, new FilterChain() {
            public void doFilter(final ServletRequest request, final ServletResponse response) {
                // The login publishes its success, then the session is created to hold the security context.
                filter.onApplicationEvent(new AuthenticationSuccessEvent(
                        new FenridexAuthenticationToken(new VPNUserPrincipal("vuser", "B77"))));
                // getSession with no argument creates the session, and its created event follows
                // the success event, the order the test expects the filter to use for tying the
                // session to the user.
                final HttpSession session = ((HttpServletRequest) request).getSession();
                filter.onApplicationEvent(new HttpSessionCreatedEvent(session));
            }
        });

        final MockHttpServletRequest next = new MockHttpServletRequest();
        // Only the shared session links this request to the login; no authentication is set in the
        // context here.
        next.setSession(login.getSession());
        // The MDC is read inside the chain while the filter is active, because after the request
        // it must already be empty.
        final Map<String, Object> logged = new HashMap<String, Object>();
        request(next, new FilterChain() {
            public void doFilter(final ServletRequest request, final ServletResponse response) {
                logged.put("Host", MDC.get("Host"));
                logged.put("Session", MDC.get("Session"));
                logged.put("User", MDC.get("User"));
            }
        });

        assertNotNull(logged.get("Host"));
        assertEquals(login.getSession().getId(), logged.get("Session"));
        // User must be the VPN principal's back-office identification B77, not its name vuser, and
        // Session must be the id of the session created at login.
        assertEquals("B77", logged.get("User"));
    }

}
