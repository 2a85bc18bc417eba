/*
 * Pre-authenticates requests carrying an iv-user header and builds a TAMUserPrincipal from it and
 * from the security-id, iv-groups, cds_uid, cds_employeenumber and via headers. It returns null
 * when iv-user is absent or empty, or when security-id is missing or starts with 5, 6, 7 or 8,
 * which are the values PortimaProcessingFilter takes as office ids.
 */
package be.fenridex.security.authentication.ui.tam;

import be.fenridex.security.authorization.principal.TAMUserPrincipal;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

public class TAMProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	public static final String TAM_USER_ID_HEADER_PARAM = "iv-user";
	public static final String TAM_SECURITY_ID_HEADER_PARAM = "security-id";

	private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + TAMProcessingFilter.class);

	@Override
	public int getOrder() {
		return FilterChainOrder.PRE_AUTH_FILTER;
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest req) {
		return "N/A";
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest req) {
		String ivuser = req.getHeader(TAM_USER_ID_HEADER_PARAM);
		if (ivuser == null || ivuser.length() == 0)
			return null;

		String secId = req.getHeader(TAM_SECURITY_ID_HEADER_PARAM);
		if (secId == null || secId.startsWith("5") || secId.startsWith("6") || (secId.startsWith("7")) || secId.startsWith("8"))
			return null;
		
		String ivGroupsStr = req.getHeader("iv-groups");
		String cdsUid = req.getHeader("cds_uid");
		String cdsEmployeeNumber = req.getHeader("cds_employeenumber");
		String webSealServer = req.getHeader("via");
		String[] ivGroups = null;
		int swebsealport;

		if (cdsUid == null || cdsUid.length() == 0)
			cdsUid = "?";

		if (cdsEmployeeNumber == null || cdsEmployeeNumber.length() == 0)
			cdsEmployeeNumber = "?";

		// Host and port come from the via header after its first space, e.g. "HTTP/1.1 host:443
		// (x)" gives host "host" and port 443. With no port the port is 80; with no space or no
		// header the host is "?" and the port -1.
		if (webSealServer != null && webSealServer.length() != 0) {
			int blank = webSealServer.indexOf(" ");
			if (blank > 0) {
				webSealServer = webSealServer.substring(blank + 1);
				int port = webSealServer.indexOf(":");
				if (port > 0) {
					swebsealport = Integer.parseInt(webSealServer.substring(port + 1).split("[^0-9]")[0]);
					webSealServer = webSealServer.substring(0, port);
				} else
					swebsealport = 80;
			} else {
				webSealServer = "?";
				swebsealport = -1;
			}
		} else {
			webSealServer = "?";
			swebsealport = -1;
		}

		if (ivGroupsStr != null && ivGroupsStr.length() > 0) {
			ivGroups = ivGroupsStr.split(",");
			for (int i = 0; i < ivGroups.length; i++) {
				// Each group loses its first and last character, e.g. "[admins]" becomes "admins".
				// Entries shorter than two characters are kept as they are.
				if (ivGroups[i].length() >= 2)
					ivGroups[i] = ivGroups[i].substring(1, ivGroups[i].length() - 1);
			}
		}

		AUDIT_LOG.info("User tries to log on Tam: " + ivuser + " secId: " + secId);

		return new TAMUserPrincipal(ivuser, secId, ivGroups, cdsUid, cdsEmployeeNumber, webSealServer, swebsealport);
	}

}
