/*
 * Holds the last party member list received, replaced as a whole by set and read through members.
 */
package com.talnolix.client;

import com.talnolix.network.PartyStatePacket;

import java.util.List;

/** Client cache of the synced party view. */
public final class ClientPartyState {

    private static volatile List<PartyStatePacket.Member> members = List.of();

    private ClientPartyState() {}

    public static void set(List<PartyStatePacket.Member> list) {
        // volatile makes a newly set list visible to readers on other threads, and copyOf keeps
        // later changes to the caller's list out.
        members = List.copyOf(list);
    }

    public static List<PartyStatePacket.Member> members() {
        return members;
    }
}
