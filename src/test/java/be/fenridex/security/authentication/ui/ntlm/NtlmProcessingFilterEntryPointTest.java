/*
 * Checks the NTLM entry point's commence method against two kinds of exception. An
 * NtlmBeginHandshakeException must answer 401 with a WWW-Authenticate header of NTLM, which asks
 * the browser to start the handshake. Any other authentication exception must leave the response
 * untouched.
 */
package be.fenridex.security.authentication.ui.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.ui.ntlm.NtlmBeginHandshakeException;

public class NtlmProcessingFilterEntryPointTest {

    private final NtlmProcessingFilterEntryPoint entryPoint = new NtlmProcessingFilterEntryPoint();

    @Test
    public void ntlmExceptionStartsTheHandshake() throws Exception {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        entryPoint.commence(new MockHttpServletRequest(), response, new NtlmBeginHandshakeException());

        assertEquals(401, response.getStatus());
        assertEquals("NTLM", response.getHeader("WWW-Authenticate"));
    }

    @Test
    public void otherExceptionWritesNothing() throws Exception {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        entryPoint.commence(new MockHttpServletRequest(), response, new BadCredentialsException("bad"));

        // Status 200 is the mock response's default and isCommitted stays false, so together they
        // show that commence neither set a status nor flushed anything for a
        // BadCredentialsException.
        assertEquals(200, response.getStatus());
        assertFalse(response.isCommitted());
    }

}
