package com.talnolix.nightmare;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The per-player Nightmare progress and the run state that is saved to disk:
 * stage, return dimension and position, and the run's stash.
 */
public class NightmareState {
    // Stages of a run.
    public static final int STAGE_LEG_A = 0;
    public static final int STAGE_LEG_B = 1;
    public static final int STAGE_LEG_C = 2;
    public static final int STAGE_BOSS = 3;

    public boolean active = false;
    public int stage = STAGE_LEG_A;
    public long runId = 0;
    /** Failed runs. */
    public int failures = 0;
    @Nullable
    public ResourceLocation returnDim = null;
    public double returnX, returnY, returnZ;
    public float returnYaw;
    /** Items held for the duration of the run. */
    public ListTag stash = new ListTag();

    /**
     * failures is kept across runs; everything else returns to its default.
     */
    public void clearRun() {
        active = false;
        stage = STAGE_LEG_A;
        runId = 0;
        returnDim = null;
        returnX = returnY = returnZ = 0;
        returnYaw = 0;
        stash = new ListTag();
    }

    /** @param includeStash whether the stash is written. */
    public CompoundTag save(boolean includeStash) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("active", active);
        tag.m_128405_("stage", stage);
        tag.m_128356_("run", runId);
        tag.m_128405_("failures", failures);
        if (returnDim != null) tag.m_128359_("return_dim", returnDim.toString());
        tag.m_128347_("return_x", returnX);
        tag.m_128347_("return_y", returnY);
        tag.m_128347_("return_z", returnZ);
        tag.m_128350_("return_yaw", returnYaw);
        // The list is copied so later changes to stash do not alter the saved tag.
        if (includeStash) tag.m_128365_("stash", stash.m_6426_());
        return tag;
    }

    public void load(CompoundTag tag) {
        // Missing keys read as false or 0, so an empty tag loads an inactive run at STAGE_LEG_A.
        active = tag.m_128471_("active");
        stage = tag.m_128451_("stage");
        runId = tag.m_128454_("run");
        failures = tag.m_128451_("failures");
        // A missing return_dim loads as null rather than a default dimension.
        returnDim = tag.m_128441_("return_dim") ? ResourceLocation.m_135820_(tag.m_128461_("return_dim")) : null;
        returnX = tag.m_128459_("return_x");
        returnY = tag.m_128459_("return_y");
        returnZ = tag.m_128459_("return_z");
        returnYaw = tag.m_128457_("return_yaw");
        // Without a stash key, or if it holds non-compound entries, this yields an empty list,
        // replacing any stash in memory.
        stash = tag.m_128437_("stash", 10); // list of compound tags
    }
}
