package com.talnolix.rift.aspect;

import com.google.gson.JsonObject;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;

/** The Rift Walker aspect: its pool entry and default tuning. */
public final class RiftAspect {
    public static final ResourceLocation ID = Riftbound.RIFT_WALKER;
    public static final String[] ABILITIES = {"rift_step", "tether_snare", "phase_veil", "seam_collapse",
            "sundered_sky"};

    /** Pool entry with weight 3. */
    public static Aspects.Entry poolEntry() {
        // Weight 3 maps to Transcendent through AspectPower.fromWeight, unless a second-aspect or
        // monarch entry overrides it.
        return new Aspects.Entry(ID, 3, false);
    }

    /** Default tuning. Keys per ability: cost, cooldown, and its tunables
     *  (read by RiftWalker via the getters). */
    public static AspectTuning defaultTuning() {
        // The argument order is positional. The plain Params object sits between the third and
        // fourth ability, so the ability numbering in the comments skips it. The Params entry is
        // read back as the flaw tunables, which start empty, so onKill and onTakeDamage fall back
        // to their inline defaults.
        return new AspectTuning(3, false,
                ability(20f, 100),    // 0 RIFT_STEP: range 12
                ability(40f, 300),    // 1 TETHER_SNARE: radius 10, slow_ticks 60
                ability(70f, 900),    // 2 PHASE_VEIL: duration 160, speed_level 1, resistance_level 1
                new AspectTuning.Params(new JsonObject()),
                ability(100f, 1800),  // 3 SEAM_COLLAPSE: radius 6, damage 10
                ability(150f, 3600)); // 4 SUNDERED_SKY: radius 14, damage 24, effect_ticks 160
    }

    private static AspectTuning.Ability ability(float cost, int cooldown) {
        // Each JsonObject starts empty, so every tunable falls back to the default coded in
        // RiftWalker until tuning data fills it in.
        return new AspectTuning.Ability(cost, cooldown, new JsonObject());
    }

    private RiftAspect() {}
}
