package com.talnolix.rift.skill;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Turns spent points into attribute modifiers on the player. Only the attribute effect type is
 * applied here.
 */
public final class SkillEffects {

    private SkillEffects() {
    }

    /** A stable id per tree, node and effect, so reapplying replaces the old modifier. */
    private static UUID uuid(String tree, String node, int idx) {
        // The key is hashed into a name-based UUID, so the same tree, node and effect index always
        // give the same id across restarts; reordering a node's effects changes the ids.
        return UUID.nameUUIDFromBytes(("ssriftbound:skill:" + tree + "/" + node + "/" + idx)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any unknown or misspelled operation falls back to addition rather than failing.
     */
    private static AttributeModifier.Operation op(String s) {
        switch (s) {
            case "multiply_base":
                return AttributeModifier.Operation.MULTIPLY_BASE;
            case "multiply_total":
                return AttributeModifier.Operation.MULTIPLY_TOTAL;
            default:
                return AttributeModifier.Operation.ADDITION;
        }
    }

    /**
     * Recompute every attribute contribution for this player from the saved state. Full
     * rebuild, not a delta.
     */
    public static void apply(ServerPlayer p) {
        for (SkillTree t : SkillData.all()) {
            for (SkillTree.Node n : t.nodes()) {
                // Saved levels above the node's current max, e.g. after a data pack lowers it, are
                // capped; a saved 5 against a max of 3 counts as 3.
                int lvl = Math.min(n.maxLevel(), SkillState.nodeLevel(p, t.id(), n.id()));
                for (int i = 0; i < n.effects().size(); i++) {
                    SkillTree.Effect fx = n.effects().get(i);
                    if (!"attribute".equals(fx.type())) {
                        continue;
                    }
                    ResourceLocation rl = ResourceLocation.m_135820_(fx.attribute());
                    // An attribute string that is not a valid resource location, or names no
                    // registered attribute, is skipped.
                    Attribute attr = rl == null ? null
                            : ForgeRegistries.ATTRIBUTES.getValue(rl);
                    if (attr == null) {
                        continue;
                    }
                    AttributeInstance inst = p.m_21051_(attr);
                    if (inst == null) {
                        continue;
                    }
                    UUID id = uuid(t.id(), n.id(), i);
                    // Removes any earlier modifier with this id first, so adding it again never
                    // stacks; at level 0 this alone clears the effect.
                    inst.m_22120_(id);
                    if (lvl > 0) {
                        // Level scales the amount.
                        inst.m_22118_(new AttributeModifier(id,
                                "ssriftbound skill " + t.id() + "/" + n.id(),
                                fx.amount() * lvl, op(fx.operation())));
                    }
                }
            }
        }
        // Mastery passives are applied after the tree.
        Mastery.apply(p);
        // A lower max health caps the current value.
        if (p.m_21223_() > p.m_21233_()) {
            // Runs after all modifiers so health never stays above a lowered maximum, such as
            // after a respec.
            p.m_21153_(p.m_21233_());
        }
    }
}
