package com.talnolix.memory;

import com.talnolix.item.MemoryArmorItem;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.util.Guide;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Full-set bonuses — four matching memory armor pieces wake the set's effects.
 *
 * <p>Matching means sharing a memory id. The bonus needs the owner's soul to
 * know the id (it's a living memory, not a costume). Each set resolves to its
 * own effect layout. Reapplied from the player tick at a 50-tick duration so it
 * fades within seconds of taking the armor off.
 */
public final class ArmorSets {

    private ArmorSets() {}

    /**
     * Only the four armor slots are checked; hands and curios never count toward a set.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** The shared memory id if the player is wearing a matching four-piece set. */
    @Nullable
    public static ResourceLocation fullSet(ServerPlayer sp) {
        ResourceLocation id = null;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = sp.m_6844_(slot);
            // A slot that is empty or holds non-memory armor ends the check immediately.
            if (!(stack.m_41720_() instanceof MemoryArmorItem)) return null;
            ResourceLocation piece = MemoryDef.memoryId(stack);
            // All four pieces must carry the same non-null memory id; the first piece sets the id
            // the rest must match.
            if (piece == null || (id != null && !id.equals(piece))) return null;
            id = piece;
        }
        return id;
    }

    /** Is the player wearing a full living set whose bonus is this one? */
    public static boolean wearsBonus(ServerPlayer sp, String bonus) {
        ResourceLocation id = fullSet(sp);
        if (id == null) return false;
        var def = MemoryLoader.get(id);
        // The set must also be known to the wearer's soul, so a borrowed or looted set grants
        // nothing.
        return def != null && def.set() != null && bonus.equals(def.set().bonus())
                && SoulDataHelper.get(sp).map(d -> d.findMemory(id) != null).orElse(false);
    }

    /** Called from the player tick (server side). */
    static void tick(ServerPlayer sp, SoulData data) {
        ResourceLocation id = fullSet(sp);
        if (id == null) return;
        MemoryDef def = MemoryLoader.get(id);
        MemoryEntry entry = data.findMemory(id);
        // A set whose definition lacks set data, or whose memory the player does not hold, yields
        // no bonus and no guide grant.
        if (def == null || def.set() == null || entry == null) return;
        Guide.grant(sp, "full_set");

        int amp = entry.tier >= 3 ? 1 : 0; // tier 3+ raises the amplifier
        // "Dark" means a raw brightness below 8 at the player's block position.
        boolean dark = sp.m_9236_().m_46803_(sp.m_20183_()) < 8;
        switch (def.set().bonus()) {
            case "carapace" -> {
                give(sp, MobEffects.f_19606_, amp);
            }
            case "night" -> {
                // This uses a 260-tick duration, longer than the usual 50-tick refresh.
                give(sp, MobEffects.f_19611_, 0, 260);
                if (dark) give(sp, MobEffects.f_19596_, amp);
                if (dark && sp.m_6144_() && entry.tier >= 3) give(sp, MobEffects.f_19609_, 0);
            }
            case "woven" -> {
                give(sp, MobEffects.f_19621_, amp);
                // This extra effect triggers only while the accumulated fall distance exceeds 3
                // blocks.
                if (sp.f_19789_ > 3.0f) give(sp, MobEffects.f_19591_, 0);
            }
            case "starstep" -> {
                give(sp, MobEffects.f_19603_, amp);
                give(sp, MobEffects.f_19596_, amp);
            }
            case "sentinel" -> {
                give(sp, MobEffects.f_19606_, amp);
                give(sp, MobEffects.f_19608_, 0);
                // Below half health at tier 3 or higher, this grants a 200-tick effect at
                // amplifier 1, but only when that effect is not already active, so it is not
                // reapplied every tick.
                if (entry.tier >= 3 && sp.m_21223_() < sp.m_21233_() / 2f
                        && !sp.m_21023_(MobEffects.f_19617_)) {
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, true, false, true));
                }
            }
            case "keeper" -> {
                give(sp, MobEffects.f_19611_, 0, 260);
                // mark the hostiles within 16 blocks
                for (Mob m : sp.m_9236_().m_6443_(Mob.class,
                        sp.m_20191_().m_82400_(16.0),
                        candidate -> candidate instanceof Enemy)) {
                    // The mark lasts 40 ticks, so a mob that leaves the 16-block box loses it
                    // within about two seconds.
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, true, false));
                }
            }
            case "red_wake" -> {
                give(sp, MobEffects.f_19608_, 0, 260);
                give(sp, MobEffects.f_19606_, amp);
                if (entry.tier >= 3) give(sp, MobEffects.f_19600_, 0);
                if (sp.m_20069_()) give(sp, MobEffects.f_19593_, 0);
            }
            case "motley" -> {
                give(sp, MobEffects.f_19596_, amp);
                give(sp, MobEffects.f_19621_, amp);
                give(sp, MobEffects.f_19603_, 0);
                if (sp.m_6144_() && entry.tier >= 3) give(sp, MobEffects.f_19609_, 0);
            }
            default -> { }
        }
    }

    private static void give(ServerPlayer sp, MobEffect effect, int amp) {
        // Most effects last 50 ticks and are reapplied each tick, so they fade soon after the set
        // is removed.
        give(sp, effect, amp, 50);
    }

    private static void give(ServerPlayer sp, MobEffect effect, int amp, int ticks) {
        sp.m_7292_(new MobEffectInstance(effect, ticks, amp, true, false, true));
    }
}
