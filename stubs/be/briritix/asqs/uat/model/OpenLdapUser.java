/*
 * Stand-in for the UAT service's user, which can't be had here: holds only its roles.
 */
package be.briritix.asqs.uat.model;

import java.util.ArrayList;
import java.util.List;

public class OpenLdapUser {

    private final List<UserRole> userRoles = new ArrayList<UserRole>();

    public List<UserRole> getUserRoles() {
        return userRoles;
    }

}
