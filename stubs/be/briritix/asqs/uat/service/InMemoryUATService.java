/*
 * Stand-in for the UAT service, which can't be had here: answers from the users and actors it is given.
 */
package be.briritix.asqs.uat.service;

import be.briritix.asqs.uat.model.OpenLdapUser;
import be.briritix.asqs.uat.model.UserRole;
import be.raltaren.security.Actor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InMemoryUATService implements IUATService {

    private final Map<String, OpenLdapUser> users = new HashMap<String, OpenLdapUser>();
    private final Map<String, Actor> actors = new HashMap<String, Actor>();

    public void addUser(final String userId, final OpenLdapUser user) {
        users.put(userId, user);
    }

    public void addActor(final Actor actor) {
        actors.put(actor.getIssuerId(), actor);
    }

    public OpenLdapUser getOpenLdapUser(final String userId) {
        return users.get(userId);
    }

    /**
     * @return true while the role has not ended.
     */
    public boolean isActive(final UserRole userRole) {
        return userRole.getEndDate() == null || userRole.getEndDate().after(new Date());
    }

    public Actor getActor(final String issuerId) {
        return actors.get(issuerId);
    }

}
