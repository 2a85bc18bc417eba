package be.fenridex.security.authorization.principal;

/**
 * A Windows (NT) group of an intranet user.
 */
public class NTGroupPrincipal extends BasePrincipal {

    public NTGroupPrincipal(final String aGroupName) {
        super(aGroupName);
    }

}
