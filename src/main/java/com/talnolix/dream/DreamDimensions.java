/*
 * Holds one constant, DREAM_REALM, a ResourceKey<Level> made from Registries.f_256858_ and
 * TalnoLix.id("dream_realm"), in a class with no instances.
 */
package com.talnolix.dream;

import com.talnolix.TalnoLix;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Registry key of the Dream Realm dimension. */
public final class DreamDimensions {
    public static final ResourceKey<Level> DREAM_REALM = ResourceKey.m_135785_(Registries.f_256858_,
            TalnoLix.id("dream_realm"));

    private DreamDimensions() {
    }
}
