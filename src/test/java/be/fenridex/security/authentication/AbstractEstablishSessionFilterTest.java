/*
 * Tests AbstractEstablishSessionFilter through an anonymous subclass. Its buildSession counts its
 * calls, remembers the user it was given and returns the answer field. Each test may set the
 * thread's authentication, runs requests through request(), and then checks how often a session
 * was built, for whom, and whether the chain went on. The security context is bound to the thread,
 * so tearDown clears it after every test to keep one login from leaking into the next.
 */
package be.fenridex.security.authentication;

import be.fenridex.security.FenridexUser;
import be.fenridex.security.authorization.principal.VPNUserPrincipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.context.SecurityContextHolder;

public class AbstractEstablishSessionFilterTest {

    /**
     * A VPN user wrapped in a FenridexAuthenticationToken; buildSession is expected to receive
     * this very instance.
     */
    private final FenridexAuthenticationToken user =
            new FenridexAuthenticationToken(new VPNUserPrincipal("vuser", "B77"));
    private int sessionsBuilt;
    private FenridexUser builtFor;
    /**
     * What buildSession returns; it starts as true, and only the refusal test sets it to false.
     */
    private boolean answer = true;

    private final AbstractEstablishSessionFilter filter = new AbstractEstablishSessionFilter() {
        @Override
        protected boolean buildSession(final HttpServletRequest request, final HttpServletResponse response,
                                       final FenridexUser aUser) {
            sessionsBuilt++;
            builtFor = aUser;
            return answer;
        }
    };

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Runs one request bound to the given session and returns the mock chain, whose getRequest is
     * non-null only if the filter passed the request on.
     */
    private MockFilterChain request(final MockHttpSession session) throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        final MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        return chain;
    }

    @Test
    public void sessionIsBuiltOncePerHttpSession() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(user);
        final MockHttpSession session = new MockHttpSession();
        assertNotNull(request(session).getRequest());
        // A second request on the same HttpSession must not build again, so the count stays 1; a
        // new HttpSession then raises it to 2.
        request(session);
        assertEquals(1, sessionsBuilt);
        assertSame(user, builtFor);

        request(new MockHttpSession());
        assertEquals(2, sessionsBuilt);
    }

    @Test
    public void refusalDeniesAccessAndClearsTheContext() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(user);
        answer = false;
        // A false answer must end in AccessDeniedException, and by then the authentication must
        // already be gone from the context.
        try {
            request(new MockHttpSession());
            fail("access should be denied");
        } catch (AccessDeniedException expected) {
            assertNull(SecurityContextHolder.getContext().getAuthentication());
        }
    }

    @Test
    public void nobodyLoggedInGoesOnWithoutSession() throws Exception {
        // With no authentication set, the filter still passes the request on and never calls
        // buildSession.
        assertNotNull(request(new MockHttpSession()).getRequest());
        assertEquals(0, sessionsBuilt);
    }

}
