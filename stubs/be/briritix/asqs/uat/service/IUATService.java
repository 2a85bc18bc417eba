/*
 * Stand-in for the UAT service interface, which can't be had here: the calls the eID filter makes.
 */
package be.briritix.asqs.uat.service;

import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserRole;
import be.raltaren.security.Actor;

public interface IUATService {

    /**
     * @return the user, null when unknown.
     */
    OpenLdapUser getOpenLdapUser(String userId);

    boolean isActive(UserRole userRole);

    Actor getActor(String issuerId);

}
