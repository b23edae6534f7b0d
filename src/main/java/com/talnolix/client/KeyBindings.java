/*
 * Declares the mod's key mappings as static constants, all in one category and all limited to the
 * IN_GAME conflict context with KEYSYM defaults. forSlot turns an ability slot index into one of
 * the five ability mappings.
 */
package com.talnolix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

/** Key mappings for the five ability slots and the mod's other actions. */
public final class KeyBindings {

    /**
     * Translation key shared by every mapping below, which groups them together.
     */
    public static final String CATEGORY = "key.categories.shadowslave";

    /**
     * Every default code in this class is different, so none of these defaults collide with each
     * other; the first string of each mapping doubles as its translation key.
     */
    public static final KeyMapping ABILITY_1 = new KeyMapping("key.shadowslave.ability_1",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 82, CATEGORY);
    public static final KeyMapping ABILITY_2 = new KeyMapping("key.shadowslave.ability_2",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 71, CATEGORY);
    public static final KeyMapping ABILITY_3 = new KeyMapping("key.shadowslave.ability_3",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 72, CATEGORY);
    public static final KeyMapping ABILITY_4 = new KeyMapping("key.shadowslave.ability_4",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 74, CATEGORY);
    public static final KeyMapping ABILITY_5 = new KeyMapping("key.shadowslave.ability_5",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 75, CATEGORY);

    /** Player status sheet. */
    public static final KeyMapping STATS = new KeyMapping("key.shadowslave.stats",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 67, CATEGORY);

    /** Sea of Souls. */
    public static final KeyMapping SOUL_SEA = new KeyMapping("key.shadowslave.soul_sea",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 86, CATEGORY);

    /** Echo Catalog. */
    public static final KeyMapping ECHOES = new KeyMapping("key.shadowslave.echoes",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 66, CATEGORY);

    /**
     * Follows the same pattern as the rest: an IN_GAME context, a KEYSYM default and the shared
     * category.
     */
    public static final KeyMapping GUIDE = new KeyMapping("key.shadowslave.guide",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 89, CATEGORY);

    /** Leveling journal. */
    public static final KeyMapping JOURNAL = new KeyMapping("key.shadowslave.journal",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 85, CATEGORY);

    /**
     * IN_GAME limits this mapping, like the others, to in-world play, so it does not clash with
     * keys that are bound only in other contexts.
     */
    public static final KeyMapping TRANSFORM = new KeyMapping("key.shadowslave.transform",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 78, CATEGORY);

    public static final KeyMapping DREAM_WALK = new KeyMapping("key.shadowslave.dream_walk",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 79, CATEGORY);

    /** Shadow wings. */
    public static final KeyMapping WINGS = new KeyMapping("key.shadowslave.wings",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 73, CATEGORY);

    public static final KeyMapping SWAP_ASPECT = new KeyMapping("key.shadowslave.swap_aspect",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 88, CATEGORY);

    public static final KeyMapping YAMATO_ART = new KeyMapping("key.shadowslave.yamato_art",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 90, CATEGORY);

    public static final KeyMapping BELT = new KeyMapping("key.shadowslave.belt",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 77, CATEGORY);

    /**
     * Slots 0 to 3 map one to one; any other value, including negatives and numbers above 4, falls
     * to ABILITY_5, so forSlot(7) and forSlot(-1) both return ABILITY_5.
     */
    public static KeyMapping forSlot(int slot) {
        return switch (slot) {
            case 0 -> ABILITY_1;
            case 1 -> ABILITY_2;
            case 2 -> ABILITY_3;
            case 3 -> ABILITY_4;
            default -> ABILITY_5;
        };
    }

    /**
     * The private constructor stops instances from being created; only the static members are
     * meant to be used.
     */
    private KeyBindings() {}
}
