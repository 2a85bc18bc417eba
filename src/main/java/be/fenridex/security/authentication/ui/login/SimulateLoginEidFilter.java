package be.fenridex.security.authentication.ui.login;

/**
 * Its class name names the request parameter that marks a simulated eID login.
 */
public class SimulateLoginEidFilter {
}
