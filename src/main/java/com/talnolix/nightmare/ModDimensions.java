package com.talnolix.nightmare;

import com.talnolix.TalnoLix;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The nightmare dimension, where the First Nightmare's arena is built at runtime
 * ({@link NightmareArena}, {@link FirstNightmare}).
 */
public final class ModDimensions {
    /** The nightmare dimension's level key. */
    public static final ResourceKey<Level> NIGHTMARE = ResourceKey.m_135785_(Registries.f_256858_,
            TalnoLix.id("nightmare"));

    /**
     * Only holds a constant, so it is never instantiated.
     */
    private ModDimensions() {}
}
