/*
 * Holds a broker office user. The login name is the principal name, and the office id is what the
 * back office identifies the user by. The other six strings (sub-office, IP address, server,
 * service, command action and domain) are stored as given and are read only by toString. Equality
 * comes from BasePrincipal, so two instances with the same login name are equal whatever their
 * office.
 */
package be.fenridex.security.authorization.principal;

/**
 * A broker office user coming from Portima.
 */
public class PortimaUserPrincipal extends UserPrincipal {

    private final String officeId;
    private final String subOfficeId;
    private final String ipAddress;
    private final String server;
    private final String service;
    private final String cmdAction;
    private final String domain;

    public PortimaUserPrincipal(final String aLoginName, final String anOfficeId, final String aSubOfficeId,
                                final String anIpAddress, final String aServer, final String aService,
                                final String aCmdAction, final String aDomain) {
        super(aLoginName);
        officeId = anOfficeId;
        subOfficeId = aSubOfficeId;
        ipAddress = anIpAddress;
        server = aServer;
        service = aService;
        cmdAction = aCmdAction;
        domain = aDomain;
    }

    public String getBackofficeIdentification() {
        return officeId;
    }

    @Override
    public String toString() {
        return "PortimaUserPrincipal: loginName=" + getName() + ";officeId=" + officeId + ";subOfficeId=" + subOfficeId
                + ";ipAddress=" + ipAddress + ";server=" + server + ";service=" + service + ";cmdAction=" + cmdAction
                + ";domain=" + domain;
    }

}
