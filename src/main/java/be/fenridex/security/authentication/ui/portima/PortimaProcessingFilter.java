/*
 * Pre-authenticates a request by taking an office id from the security-id header, or else from the
 * strOfficeId parameter, and builds a PortimaUserPrincipal from the other request parameters. The
 * parent filter calls getPreAuthenticatedPrincipal and getPreAuthenticatedCredentials. A null
 * principal means this filter does not authenticate the request. A missing office id on a URL
 * containing "portima" raises AccessDeniedException.
 */
package be.fenridex.security.authentication.ui.portima;

import be.fenridex.security.authorization.principal.PortimaUserPrincipal;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

public class PortimaProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + PortimaProcessingFilter.class);
	private static final Logger LOG = Logger.getLogger(PortimaProcessingFilter.class);

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest req) {
		return "N/A";
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {

		String officeId = null;
		String secId = request.getHeader("security-id");
		// Only security-id values starting with 5, 6, 7 or 8 are used as the office id; any other
		// value falls back to the parameter. A "_kh" suffix and everything after it is cut, e.g.
		// "612345_kh9" becomes "612345".
		if (secId != null && (secId.startsWith("5") || secId.startsWith("6") || (secId.startsWith("7")) || secId.startsWith("8"))) {
			if (secId.indexOf("_kh") > -1) {
				secId = secId.substring(0, secId.indexOf("_kh"));
			}
			officeId = secId;
		} else {
			officeId = request.getParameter("strOfficeId");
		}
		if (officeId != null) {
			String subOfficeId = request.getParameter("strSubOfficeId");
			String ipAddress = request.getParameter("strIpAddress");
			String server = request.getParameter("strServeur");
			String service = request.getParameter("strService");
			String loginName = request.getParameter("strloginName");
			String cmdAction = request.getParameter("strcmdaction");
			String domain = null;
			if (loginName != null && !loginName.equals("")) {
				AUDIT_LOG.info("User tries to log on Portima: " + officeId + " LoginName: " + loginName);
			} else {
				// An absent or empty login name falls back to the office id, so the principal
				// always gets a login name.
				loginName = officeId;
				AUDIT_LOG.info("User tries to log on Portima: " + loginName);
			}
			domain = request.getParameter("domain");
			// log some info
			try {
				// The header dump is built only at debug level, and any exception from it is
				// swallowed so it cannot stop the principal being returned.
				if (LOG.isDebugEnabled()) {
					Enumeration headerNames = request.getHeaderNames();
					StringBuffer buff = new StringBuffer();
					while (headerNames.hasMoreElements()) {
						String headerName = (String) headerNames.nextElement();
						buff.append("[headerName ").append(headerName).append(":").append(request.getHeader(headerName)).append("]-");
					}
					LOG.debug(">" + buff.toString());
				}
			} catch (Exception e) {
				// ignore
			}
			return new PortimaUserPrincipal(loginName, officeId, subOfficeId, ipAddress, server, service, cmdAction, domain);

		} else {
			String requestUrl = request.getRequestURL().toString();
			// With no office id, a URL containing "portima" is refused with a "portima timeout"
			// AccessDeniedException. Other URLs return null so later filters may authenticate
			// them.
			if (requestUrl != null && !"".equals(requestUrl) && requestUrl.indexOf("portima") != -1) {
				throw new AccessDeniedException("portima timeout");
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("requestUrl" + request.getRequestURL() + " - " + "localAddr" + request.getLocalAddr());
			}
			return null;
		}
	}

	@Override
	public int getOrder() {
		return FilterChainOrder.PRE_AUTH_FILTER;
	}

}
