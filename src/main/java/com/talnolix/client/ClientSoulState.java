/*
 * Static HUD values written by ClientPacketHandler. The int fields start at 0 before any packet
 * arrives.
 */
package com.talnolix.client;

/**
 * Client cache of server-authoritative HUD state (updated by packets).
 */
public final class ClientSoulState {

    private ClientSoulState() {}

    public static int capacity = 0;
    public static int essence = 0;
    public static int maxEssence = 0;

    /**
     * Five entries each, one per ability slot 0 to 4; handleAbilityState rewrites all five on each
     * packet.
     */
    public static final int[] cooldowns = new int[5];
    public static final int[] cooldownMax = new int[5];
    public static final int[] costs = new int[5];
    public static final boolean[] has = new boolean[5];
}
