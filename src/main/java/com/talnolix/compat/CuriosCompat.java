package com.talnolix.compat;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Curios as a compile-time soft dependency. The real work lives in
 * {@link CuriosImpl}, which references the Curios API directly; it is only
 * ever loaded (and therefore only ever touched by the JVM) after an
 * {@link #isLoaded isLoaded()} check — the standard Forge optional-mod pattern.
 */
public final class CuriosCompat {

    /**
     * Curios' mod id, checked against ModList before CuriosImpl is ever touched.
     */
    public static final String MOD_ID = "curios";

    private static Boolean loaded;

    /**
     * Cached after the first check; every public method guards on it so CuriosImpl is never loaded
     * when Curios is absent.
     */
    public static boolean isLoaded() {
        if (loaded == null) loaded = ModList.get().isLoaded(MOD_ID);
        return loaded;
    }

    /** Registers the memory slot predicate and drop rules. No-op when Curios is absent. */
    public static void setup() {
        if (isLoaded()) CuriosImpl.setup();
    }

    /**
     * False when Curios is absent or the slot has no empty place.
     */
    public static boolean equip(ServerPlayer player, String slot, ItemStack stack) {
        return isLoaded() && CuriosImpl.equip(player, slot, stack);
    }

    /** Deletes every curio matching the predicate; returns how many were removed. */
    public static int removeMatching(Player player, Predicate<ItemStack> test) {
        return isLoaded() ? CuriosImpl.removeMatching(player, test) : 0;
    }

    /** The stacks in a curio slot (empty when Curios is absent). */
    public static List<ItemStack> stacksIn(Player player, String slot) {
        return isLoaded() ? CuriosImpl.stacksIn(player, slot) : List.of();
    }

    /** True if any curio satisfies the predicate (false when Curios is absent). */
    public static boolean anyMatch(Player player, Predicate<ItemStack> test) {
        return isLoaded() && CuriosImpl.anyMatch(player, test);
    }

    private CuriosCompat() {
    }
}
