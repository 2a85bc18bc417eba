/*
 * Pre-authenticates requests carrying vpn-user and boIdent headers, but only when the remote
 * address is in an allow list chosen by the environment system property. An accepted request
 * yields a VPNUserPrincipal. Otherwise the method returns null, so the parent filter does not
 * pre-authenticate the request.
 */
package be.fenridex.security.authentication.ui.vpn;

import be.fenridex.security.authorization.principal.VPNUserPrincipal;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

public class VPNProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	public static final String VPN_USER_ID_HEADER_PARAM = "vpn-user";
	public static final String VPN_SECURITY_ID_HEADER_PARAM = "boIdent";

	private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + VPNProcessingFilter.class);
	private static List<String> IP_PRD = Arrays.asList("10.244.100.100", "10.244.100.101", "10.244.100.102", "10.244.100.103", "10.244.100.104");
	private static List<String> IP_ACC = Arrays.asList("10.244.100.100", "10.244.100.101", "10.244.100.102", "10.244.100.103","10.244.100.104","172.20.111.47","10.244.64.223");
	private static List<String> IP_LOCAL = Arrays.asList("10.244.101.27");
	private static List<String> IP_TEST = Arrays.asList("172.20.118.79", "172.20.111.47");

	private static final String ENVIRONMENT_SYSTEM_PROPERTY_NAME = "environment";

	public int getOrder() {
		return FilterChainOrder.PRE_AUTH_FILTER;
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		return "N/A";
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest req) {
		AUDIT_LOG.debug("Try to login:" + req.getHeaderNames());
		AUDIT_LOG.debug("Try to login:" + req.getRequestURI());
		String ivUser = req.getHeader(VPN_USER_ID_HEADER_PARAM);
		String boIdent = req.getHeader(VPN_SECURITY_ID_HEADER_PARAM);

		List<String> ipList;
		// The property is read on each call. The values production, acceptance and test select
		// their own lists, and any other or missing value falls back to IP_LOCAL.
		String envName = System.getProperty(ENVIRONMENT_SYSTEM_PROPERTY_NAME);
		if ("production".equals(envName)) {
			ipList = IP_PRD;
		} else if ("acceptance".equals(envName)) {
			ipList = IP_ACC;
		} else if ("test".equals(envName)) {
			ipList = IP_TEST;
		} else {
			ipList = IP_LOCAL;
		}

		// Both headers must be present, but empty values pass. The remote address must match a
		// list entry exactly as text.
		if (ipList.contains(req.getRemoteAddr()) && ivUser != null && boIdent != null) {
			AUDIT_LOG.info("User tries to log on Tam: " + ivUser + " boIdent: " + boIdent + " IP: " + req.getRemoteAddr());
		} else {
			AUDIT_LOG.debug("User may not logon. VPN_User: " + ivUser + " boIdent: " + boIdent + " IP: " + req.getRemoteAddr());
			return null;
		}

		return new VPNUserPrincipal(ivUser, boIdent);
	}
}
