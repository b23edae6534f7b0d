/*
 * Holds the one hunt a player has taken, with a progress count compared against a fixed kill
 * target. It round-trips through NBT with save and load.
 */
package com.talnolix.clan;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The hunt a player has taken, kept as plain fields so it can be saved to NBT: which clan asked,
 * what to kill, how many, and the reward in marks and reputation.
 */
public class HuntState {

    public final ResourceLocation clan;
    public final ResourceLocation target;
    public final int required;
    public final int rewardMarks;
    public final int rewardRep;
    /**
     * The only mutable field; complete uses >=, so progress past required still counts as done.
     */
    public int progress;

    public HuntState(ResourceLocation clan, ResourceLocation target, int required, int rewardMarks, int rewardRep, int progress) {
        this.clan = clan;
        this.target = target;
        this.required = required;
        this.rewardMarks = rewardMarks;
        this.rewardRep = rewardRep;
        this.progress = progress;
    }

    public boolean complete() {
        return progress >= required;
    }

    /**
     * The keys "marks" and "rep" differ from the field names, so load must read those same keys.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("clan", clan.toString());
        tag.m_128359_("target", target.toString());
        tag.m_128405_("required", required);
        tag.m_128405_("marks", rewardMarks);
        tag.m_128405_("rep", rewardRep);
        tag.m_128405_("progress", progress);
        return tag;
    }

    @Nullable
    public static HuntState load(CompoundTag tag) {
        // A missing or malformed id makes load return null, so the hunt is dropped instead of
        // rebuilt half-formed.
        ResourceLocation clan = ResourceLocation.m_135820_(tag.m_128461_("clan"));
        ResourceLocation target = ResourceLocation.m_135820_(tag.m_128461_("target"));
        if (clan == null || target == null) return null;
        // Missing numbers read as 0, so with required 0 and progress 0 complete() is true at once.
        return new HuntState(clan, target, tag.m_128451_("required"),
                tag.m_128451_("marks"), tag.m_128451_("rep"), tag.m_128451_("progress"));
    }
}
