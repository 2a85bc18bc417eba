/*
 * Answers requests whose path ends with the configured intercept URL with an HTML page describing
 * the current principal; every other request continues down the chain. The page is a classpath
 * template whose ${subject} placeholder is replaced by the principal's toString.
 * afterPropertiesSet rejects an empty interceptUrl, so it must be set first.
 */
package be.fenridex.security.authentication.ui.reporting;

import be.fenridex.security.authentication.userdetails.UserDetailsWrapper;
import be.fenridex.security.authorization.principal.UserPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.SpringSecurityFilter;
import org.springframework.util.Assert;

public class ReportingProcessingFilter extends SpringSecurityFilter implements InitializingBean {

	private static final Log LOG = LogFactory.getLog(ReportingProcessingFilter.class);
	private static final String USER_REPORT_TEMPLATE = "/be/fenridex/security/authentication/ui/reporting/resources/user-report.html";

	private String interceptUrl;

	@Override
	protected void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (isValidURL(request, response)) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// The current Authentication must hold a UserPrincipal, or the request fails with
			// AuthenticationServiceException. A null Authentication fails here with
			// NullPointerException.
			if (!UserPrincipal.class.isAssignableFrom(authentication.getPrincipal().getClass())) {
				throw new AuthenticationServiceException(authentication.getPrincipal().getClass().getName() + " is not assignable from " + UserDetailsWrapper.class.getName() + "!");
			}
			UserPrincipal userPrincipal = (UserPrincipal) authentication.getPrincipal();
			ServletOutputStream out = response.getOutputStream();
			String template = loadTemplate();
			
			if (userPrincipal != null) {
				// Each newline and each semicolon becomes "<br/>" plus a newline, e.g.
				// "name=x;office=y" renders on two lines.
				String subjectStr = userPrincipal.toString().replaceAll("\\n", "<br/>\n").replaceAll(";", "<br/>\n");
				template = template.replace("${subject}", subjectStr);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			// A write failure is only logged. The buffer is still flushed and the stream closed,
			// and the chain never continues for this URL.
			try {
				out.print(template);
			} catch (IOException e) {
				LOG.error("Error sending result to client", e);
			}
			response.flushBuffer();
			out.close();
		} else {
			chain.doFilter(request, response);
		}
	}

	public void afterPropertiesSet() throws Exception {
		Assert.hasText(interceptUrl, "The intercept url may not be empty");
	}

	/**
	 * Check if the requested url is a valid url for this filter.
	 * 
	 * @param request
	 *            The servlet request.
	 * @param response
	 *            The servlet response.
	 * @return <b>true</b> If the requested url is a valid url.
	 */
	protected boolean isValidURL(HttpServletRequest request, final HttpServletResponse response) {
		// Path parameters after ';' and any query part are stripped before matching, e.g.
		// /app/report;jsessionid=1 with context /app and interceptUrl /report matches.
		String uri = request.getRequestURI();

		int pathParamIndex = uri.indexOf(';');
		if (pathParamIndex > 0) {
			// strip everything after the first semi-colon
			uri = uri.substring(0, pathParamIndex);
		}

		int queryParamIndex = uri.indexOf('?');
		if (queryParamIndex > 0) {
			// strip everything after the first question mark
			uri = uri.substring(0, queryParamIndex);
		}

		// Under the root context only interceptUrl is matched. Otherwise the context path is
		// prefixed, so the suffix must include it.
		if ("".equals(request.getContextPath())) {
			return uri.endsWith(interceptUrl);
		}

		return uri.endsWith(request.getContextPath() + interceptUrl);
	}

	protected String loadTemplate() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the whole template using the platform default charset. An IOException yields an
		// empty string, and then the page body is empty.
		InputStream in = ReportingProcessingFilter.class.getResourceAsStream(USER_REPORT_TEMPLATE);
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray());
		} catch (IOException e) {
			LOG.error("Failed to load template file.", e);
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	public int getOrder() {
		// One below the session context filter's order, so this filter is sorted before it.
		return FilterChainOrder.HTTP_SESSION_CONTEXT_FILTER - 1;
	}

	public void setInterceptUrl(String interceptUrl) {
		this.interceptUrl = interceptUrl;
	}

}
