/*
 * Holds a domain user of the intranet. The user id serves both as the principal name and as the
 * back-office identification, and it sits next to the domain, the NT group set and whether the IIS
 * server authenticated the user. The three-argument constructor sets that flag to false. toString
 * prints the set in its own iteration order, for example groups=[Developers, Readers], and
 * equality compares only the name.
 */
package be.fenridex.security.authorization.principal;

import java.util.Set;

/**
 * A domain user of the intranet, with its NT groups.
 */
public class IntranetUserPrincipal extends UserPrincipal {

    private final String domain;
    private final Set<NTGroupPrincipal> groups;
    private final boolean iisAuthenticated;

    public IntranetUserPrincipal(final String aUserId, final String aDomain, final Set<NTGroupPrincipal> aGroups) {
        this(aUserId, aDomain, aGroups, false);
    }

    /**
     * @param anIisAuthenticated true when the IIS authentication server authenticated the user.
     */
    public IntranetUserPrincipal(final String aUserId, final String aDomain, final Set<NTGroupPrincipal> aGroups,
                                 final boolean anIisAuthenticated) {
        super(aUserId);
        domain = aDomain;
        groups = aGroups;
        iisAuthenticated = anIisAuthenticated;
    }

    public String getBackofficeIdentification() {
        return getName();
    }

    @Override
    public String toString() {
        return "IntranetUserPrincipal: userId=" + getName() + ";domain=" + domain + ";groups=" + groups
                + ";iisAuthenticated=" + iisAuthenticated;
    }

}
