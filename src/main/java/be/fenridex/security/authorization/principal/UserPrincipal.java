package be.fenridex.security.authorization.principal;

/**
 * A logged-in user. Its <code>toString()</code> gives its type and its fields as name=value, separated by ';'.
 */
public abstract class UserPrincipal extends BasePrincipal {

    protected UserPrincipal(final String aName) {
        super(aName);
    }

    /**
     * @return how the back office identifies this user.
     */
    public abstract String getBackofficeIdentification();

}
