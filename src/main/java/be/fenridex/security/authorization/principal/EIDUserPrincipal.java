/*
 * Holds a user logged in with an eID card. The eID user id is the principal name, and the issuer
 * id, secId, superuser value and finInfo flag are kept as the caller passes them. The back office
 * identifies the user by secId. Equality comes from BasePrincipal and compares only class and
 * name, so two instances for the same eID user with different issuers are equal.
 */
package be.fenridex.security.authorization.principal;

/**
 * A user logged in with an eID card, acting for the actor of its active role.
 */
public class EIDUserPrincipal extends UserPrincipal {

    private final String issuerId;
    private final String secId;
    private final String superuser;
    private final boolean finInfo;

    public EIDUserPrincipal(final String anIssuerId, final String aSecId, final String anEidUser,
                            final String aSuperuser, final boolean aFinInfo) {
        super(anEidUser);
        issuerId = anIssuerId;
        secId = aSecId;
        superuser = aSuperuser;
        finInfo = aFinInfo;
    }

    public String getBackofficeIdentification() {
        return secId;
    }

    @Override
    public String toString() {
        return "EIDUserPrincipal: eidUser=" + getName() + ";issuerId=" + issuerId + ";secId=" + secId + ";superuser="
                + superuser + ";finInfo=" + finInfo;
    }

}
