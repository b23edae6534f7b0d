/*
 * Defines the havens as enum constants, each with a key, the lowest X of its footprint, a salt, a
 * hub gate name, default gate coordinates, its stall roles and ten palette blocks. HavenBuilder
 * reads the palette and roles to build the ground, the walls and one pavilion per role.
 * HavenKeeper walks the same role list to staff each stall. Positions derived from minX come from
 * HavenLayout sizes.
 */
package com.talnolix.rift.dream.haven;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The walled havens: for each, its footprint along X, its gate placement, the
 * keeper roles of its stalls and the block palette it is built from.
 */
public enum Haven {
    /**
     * Arguments run key, minX, salt, hubGate, gateX, gateZ, roles, then top, sub, wall, paving,
     * planks, log, glow, slab, awningA, awningB. The hub gate name comes before the gate
     * coordinates, not in field order.
     */
    LANTERN_REST("lantern_rest", 16_000, 113_788_832_510L, "steppe_lantern",
            4_010, 20, List.of(Role.ARTISAN, Role.MERCHANT, Role.PROVISIONER, Role.WEAVER),
            Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50222_,
            Blocks.f_50472_, Blocks.f_50742_, Blocks.f_50001_,
            Blocks.f_50386_, Blocks.f_50413_, Blocks.f_50041_, Blocks.f_50097_),
    /**
     * The list holds MERCHANT twice, so the pavilions in slots 1 and 2 both get merchant keepers.
     */
    GILDED_BAZAAR("gilded_bazaar", 17_000, 460_052_089_598L, "steppe_bazaar",
            4_180, -90, List.of(Role.ARMORER, Role.MERCHANT, Role.MERCHANT, Role.PROVISIONER, Role.WEAVER),
            Blocks.f_49992_, Blocks.f_50062_, Blocks.f_50064_, Blocks.f_50471_,
            Blocks.f_50288_, Blocks.f_50008_, Blocks.f_50141_,
            Blocks.f_50649_, Blocks.f_50098_, Blocks.f_50108_),
    HOLLOW_ANVIL("hollow_anvil", 18_000, 320_445_991_678L, "steppe_anvil",
            4_190, 190, List.of(Role.SMITH, Role.ARMORER, Role.ARTISAN, Role.MERCHANT, Role.WEAVER),
            Blocks.f_50730_, Blocks.f_152550_, Blocks.f_152589_,
            Blocks.f_50735_, Blocks.f_50741_, Blocks.f_50009_,
            Blocks.f_50701_, Blocks.f_152591_, Blocks.f_50101_, Blocks.f_50042_),
    RIME_HOLLOW("rime_hollow", 42_000, 190_557_309_694L, "steppe_rime",
            4_040, 200, List.of(Role.PROVISIONER, Role.ARTISAN, Role.MERCHANT, Role.WEAVER),
            Blocks.f_50127_, Blocks.f_50354_, Blocks.f_50222_, Blocks.f_50472_,
            Blocks.f_50741_, Blocks.f_50005_, Blocks.f_50386_,
            Blocks.f_50399_, Blocks.f_50041_, Blocks.f_50097_),
    MOSSGATE_MARKET("mossgate_market", 43_000, 264_310_868_734L, "steppe_mossgate",
            4_060, 210, List.of(Role.PROVISIONER, Role.MERCHANT, Role.ARMORER, Role.WEAVER),
            Blocks.f_152544_, Blocks.f_50493_, Blocks.f_220844_,
            Blocks.f_50223_, Blocks.f_50705_, Blocks.f_50010_,
            Blocks.f_50141_, Blocks.f_50398_, Blocks.f_50099_, Blocks.f_50107_),
    AMETHYST_REST("amethyst_rest", 44_000, 404_253_559_550L, "steppe_amethyst",
            4_080, 220, List.of(Role.ARTISAN, Role.SMITH, Role.MERCHANT, Role.WEAVER),
            Blocks.f_50259_, Blocks.f_50259_, Blocks.f_50443_,
            Blocks.f_50492_, Blocks.f_50655_, Blocks.f_50696_,
            Blocks.f_50386_, Blocks.f_50469_, Blocks.f_50104_, Blocks.f_50096_);

    public final String key;
    public final String hubGate;
    /** Footprint's lowest X; the footprint spans {@code SIZE} blocks along X from here. */
    public final int minX;
    /**
     * Stored as given and not used by any shown code.
     */
    public final int defaultGateX;
    public final int defaultGateZ;
    public final long salt;
    /**
     * Role i is built at HavenLayout.SLOTS[i] and staffed at HavenLayout.post(cx, i). The list
     * order therefore fixes which pavilion gets which keeper, and it may hold at most six roles,
     * one per slot.
     */
    public final List<Role> roles;

    /**
     * HavenKeeper judges a stall built only when the block under the keeper's post is planks.
     * Changing planks therefore changes which stalls get staffed.
     */
    public final Block top, sub, wall, paving, planks, log, glow, slab, awningA, awningB;

    Haven(String key, int minX, long salt, String hubGate, int gateX, int gateZ,
          List<Role> roles, Block top, Block sub, Block wall, Block paving, Block planks,
          Block log, Block glow, Block slab, Block awningA, Block awningB) {
        this.key = key;
        this.minX = minX;
        this.salt = salt;
        this.hubGate = hubGate;
        this.defaultGateX = gateX;
        this.defaultGateZ = gateZ;
        this.roles = roles;
        this.top = top;
        this.sub = sub;
        this.wall = wall;
        this.paving = paving;
        this.planks = planks;
        this.log = log;
        this.glow = glow;
        this.slab = slab;
        this.awningA = awningA;
        this.awningB = awningB;
    }

    /**
     * For LANTERN_REST this is 16000 + 192 = 16192.
     */
    public int maxX() { return minX + HavenLayout.SIZE; }
    /**
     * For LANTERN_REST this is 16000 + 96 = 16096, the X where the plaza fountain stands.
     */
    public int cx() { return minX + HavenLayout.HALF; }
    /**
     * For LANTERN_REST this gives "lantern_rest_exit".
     */
    public String exitGateId() { return key + "_exit"; }
}
