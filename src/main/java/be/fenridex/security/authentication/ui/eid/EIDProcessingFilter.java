/*
 * Pre-authentication filter that turns the "eid-user" request header into an EIDUserPrincipal. The
 * application is chosen from the context path, then the user and its roles are looked up through
 * IUATService. One active role for that application is picked, and the principal is built from
 * that role's actor. Missing users, missing roles, unknown applications and refused simulations
 * all end in AccessDeniedException, after an audit log entry.
 */
package be.fenridex.security.authentication.ui.eid;

import be.raltaren.security.Actor;
import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserRole;
import be.briritix.asqs.uat.service.Application;
import be.briritix.asqs.uat.service.IUATService;
import be.fenridex.security.authentication.ui.login.SimulateLoginEidFilter;
import be.fenridex.security.authorization.principal.EIDUserPrincipal;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

public class EIDProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	/**
	 * Places this filter at the pre-authentication slot of the Spring Security filter chain.
	 */
	public int getOrder() { return FilterChainOrder.PRE_AUTH_FILTER; }	
	
    public static final String EID_USER_ID_HEADER_PARAM = "eid-user";
    private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + EIDProcessingFilter.class);
    /**
     * The request parameter name is built from SimulateLoginEidFilter's class name plus a fixed
     * suffix.
     */
    private static final String SIMULATE_LOGIN_EID_PARAMETER = SimulateLoginEidFilter.class.getName() + ".simulateLoginEidParameter"; 
    private IUATService uATService;
    
    /**
     * The container fails at startup if this service is not injected, so later calls can rely on
     * it being set.
     */
    @Required
    public void setuATService(IUATService uATService) {
        this.uATService = uATService;
    }
    
    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest req) {
        // A fixed placeholder; the header alone establishes identity.
        return "N/A";
    }

    protected Object getPreAuthenticatedPrincipal(HttpServletRequest req) {
        String eidUser = req.getHeader(EID_USER_ID_HEADER_PARAM);
        
        // A missing or empty header falls through to return null, which the superclass treats as
        // no pre-authenticated user and leaves the request unauthenticated.
        if (!(eidUser == null || eidUser.length() == 0)) {
            //initialise relation
            String secid_nb = " ";
            String issuers_nb= " ";      
            UserRole userRole_active = null;
            String isSuperuser=" ";
            Application app=null;
            
            //CHECK WELKE DE APPLICATIE IS WAARVOOR DE USER WIL INLOGGEN EN EEN FOUTBOODSCHAP AFTOETSEN
            String appl=req.getContextPath();
            
            // A substring test, so any context path containing "/obvia", such as "/obvia-test",
            // selects code "V". It is checked before "/bingo".
            if (appl.contains("/obvia"))
            {
                app=Application.forCode("V");
            }
            else if (appl.contains("/bingo"))
            {
                app=Application.forCode("E");  
            }
            else
            {
                AUDIT_LOG.info("eIDuser logon only for obvia or bingo : " + eidUser);
                throw new AccessDeniedException("Logon eID only possible for VConnect or EBConnect.");
            }
            
            //ophalen userrole(s)
            OpenLdapUser openldapuser=uATService.getOpenLdapUser(eidUser);
            
            if (openldapuser!=null) {

                //rollen van de gebruiker ophalen
                List<UserRole> userRoles = openldapuser.getUserRoles();

                //enkel actieve rollen van applicatie waarvoor men wil inloggen,
                //rollen waarvan de actor een secid heeft krijgen voorrang.
                for (UserRole userRole_det:userRoles) {
                    // Only roles that the service reports as active and that belong to the chosen
                    // application are considered.
                    if (uATService.isActive(userRole_det) && userRole_det.getApplication().equals(app.getCode())) {
                        // With no superuser role the flag stays " ". The first superuser role sets
                        // it to the role's application code, and a second or later one sets it to
                        // "B".
                        if (userRole_det.isSuperuser()) {
                            if (isSuperuser.equals(" ")) 
                            {
                                isSuperuser=userRole_det.getApplication();
                            }
                            else 
                            {
                                isSuperuser="B";
                            }
                        }
                        // The first qualifying role is always taken. Later ones replace it only if
                        // their actor has a secid. For roles A (no secid), B (secid) and C (no
                        // secid) the result is B; with no secid at all, the first role is kept.
                        if (uATService.getActor(userRole_det.getActorIssuerId()).getSecid()!=null || userRole_active==null)
                        {
                            userRole_active = userRole_det;
                        }
                    }
                }

                //gegevens van de actor ophalen
                if (userRole_active!=null) {
                    Actor actor = uATService.getActor(userRole_active.getActorIssuerId());
                    issuers_nb = actor.getIssuerId();
                    secid_nb = actor.getSecid();
                    // A missing secid is stored as " " so the log line and the principal never get
                    // null.
                    if (secid_nb==null) {
                        secid_nb=" ";
                    }
                    // An actor of type 4 is refused when the simulate-login parameter is present
                    // at all, whatever its value.
                    if (actor.getType()==4 && req.getParameter(SIMULATE_LOGIN_EID_PARAMETER) != null) {
                        AUDIT_LOG.info("eIDuser tries to simulate internal relations : " + eidUser);
                        throw new AccessDeniedException("No access to internal relations.");
                    }
                }          
                else {
                    AUDIT_LOG.info("eIDuser tries to log on but no role : " + eidUser);
                    throw new AccessDeniedException("User registered, but no authorizations (no role).");
                }
            }
            else {
                AUDIT_LOG.info("eIDuser tries to log on but no user found : " + eidUser);
                throw new AccessDeniedException("User registered, but no authorizations (user not found).");    
            }

            AUDIT_LOG.info("eIDuser logs on : " + eidUser + " issuserid : " + issuers_nb + " secid : " + secid_nb);
            // userRole_active is non-null here, since every path that leaves it null has already
            // thrown.
            return new EIDUserPrincipal(issuers_nb,secid_nb,eidUser,isSuperuser,userRole_active.isFinInfo());            
        }
        return null;
    }
}
