/*
 * Holds the fixed trade tables that HavenNpc.m_6616_ reads by role key. Each Trade row becomes one
 * merchant offer once its ids resolve. The six roles are smith, armorer, artisan, merchant, weaver
 * and provisioner. Map.of makes the table unmodifiable and fails at class initialization if a key
 * repeats. Because every haven reads the same map, NPCs of one role sell identical stock in every
 * haven.
 */
package com.talnolix.rift.dream.haven;

import java.util.List;
import java.util.Map;

/**
 * Trade stock per NPC role, shared by every haven. {@code na}/{@code nr} are the amounts
 * of {@code a} and {@code result}; a non-null {@code b} (amount {@code nb}) adds a second
 * input. Ids are registry ids, {@code coins}, or {@code <item>#<thread>} for an item
 * tagged with that thread.
 */
public final class HavenStock {

    /**
     * Holds only static data, so it is never instantiated.
     */
    private HavenStock() {}

    /**
     * The uses field becomes the offer's maximum uses, and it resets whenever an NPC rebuilds its
     * offers for a new in-game day. Amounts are clipped to each item's max stack size when stacks
     * are built. nb is read only when b is non-null. An id that does not resolve in a or result
     * drops that row, while an unresolvable b turns the row into a one-input trade.
     */
    public record Trade(String a, int na, String b, int nb, String result, int nr, int uses) {}

    /**
     * The keys must match Role.key values, or that role gets an empty list and its NPC consumes
     * clicks without opening a shop. Rows with "coins" as the result are buy-backs. For example,
     * the merchant sells 1 ender pearl for 6 coins but pays 3 coins for 2 pearls. The row "coins",
     * 5 → riftsteel_ingot ×1 with 24 uses lets a player buy at most 24 ingots from one smith per
     * in-game day. Weaver scroll ids use the "#thread" suffix, so each row yields the same scroll
     * item carrying a different Thread tag.
     */
    public static final Map<String, List<Trade>> BY_ROLE = Map.of(

            // THE FORGE — ingots and weapons.
            "smith", List.of(
                    new Trade("coins", 5, null, 0, "ssriftbound:riftsteel_ingot", 1, 24),
                    new Trade("coins", 8, null, 0, "ssriftbound:cinder_ingot", 1, 24),
                    new Trade("coins", 3, null, 0, "ssriftbound:wraith_thread", 2, 24),
                    new Trade("ssriftbound:riftsteel_ingot", 2, "coins", 6, "ssriftbound:riftsteel_blade", 1, 4),
                    new Trade("ssriftbound:cinder_ingot", 1, "coins", 5, "ssriftbound:cinderfang_dagger", 1, 4),
                    new Trade("ssriftbound:riftsteel_ingot", 2, "coins", 6, "ssriftbound:voidpiercer_spear", 1, 4),
                    new Trade("ssriftbound:cinder_ingot", 3, "coins", 9, "ssriftbound:thunderbrand_axe", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 4, "coins", 14, "ssriftbound:emberbrand_greatsword", 1, 2),
                    new Trade("ssriftbound:riftsteel_ingot", 2, "coins", 8, "ssriftbound:frostbite_rapier", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 4, "coins", 12, "ssriftbound:wraithbow", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 3, "coins", 12, "ssriftbound:gravewarden_scythe", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 3, "coins", 10, "ssriftbound:bonecrusher_mace", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 3, "coins", 16, "ssriftbound:cinder_scepter", 1, 2)),

            // THE FORGE, armourer's end.
            "armorer", List.of(
                    new Trade("ssriftbound:riftsteel_ingot", 5, "coins", 10, "ssriftbound:riftsteel_helmet", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 8, "coins", 16, "ssriftbound:riftsteel_chestplate", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 7, "coins", 14, "ssriftbound:riftsteel_leggings", 1, 3),
                    new Trade("ssriftbound:riftsteel_ingot", 4, "coins", 8, "ssriftbound:riftsteel_boots", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 5, "coins", 14, "ssriftbound:cinderplate_helmet", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 8, "coins", 22, "ssriftbound:cinderplate_chestplate", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 7, "coins", 20, "ssriftbound:cinderplate_leggings", 1, 3),
                    new Trade("ssriftbound:cinder_ingot", 4, "coins", 12, "ssriftbound:cinderplate_boots", 1, 3),
                    new Trade("coins", 10, null, 0, "minecraft:shield", 1, 6),
                    new Trade("coins", 6, null, 0, "minecraft:iron_helmet", 1, 6),
                    new Trade("coins", 4, null, 0, "ssriftbound:warding_salt", 3, 12),
                    new Trade("coins", 24, null, 0, "ssriftbound:seam_totem", 1, 2)),

            // THE ANVIL — tools and trinkets.
            "artisan", List.of(
                    new Trade("ssriftbound:riftsteel_ingot", 3, "coins", 4, "ssriftbound:riftsteel_pickaxe", 1, 4),
                    new Trade("ssriftbound:riftsteel_ingot", 3, "coins", 4, "ssriftbound:riftsteel_axe", 1, 4),
                    new Trade("ssriftbound:riftsteel_ingot", 1, "coins", 2, "ssriftbound:riftsteel_shovel", 1, 4),
                    new Trade("ssriftbound:riftsteel_ingot", 2, "coins", 3, "ssriftbound:riftsteel_hoe", 1, 4),
                    new Trade("ssriftbound:riftsteel_ingot", 2, "coins", 3, "ssriftbound:riftsteel_shears", 1, 4),
                    new Trade("coins", 12, null, 0, "ssriftbound:rift_compass", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:seam_pearl", 1, 3),
                    new Trade("coins", 10, null, 0, "ssriftbound:echo_bell", 1, 3),
                    new Trade("coins", 7, null, 0, "ssriftbound:smoke_bomb", 4, 8),
                    new Trade("coins", 9, null, 0, "ssriftbound:featherfall_plume", 1, 4),
                    new Trade("coins", 20, null, 0, "ssriftbound:phoenix_charm", 1, 2),
                    new Trade("coins", 6, null, 0, "ssriftbound:fortune_coin", 1, 6)),

            // THE CHRONICLER'S LODGE — overworld goods sold, and bought back for coins.
            "merchant", List.of(
                    new Trade("coins", 6, null, 0, "minecraft:ender_pearl", 1, 8),
                    new Trade("coins", 14, null, 0, "minecraft:golden_apple", 1, 4),
                    new Trade("coins", 4, null, 0, "minecraft:experience_bottle", 1, 12),
                    new Trade("coins", 3, null, 0, "minecraft:arrow", 16, 16),
                    new Trade("coins", 2, null, 0, "minecraft:torch", 16, 16),
                    new Trade("coins", 8, null, 0, "minecraft:ender_eye", 1, 4),
                    new Trade("minecraft:iron_ingot", 8, null, 0, "coins", 3, 16),
                    new Trade("minecraft:gold_ingot", 4, null, 0, "coins", 3, 16),
                    new Trade("minecraft:diamond", 1, null, 0, "coins", 9, 12),
                    new Trade("minecraft:netherite_scrap", 1, null, 0, "coins", 12, 6),
                    new Trade("minecraft:ender_pearl", 2, null, 0, "coins", 3, 12),
                    new Trade("minecraft:amethyst_shard", 8, null, 0, "coins", 4, 12),
                    new Trade("minecraft:phantom_membrane", 2, null, 0, "coins", 3, 12),
                    new Trade("minecraft:blaze_rod", 2, null, 0, "coins", 4, 12),
                    new Trade("minecraft:purpur_block", 8, null, 0, "coins", 3, 12),
                    new Trade("minecraft:obsidian", 2, null, 0, "coins", 3, 12),
                    new Trade("minecraft:chorus_fruit", 4, null, 0, "coins", 2, 12),
                    new Trade("minecraft:raw_gold", 4, null, 0, "coins", 3, 12),
                    new Trade("minecraft:raw_iron", 6, null, 0, "coins", 2, 12),
                    new Trade("minecraft:lapis_lazuli", 12, null, 0, "coins", 2, 12)),

            // THE THREAD LOOM — threads, spell tools and thread scrolls.
            "weaver", List.of(
                    new Trade("coins", 12, null, 0, "ssriftbound:unwoven_thread", 1, 6),
                    new Trade("coins", 40, null, 0, "ssriftbound:radiant_thread", 1, 2),
                    new Trade("coins", 20, null, 0, "ssriftbound:pocket_loom", 1, 2),
                    new Trade("coins", 10, null, 0, "ssriftbound:spellbook", 1, 2),
                    new Trade("coins", 4, null, 0, "ssriftbound:wraith_thread", 2, 16),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#elem_fire", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#elem_frost", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#elem_gale", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#form_arc", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#form_blink", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#form_brand", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#form_cleave", 1, 4),
                    new Trade("coins", 7, null, 0, "ssriftbound:thread_scroll#form_lance", 1, 4),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#elem_radiant", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#elem_shadow", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#elem_stone", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#elem_venom", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#form_barrage", 1, 3),
                    new Trade("coins", 18, null, 0, "ssriftbound:thread_scroll#form_blight", 1, 3),
                    new Trade("coins", 45, null, 0, "ssriftbound:thread_scroll#elem_arcane", 1, 1),
                    new Trade("coins", 45, null, 0, "ssriftbound:thread_scroll#elem_blood", 1, 1),
                    new Trade("coins", 45, null, 0, "ssriftbound:thread_scroll#elem_storm", 1, 1),
                    new Trade("coins", 45, null, 0, "ssriftbound:thread_scroll#form_aegis", 1, 1)),

            // THE TABLE.
            "provisioner", List.of(
                    new Trade("coins", 1, null, 0, "minecraft:bread", 6, 24),
                    new Trade("coins", 2, null, 0, "minecraft:cooked_beef", 6, 24),
                    new Trade("coins", 2, null, 0, "minecraft:golden_carrot", 4, 16),
                    new Trade("coins", 5, null, 0, "ssriftbound:ember_bread", 3, 10),
                    new Trade("coins", 9, null, 0, "ssriftbound:dreamdew_apple", 1, 6),
                    new Trade("coins", 8, null, 0, "ssriftbound:rift_flask", 1, 6),
                    new Trade("coins", 7, null, 0, "ssriftbound:stamina_draught", 1, 8),
                    new Trade("coins", 7, null, 0, "ssriftbound:nightsight_tonic", 1, 8),
                    new Trade("minecraft:wheat", 16, null, 0, "coins", 2, 12),
                    new Trade("minecraft:beef", 8, null, 0, "coins", 2, 12),
                    new Trade("minecraft:honey_bottle", 2, null, 0, "coins", 3, 12)));
}
