/*
 * Tests EIDProcessingFilter against an InMemoryUATService that holds four actors and three users
 * with their roles. A request carries the eID user in the eid-user header, the application as the
 * context path and, optionally, the simulated-login parameter. After the filter runs, the test
 * reads the outcome from SecurityContextHolder, and the refusals test lists the cases that must
 * end in AccessDeniedException.
 */
package be.fenridex.security.authentication.ui.eid;

import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserRole;
import be.briritix.asqs.uat.service.InMemoryUATService;
import be.fenridex.security.authentication.FenridexAuthenticationToken;
import be.fenridex.security.authentication.PreAuthenticationChain;
import be.fenridex.security.authentication.ui.login.SimulateLoginEidFilter;
import be.raltaren.security.Actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class EIDProcessingFilterTest {

    /**
     * One day (86400000 ms) before the test runs, so a role with this end date has already ended.
     */
    private static final Date ENDED = new Date(System.currentTimeMillis() - 86400000L);

    private final EIDProcessingFilter filter = new EIDProcessingFilter();
    private final InMemoryUATService uatService = new InMemoryUATService();

    @Before
    public void setUp() throws Exception {
        uatService.addActor(new Actor("ISS-NOSECID", null, 1));
        uatService.addActor(new Actor("ISS-SECID", "SEC-2", 1));
        uatService.addActor(new Actor("ISS-ENDED", "SEC-3", 1));
        uatService.addActor(new Actor("ISS-INTERNAL", "SEC-4", 4));
        // broker has four roles, and the login test expects the one for ISS-SECID to be chosen
        // over the actor without a secId, the ended role and the E role.
        addUser("broker", new UserRole("V", "ISS-SECID", true, true, null),
                new UserRole("V", "ISS-NOSECID", false, false, null),
                new UserRole("V", "ISS-ENDED", false, false, ENDED),
                new UserRole("E", "ISS-NOSECID", false, false, null));
        addUser("ended", new UserRole("V", "ISS-ENDED", false, false, ENDED));
        addUser("internal", new UserRole("V", "ISS-INTERNAL", false, false, null));
        filter.setuATService(uatService);
        filter.setAuthenticationManager(PreAuthenticationChain.authenticationManager());
        // afterPropertiesSet runs after both setters, so the filter's checks see the service and
        // the manager.
        filter.afterPropertiesSet();
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
    }

    private void addUser(final String userId, final UserRole... roles) {
        final OpenLdapUser user = new OpenLdapUser();
        for (final UserRole role : roles) {
            user.getUserRoles().add(role);
        }
        uatService.addUser(userId, user);
    }

    private Authentication login(final String contextPath, final String eidUser, final boolean simulate)
            throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContextPath(contextPath);
        request.addHeader("eid-user", eidUser);
        if (simulate) {
            // The parameter name is the SimulateLoginEidFilter class name followed by
            // .simulateLoginEidParameter.
            request.addParameter(SimulateLoginEidFilter.class.getName() + ".simulateLoginEidParameter", "true");
        }
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        // The filter leaves its result in the thread's security context, which tearDown clears.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Test
    public void activeRoleOfTheApplicationWithASecidLogsTheUserIn() throws Exception {
        final Authentication authentication = login("/obvia", "broker", false);

        assertTrue(authentication instanceof FenridexAuthenticationToken);
        // issuerId and secId come from the ISS-SECID actor, whose secId SEC-2 also becomes the
        // back-office identification.
        assertEquals("EIDUserPrincipal: eidUser=broker;issuerId=ISS-SECID;secId=SEC-2;superuser=V;finInfo=true",
                authentication.getPrincipal().toString());
    }

    @Test
    public void refusals() throws Exception {
        // Must be refused: broker under another application, an unknown user, a user whose only
        // role has ended, and internal both under /bingo and under /obvia with the simulation
        // parameter.
        assertRefused("/other", "broker", false);
        assertRefused("/obvia", "unknown", false);
        assertRefused("/obvia", "ended", false);
        assertRefused("/bingo", "internal", false);
        assertRefused("/obvia", "internal", true);
    }

    private void assertRefused(final String contextPath, final String eidUser, final boolean simulate)
            throws Exception {
        try {
            login(contextPath, eidUser, simulate);
            // fail throws an AssertionError, which the AccessDeniedException catch does not take,
            // so a login that succeeds fails the test.
            fail(eidUser + " under " + contextPath + " should be refused");
        } catch (AccessDeniedException expected) {
            // refused
        }
    }

}
