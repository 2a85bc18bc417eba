/*
 * Holds a user passed on by TAM (WebSEAL). The iv-user value is the principal name and secId is
 * the back-office identification. The group array, the CDS uid and employee number, and the
 * WebSEAL host and port are read only by toString. toString prints the array through
 * Arrays.toString, so its elements appear rather than its identity.
 */
package be.fenridex.security.authorization.principal;

import java.util.Arrays;

/**
 * A user authenticated by TAM (WebSEAL).
 */
public class TAMUserPrincipal extends UserPrincipal {

    private final String secId;
    private final String[] ivGroups;
    private final String cdsUid;
    private final String cdsEmployeeNumber;
    private final String webSealServer;
    private final int webSealPort;

    public TAMUserPrincipal(final String anIvUser, final String aSecId, final String[] anIvGroups,
                            final String aCdsUid, final String aCdsEmployeeNumber, final String aWebSealServer,
                            final int aWebSealPort) {
        super(anIvUser);
        secId = aSecId;
        // The array is stored by reference, so a caller that changes it later also changes what
        // toString prints.
        ivGroups = anIvGroups;
        cdsUid = aCdsUid;
        cdsEmployeeNumber = aCdsEmployeeNumber;
        webSealServer = aWebSealServer;
        webSealPort = aWebSealPort;
    }

    public String getBackofficeIdentification() {
        return secId;
    }

    @Override
    public String toString() {
        return "TAMUserPrincipal: ivUser=" + getName() + ";secId=" + secId + ";ivGroups=" + Arrays.toString(ivGroups)
                + ";cdsUid=" + cdsUid + ";cdsEmployeeNumber=" + cdsEmployeeNumber + ";webSealServer=" + webSealServer
                + ";webSealPort=" + webSealPort;
    }

}
