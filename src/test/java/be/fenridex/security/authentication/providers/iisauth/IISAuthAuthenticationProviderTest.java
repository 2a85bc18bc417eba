/*
 * Tests IISAuthAuthenticationProvider used as a servlet filter that logs Internet Explorer users
 * in through an IIS authentication server. setUp gives it the manager from PreAuthenticationChain
 * and initializes it as bean iisFilter in a Spring context whose only listener records every
 * published event. An IE request without a login is redirected to IIS_URL with its own URL as
 * fromurl. IIS then posts back the logon_* parameters and a marker parameter, and the filter must
 * log the user in only when the Referer points at the IIS server.
 */
package be.fenridex.security.authentication.providers.iisauth;

import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.PreAuthenticationChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.event.authentication.InteractiveAuthenticationSuccessEvent;

public class IISAuthAuthenticationProviderTest {

    private static final String IIS_URL = "https://iis.example/iisauth/logon.asp";
    private static final String IE = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";
    /**
     * The marker parameter that the redirect adds to the return URL and that the post-back
     * carries; its name is built from the provider's class name.
     */
    private static final String CALLED_PARAM = IISAuthAuthenticationProvider.class.getName() + "_param";

    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh filter,
     * response, chain and event list.
     */
    private final IISAuthAuthenticationProvider filter = new IISAuthAuthenticationProvider(IIS_URL);
    private final List<ApplicationEvent> events = new ArrayList<ApplicationEvent>();
    private final MockHttpServletResponse response = new MockHttpServletResponse();
    private final MockFilterChain chain = new MockFilterChain();

    @Before
    public void setUp() throws Exception {
        filter.setAuthenticationManager(PreAuthenticationChain.authenticationManager());
        final GenericApplicationContext context = new GenericApplicationContext();
        context.addApplicationListener(new ApplicationListener() {
            public void onApplicationEvent(final ApplicationEvent event) {
                events.add(event);
            }
        });
        context.refresh();
        // initializeBean runs Spring's aware callbacks on the filter, which gives it this context
        // to publish events to; without it the events list would stay empty.
        context.getAutowireCapableBeanFactory().initializeBean(filter, "iisFilter");
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds what IIS posts back: an IE user agent, the given Referer, the marker set to true, and
     * the logon user, domain, full name and two groups.
     */
    private MockHttpServletRequest postBack(final String referer) {
        final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/page");
        request.addHeader("User-Agent", IE);
        request.addHeader("REFERER", referer);
        request.addParameter(CALLED_PARAM, "true");
        request.addParameter("logon_user", "jdoe");
        request.addParameter("logon_domain", "EXAMPLE");
        request.addParameter("logon_fullname", "John Doe");
        request.addParameter("logon_groups", new String[]{"Developers", "Readers"});
        return request;
    }

    @Test
    public void internetExplorerIsSentToTheIisServer() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        request.addHeader("User-Agent", IE);
        request.addParameter("case", "42");
        filter.doFilter(request, response, chain);

        // The return URL carries the marker and then the original query, with & and = escaped as
        // %26 and %3D, so case=42 stays inside fromurl instead of becoming a parameter of the IIS
        // URL. The mock request reports localhost:80.
        assertEquals(IIS_URL + "?fromurl=http://localhost:80/app/page?" + CALLED_PARAM + "=true%26case%3D42",
                response.getRedirectedUrl());
        // A redirected request must not continue down the chain.
        assertNull(chain.getRequest());
    }

    @Test
    public void postBackOfTheIisServerLogsTheUserInWithItsGroups() throws Exception {
        filter.doFilter(postBack(IIS_URL + "?fromurl=x"), response, chain);

        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        assertTrue(authentication instanceof FenridexAuthenticationToken);
        // The groups keep the order of logon_groups, and iisAuthenticated is true on this path.
        assertEquals("IntranetUserPrincipal: userId=jdoe;domain=EXAMPLE;groups=[Developers, Readers];"
                + "iisAuthenticated=true", authentication.getPrincipal().toString());
        // The last recorded event must be the interactive success event.
        assertTrue(events.get(events.size() - 1) instanceof InteractiveAuthenticationSuccessEvent);
    }

    @Test
    public void postBackFromElsewhereGivesNoLogin() throws Exception {
        // The same post-back with a foreign Referer must leave the context without an
        // authentication.
        filter.doFilter(postBack("https://elsewhere.example/"), response, chain);

        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    public void refusalIsKeptInTheSession() throws Exception {
        final BadCredentialsException refusal = new BadCredentialsException("refused");
        // A manager that always throws lets the test reach the failure path without a real
        // provider.
        filter.setAuthenticationManager(new AuthenticationManager() {
            public Authentication authenticate(final Authentication authentication) {
                throw refusal;
            }
        });
        final MockHttpServletRequest request = postBack(IIS_URL);
        filter.doFilter(request, response, chain);

        assertNull(SecurityContextHolder.getContext().getAuthentication());
        // The same exception instance must be kept under Spring Security's last-exception session
        // key.
        assertSame(refusal, request.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION"));
    }

    @Test
    public void otherBrowsersPassThrough() throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        // This agent contains neither MSIE nor Trident/, so there is no redirect and the same
        // request goes down the chain.
        request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
        filter.doFilter(request, response, chain);

        assertSame(request, chain.getRequest());
        assertNull(response.getRedirectedUrl());
    }

}
