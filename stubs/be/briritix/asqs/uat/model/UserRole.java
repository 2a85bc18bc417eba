/*
 * Stand-in for the UAT service's user role, which can't be had here: holds only what the eID filter reads.
 */
package be.briritix.asqs.uat.model;

import java.util.Date;

public class UserRole {

    private final String application;
    private final String actorIssuerId;
    private final boolean superuser;
    private final boolean finInfo;
    private final Date endDate;

    /**
     * @param anEndDate the day the role ends, null when it does not end.
     */
    public UserRole(final String anApplication, final String anActorIssuerId, final boolean aSuperuser,
                    final boolean aFinInfo, final Date anEndDate) {
        application = anApplication;
        actorIssuerId = anActorIssuerId;
        superuser = aSuperuser;
        finInfo = aFinInfo;
        endDate = anEndDate;
    }

    /**
     * @return the code of the application the role is for.
     */
    public String getApplication() {
        return application;
    }

    public String getActorIssuerId() {
        return actorIssuerId;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public boolean isFinInfo() {
        return finInfo;
    }

    public Date getEndDate() {
        return endDate;
    }

}
