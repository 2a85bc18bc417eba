package be.fenridex.security.authentication;

import be.fenridex.security.FenridexSecurityContext;
import be.fenridex.security.FenridexUser;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.SpringSecurityException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.SpringSecurityFilter;

/**
 * This filter will try to establish a session by calling the <code>buildSession</code> method.
 * <p/>
 * This only happens once per HTTP session, on the first request after login. A session attribute marks that the
 * session has been established; removing that attribute causes the session to be built again.
 */
public abstract class AbstractEstablishSessionFilter extends SpringSecurityFilter {
    private static final Logger LOGGER = Logger.getLogger(AbstractEstablishSessionFilter.class);
    private static final String ESTABLISH_SESSION_FILTER_MARKER =
            AbstractEstablishSessionFilter.class.getName() + "_MARKER";

    /**
     * This method should check if we can create a session for the given request or user of the request.
     * <p/>
     * It can also do additional checks like IP-filtering.
     *
     * @return true when a session has been created, false otherwise.
     */
    protected abstract boolean buildSession(HttpServletRequest request, HttpServletResponse response, FenridexUser user);

    /**
     * This method will check if the user is logged in and if the session has not been established yet.
     * <p/>
     * If so, <code>buildSession()</code> is called. On failure the security context is cleared and the error is
     * rethrown.
     */
    protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final FenridexUser user = FenridexSecurityContext.getUser();
        final HttpSession session = request.getSession();
        if (user != null && session != null && session.getAttribute(ESTABLISH_SESSION_FILTER_MARKER) == null) {
            LOGGER.info("User is logging in with user agent: " + request.getHeader("User-Agent"));
            try {
                final boolean sessionSuccesfullyEstablished = buildSession(request, response, user);
                if (!sessionSuccesfullyEstablished) {
                    throw new AccessDeniedException("Failed to establish session. Check logs.");
                } else {
                    session.setAttribute(ESTABLISH_SESSION_FILTER_MARKER, "");
                }
            } catch (Exception e) {
                SecurityContextHolder.clearContext();
                if (e instanceof SpringSecurityException) {
                    throw (SpringSecurityException) e;
                } else {
                    throw new ServletException(e);
                }
            }
        }
        chain.doFilter(request, response);
    }

    public final int getOrder() {
        return 0;
    }
}
