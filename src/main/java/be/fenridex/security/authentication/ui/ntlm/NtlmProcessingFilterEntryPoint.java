/*
 * Narrows the Spring Security NTLM entry point so that it starts the NTLM challenge only when the
 * failure is an NtlmBaseException.
 */
package be.fenridex.security.authentication.ui.ntlm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.ntlm.NtlmBaseException;

public class NtlmProcessingFilterEntryPoint extends org.springframework.security.ui.ntlm.NtlmProcessingFilterEntryPoint {

	private static final Log logger = LogFactory.getLog(NtlmProcessingFilterEntryPoint.class);

	@Override
	public void commence(ServletRequest request, ServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		// Any other AuthenticationException returns without calling super, so this entry point
		// leaves the response untouched.
		if (authException instanceof NtlmBaseException) {
			super.commence(request, response, authException);
		}
	}
	
}
