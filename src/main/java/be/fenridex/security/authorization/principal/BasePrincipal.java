package be.fenridex.security.authorization.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * A named principal; two principals are equal when they are of the same class and have the same name.
 */
public abstract class BasePrincipal implements Principal, Serializable {

    private final String name;

    protected BasePrincipal(final String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final BasePrincipal rhs = (BasePrincipal) o;
        return name == null ? rhs.name == null : name.equals(rhs.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

}
