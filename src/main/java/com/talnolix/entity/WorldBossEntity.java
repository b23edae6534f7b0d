package com.talnolix.entity;

/**
 * A world boss whose combat numbers are set for a party size and which
 * carries a departure time.
 */
public interface WorldBossEntity {

    /** Set the combat numbers for the given party size. */
    void scaleForParty(int partySize);

    /** Game time at which this boss departs. */
    void setDepartAt(long departAtGameTime);

    /** @see #setDepartAt(long) */
    long getDepartAt();
}
