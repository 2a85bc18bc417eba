package be.fenridex.security.authentication.log4j;

import be.fenridex.security.FenridexUser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.Authentication;
import org.springframework.security.event.authentication.AuthenticationSuccessEvent;
import org.springframework.security.ui.session.HttpSessionCreatedEvent;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

public class Log4jMDCFilter extends OncePerRequestFilter implements ApplicationListener {

    private static final Logger LOG = Logger.getLogger(Log4jMDCFilter.class);

    /**
     * Session attribute holding the MDC parameters:
     * <ul> <li>When invoking {@link #registerMDCParameter} from within a web-request that has a session, the parameter
     * is also stored in this session attribute. The filter logic re-uses that session attribute to define the MDC
     * parameters on each request.</li> <li>When a request without a session ends up creating one, the MDC parameters
     * are copied into this session attribute.</li> <li>The MDC is cleared when the webrequest has finished so that
     * server threads do not keep stale values.</li> </ul>
     */
    private static final String MDC_MAP_KEY = Log4jMDCFilter.class.getName() + "_MDC_MAP_KEY";
    public static final String MDC_HOST_NAME_KEY = "Host";
    public static final String MDC_SESSION_ID_KEY = "Session";
    public static final String MDC_USER_ID_KEY = "User";
    private static final String UNKNOWN_USER = "UNKNOWN";
    private static String HOST_NAME;

    static {
        try {
            HOST_NAME = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.warn("Failed to retrieve hostname from local machine.");
            HOST_NAME = UNKNOWN_USER;
        }
    }

    @Override
    protected final void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                          final FilterChain chain) throws IOException, ServletException {
        Map<String, String> mdcMap = getMDCMap();
        if (mdcMap != null) {
            for (Map.Entry<String, String> mdcEntry : mdcMap.entrySet()) {
                MDC.put(mdcEntry.getKey(), mdcEntry.getValue());
            }
        }
        // Always put our hostname in the MDC map if not already defined.
        if (MDC.get(MDC_HOST_NAME_KEY) == null) {
            MDC.put(MDC_HOST_NAME_KEY, HOST_NAME);
        }

        final boolean sessionPresent = (request.getSession(false) != null);
        try {
            doFilterInternal2(request, response, chain);
        } finally {
            if (!sessionPresent) {
                mdcMap = getMDCMap();
                final Map<String, String> log4jMdcMap = MDC.getContext();
                if (mdcMap != null && log4jMdcMap != null) {
                    for (Map.Entry<String, String> mdcEntry : log4jMdcMap.entrySet()) {
                        mdcMap.put(mdcEntry.getKey(), mdcEntry.getValue());
                    }
                }
            }
            MDC.clear();
        }
    }

    /**
     * Override this method to add request handling that runs while the MDC is populated.
     *
     * @param request  Servlet request.
     * @param response Servlet response.
     * @param chain    FilterChain.
     * @throws IOException      Standard Exception class.
     * @throws ServletException Standard Exception class.
     */
    protected void doFilterInternal2(final HttpServletRequest request, final HttpServletResponse response,
                                     final FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    public final void onApplicationEvent(final ApplicationEvent event) {
        if (event instanceof HttpSessionCreatedEvent) {
            final HttpSessionCreatedEvent sessionCreatedEvent = (HttpSessionCreatedEvent) event;
            // Add Session-ID to your MDC if available. This event can occur before
            // the login process so you can use the MDC attributes in your login process as well!
            final String sessionId = sessionCreatedEvent.getSession().getId();
            registerMDCParameter(MDC_SESSION_ID_KEY, sessionId);
        } else if (event instanceof AuthenticationSuccessEvent) {
            final AuthenticationSuccessEvent authSuccessEvent = (AuthenticationSuccessEvent) event;
            final Authentication auth = authSuccessEvent.getAuthentication();
            String name = UNKNOWN_USER;
            if (auth != null && FenridexUser.class.isAssignableFrom(auth.getClass())) {
                name = ((FenridexUser) auth).getUserPrincipal().getBackofficeIdentification();
            }
            registerMDCParameter(MDC_USER_ID_KEY, name);
        } else {
            onApplicationEventInternal(event);
        }
    }

    /**
     * In case you want to handle other application events.
     *
     * @param event ApplicationEvent.
     */
    protected void onApplicationEventInternal(final ApplicationEvent event) {

    }

    /**
     * Will register a MDC parameter for later usage when running within webrequest or otherwise.
     *
     * @param aMDCKey   Key of MDC.
     * @param aMDCValue Value of MDC.
     */
    public static void registerMDCParameter(final String aMDCKey, final String aMDCValue) {
        MDC.put(aMDCKey, aMDCValue);
        final Map<String, String> mdcMap = getMDCMap();
        if (mdcMap != null) {
            // Stored in the session so that later requests put it back into the MDC.
            mdcMap.put(aMDCKey, aMDCValue);
        }
    }

    private static Map<String, String> getMDCMap() {
        final RequestAttributes requestAttrs = RequestContextHolder.getRequestAttributes();
        // When we do not have a webrequest attribute (means that we are in offline-processing)
        // then we cannot store the MDC-attribute.
        if (requestAttrs == null) {
            return null;
        }
        if (requestAttrs instanceof ServletRequestAttributes) {
            final ServletRequestAttributes srAttrs = (ServletRequestAttributes) requestAttrs;
            if (srAttrs.getRequest().getSession(false) == null) {
                return null;
            }
        }
        //noinspection unchecked
        Map<String, String> mdcMap = (Map<String, String>)
                requestAttrs.getAttribute(MDC_MAP_KEY, RequestAttributes.SCOPE_SESSION);
        if (mdcMap == null) {
            mdcMap = new HashMap<String, String>();
            requestAttrs.setAttribute(MDC_MAP_KEY, mdcMap, RequestAttributes.SCOPE_SESSION);
        }
        return mdcMap;
    }

}
