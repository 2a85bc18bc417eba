/*
 * Stand-in for the UAT service's actor, which can't be had here: holds only what the eID filter reads.
 */
package be.raltaren.security;

public class Actor {

    private final String issuerId;
    private final String secid;
    private final int type;

    public Actor(final String anIssuerId, final String aSecid, final int aType) {
        issuerId = anIssuerId;
        secid = aSecid;
        type = aType;
    }

    public String getIssuerId() {
        return issuerId;
    }

    /**
     * @return the secid of the actor, or null when it has none.
     */
    public String getSecid() {
        return secid;
    }

    /**
     * @return the type of the actor, 4 being an internal relation.
     */
    public int getType() {
        return type;
    }

}
