/*
 * Servlet filter that authenticates Internet Explorer users through an external IIS login page. An
 * unauthenticated IE request without the marker parameter is redirected to that page by
 * beforeLogon, and the chain stops there. The IIS server posts logon fields back to the original
 * URL with the marker added; doFilterHttp then checks the referer, builds an intranet principal
 * with its NT groups and passes it to the AuthenticationManager. Success stores the result in the
 * security context and publishes an event; failure clears the context and records the exception in
 * the session.
 */
package be.fenridex.security.authentication.providers.iisauth;

import be.fenridex.security.authentication.util.BrowserUtil;
import be.fenridex.security.authorization.principal.IntranetUserPrincipal;
import be.fenridex.security.authorization.principal.NTGroupPrincipal;
import be.fenridex.security.authorization.principal.UserPrincipal;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.event.authentication.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.providers.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.ui.AuthenticationDetailsSource;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.SpringSecurityFilter;
import org.springframework.security.ui.WebAuthenticationDetailsSource;
import org.springframework.util.Assert;

/**
 * Filter that authenticates users through an external IIS authentication server, placed at the NTLM filter position.
 * Unauthenticated users are redirected to the IIS server, which posts the logon data back to the original URL.
 * <p/>
 * <strong>Only compatible with Internet Explorer!!!</strong>
 * <p/>
 * The posted logon data is only accepted when the REFERER starts with the configured IIS authentication URL.
 */
public class IISAuthAuthenticationProvider extends SpringSecurityFilter implements ApplicationEventPublisherAware {
    /**
     * Only the presence of this parameter is tested, not its value; it tells a first visit apart
     * from the post-back from IIS.
     */
    private static final String IISAUTH_SERVER_CALLED_PARAM =
            IISAuthAuthenticationProvider.class.getName() + "_param";
    private static final String FROM_URL_PARAM = "fromurl";
    private static final String LOGON_USER = "logon_user";
    private static final String LOGON_DOMAIN = "logon_domain";
    private static final String LOGON_FULLNAME = "logon_fullname";
    private static final String LOGON_GROUPS = "logon_groups";
    private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + IISAuthAuthenticationProvider.class);

    /**
     * Optional; when unset, successful logons publish no event.
     */
    private ApplicationEventPublisher eventPublisher = null;
    private AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();
    /**
     * No default; it must be injected before any post-back is handled.
     */
    private AuthenticationManager authenticationManager;
    /**
     * Prefix that the REFERER of a post-back must start with, and base of the redirect URL.
     */
    private final String iisAuthURL;

    public IISAuthAuthenticationProvider(final String aURL) {
        iisAuthURL = aURL;
    }

    @Override
    protected void doFilterHttp(final HttpServletRequest request, final HttpServletResponse response,
                                final FilterChain chain) throws IOException, ServletException {
        final String userAgentHeader = request.getHeader("User-Agent");

        // Requests that are already authenticated or come from another browser skip all IIS
        // handling and just continue down the chain.
        if (SecurityContextHolder.getContext().getAuthentication() == null &&
                BrowserUtil.isBrowserIE(userAgentHeader)) {
            if (!request.getParameterMap().containsKey(IISAUTH_SERVER_CALLED_PARAM)) {
                beforeLogon(request, response);
                return; //!! nothing more to do after redirection to IIS
            } else {
                // A GET that carries the marker, or a POST whose referer or full name fails the
                // checks, falls through and continues unauthenticated.
                if (request.getMethod().equals("POST")) {
                    //We are back from the IIS authentication server
                    final String httpReferer = request.getHeader("REFERER");
                    final boolean refererOK = (httpReferer != null &&
                            httpReferer.startsWith(iisAuthURL));
                    if (refererOK) {
                        //ok, so lets handle the data coming from the iisauth server
                        final String logonFullName = request.getParameter(LOGON_FULLNAME);
                        // A missing or empty full name means no logon is attempted, even when
                        // logon_user is present.
                        if (logonFullName != null && !"".equals(logonFullName)) {
                            final String logonUser = request.getParameter(LOGON_USER);
                            AUDIT_LOG.info("User tries to log on IIS: " + logonUser);
                            final String logonDomain = request.getParameter(LOGON_DOMAIN);
                            // All values are read because several groups can be posted under the
                            // same name; with none, the principal gets an empty group set.
                            final String[] logonGroups = request.getParameterValues(LOGON_GROUPS);
                            final Set<NTGroupPrincipal> ntGroups = new HashSet<NTGroupPrincipal>();
                            if (logonGroups != null) {
                                for (final String groupName : logonGroups) {
                                    ntGroups.add(new NTGroupPrincipal(groupName));
                                }
                            }
                            try {
                                final UserPrincipal principal =
                                        new IntranetUserPrincipal(logonUser, logonDomain, ntGroups, true);
                                final PreAuthenticatedAuthenticationToken authRequest =
                                        new PreAuthenticatedAuthenticationToken(principal, "dummy");
                                authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
                                // An AuthenticationException from the manager is handled below;
                                // any other runtime exception propagates out of the filter.
                                final Authentication authResult = authenticationManager.authenticate(authRequest);
                                successfulAuthentication(request, response, authResult);
                            } catch (AuthenticationException failed) {
                                unsuccessfulAuthentication(request, response, failed);
                            }
                        }
                    }
                }
            }
        }

        // Reached after both successful and failed authentication, so the original request is
        // always served.
        chain.doFilter(request, response);
    }

    protected void successfulAuthentication(final HttpServletRequest request, final HttpServletResponse response,
                                            final Authentication authResult) {
        if (logger.isDebugEnabled()) {
            logger.info("Authentication success: " + authResult);
        }
        // Storing the result here makes later filters and the check at the top of doFilterHttp see
        // an authenticated user.
        SecurityContextHolder.getContext().setAuthentication(authResult);

        if (eventPublisher != null) {
            eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, getClass()));
        }
    }

    protected void unsuccessfulAuthentication(final HttpServletRequest request, final HttpServletResponse response,
                                              final AuthenticationException failed) {
        // Clearing removes any partial authentication so that the request continues as anonymous.
        SecurityContextHolder.clearContext();

        if (logger.isDebugEnabled()) {
            logger.info("Cleared security context due to exception", failed);
        }
        // getSession() creates a session if none exists, so the exception is always available to a
        // later login page.
        request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", failed);
    }

    public int getOrder() {
        // Places this filter at the chain position reserved for NTLM.
        return FilterChainOrder.NTLM_FILTER;
    }

    public void beforeLogon(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final URL originalURL = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request
                .getRequestURI());
        // Only the scheme, host, port and path are kept; the original query string is rebuilt
        // below from the parameter map.
        String sFromUrl = originalURL.toExternalForm() + "?" + IISAUTH_SERVER_CALLED_PARAM + "=true";
        final Enumeration params = request.getParameterNames();
        while (params.hasMoreElements()) {
            final String param = params.nextElement().toString();
            // Each pair is URL-encoded together with its separator, using only the first value of
            // each parameter; for example a=1 becomes %26a%3D1, which keeps it inside the fromurl
            // value.
            sFromUrl += URLEncoder.encode("&" + param + "=" + request.getParameter(param), "UTF-8");
        }
        // The marker part of sFromUrl is not encoded, so its first ?...=true appears literally
        // inside the fromurl value.
        final String sRedirectUrl = iisAuthURL + "?" + FROM_URL_PARAM + "=" + sFromUrl;
        // now we can redirect to the redirection URL
        response.sendRedirect(sRedirectUrl);
    }

    public void setApplicationEventPublisher(final ApplicationEventPublisher anApplicationEventPublisher) {
        this.eventPublisher = anApplicationEventPublisher;
    }

    public void setAuthenticationDetailsSource(final AuthenticationDetailsSource authenticationDetailsSource) {
        Assert.notNull(authenticationDetailsSource, "AuthenticationDetailsSource required");
        // Null is rejected because buildDetails is called on every post-back.
        this.authenticationDetailsSource = authenticationDetailsSource;
    }


    public void setAuthenticationManager(final AuthenticationManager anAuthenticationManager) {
        this.authenticationManager = anAuthenticationManager;
    }
}
