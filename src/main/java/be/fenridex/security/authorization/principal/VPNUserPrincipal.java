/*
 * Holds a user coming through the VPN gateway: the VPN user name is the principal name, and
 * boIdent is the separate back-office identification (for example "vuser" and "B77").
 */
package be.fenridex.security.authorization.principal;

/**
 * A user coming through the VPN gateway.
 */
public class VPNUserPrincipal extends UserPrincipal {

    private final String boIdent;

    public VPNUserPrincipal(final String aVpnUser, final String aBoIdent) {
        super(aVpnUser);
        boIdent = aBoIdent;
    }

    public String getBackofficeIdentification() {
        return boIdent;
    }

    @Override
    public String toString() {
        return "VPNUserPrincipal: vpnUser=" + getName() + ";boIdent=" + boIdent;
    }

}
