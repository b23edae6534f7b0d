/*
 * Gives a player two abilities. The first forges the held item into a memory, or unmakes a held
 * memory while sneaking. The second, Arsenal, is a timed state stored as an end time per player
 * UUID. onMeleeHit reads that state: hits with an ordinary item lose a share of their damage, and
 * hits with a memory gain a multiplier and heal the attacker while Arsenal runs. onLogout removes
 * the player's entry from the static map.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.memory.CraftedMemories;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.Unmaking;
import com.talnolix.notice.Notices;
import com.talnolix.quest.Quests;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Memory Crafter — forges a held item into a memory in-world. Its Arsenal
 *  ability makes hits with a held memory deal bonus damage and heal you.
 *  Hits with ordinary (non-memory) items are weakened. */
public class MemoryCrafter implements AspectBehavior {
    /** Arsenal: player UUID → game time the effect ends. */
    private static final Map<UUID, Long> ARSENAL_UNTIL = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Slot 0 forges; every other slot value, not just 1, starts Arsenal.
        return slot == 0 ? forge(sp, data, a) : arsenal(sp, a);
    }

    /** Sneak with a memory: unmake it. Otherwise: forge the held item into
     *  a memory and summon it unless it went to the vault. */
    private boolean forge(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ItemStack held = sp.m_21205_();
        ServerLevel lvl = sp.m_284548_();
        // Checked first so that sneaking with a memory offers it for unmaking instead of forging
        // it again.
        if (sp.m_6144_() && MemoryDef.isMemory(held)) {
            Unmaking.offerHeld(sp, held);
            return false;
        }
        if (!CraftedMemories.canCraft(held)) {
            Spell.whisper(sp, "aspect.shadowslave.memory_crafter.unfit");
            return false;
        }
        // Forged carries the new entry and whether it went to the vault instead of the soul's
        // memories.
        CraftedMemories.Forged forged = CraftedMemories.forge(sp, held);
        MemoryEntry entry = forged.entry();

        // tutorial + quest progress
        Guide.grant(sp, "crafted_memory");
        Quests.event(sp, "memory_forged");

        // The notice is sent before the held stack is reduced by one.
        Notices.memory(sp, entry, forged.inVault(), true);
        held.m_41774_(1);
        lvl.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 60, 0.5, 0.7, 0.5, 1);
        lvl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 15, 0.3, 0.5, 0.3, 0.05);
        lvl.m_5594_(null, sp.m_20183_(), SoundEvents.f_12471_, SoundSource.PLAYERS, 1.0f, 0.7f);
        sp.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 1.2f);
        if (forged.inVault()) {
            Spell.say(sp, "aspect.shadowslave.memory_crafter.forged_vault", entry.displayName());
        } else {
            Spell.say(sp, "aspect.shadowslave.memory_crafter.forged", entry.displayName());
            // The index is looked up again by entry id. It is -1 when there is no soul data or the
            // id is not found, and in that case no summon happens.
            int idx = SoulDataHelper.get(sp)
                    .map(d -> d.getMemories().indexOf(d.findMemory(entry.id))).orElse(-1);
            if (idx >= 0) Memories.summon(sp, idx);
        }
        return true;
    }

    /** Arsenal: for the duration, hits with a held memory deal bonus damage
     *  and heal you. */
    private boolean arsenal(ServerPlayer sp, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 300);
        // Recasting replaces the end time instead of extending it.
        ARSENAL_UNTIL.put(sp.m_20148_(), sp.m_9236_().m_46467_() + ticks);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                30, 0.6, 0.8, 0.6, 0.03);
        sp.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 1f, 1.3f);
        // The seconds shown are ticks / 20 with integer division: the default 300 gives 15, and
        // 310 would also give 15.
        Spell.whisper(sp, "aspect.shadowslave.memory_crafter.arsenal", ticks / 20);
        return true;
    }

    private static boolean arsenalActive(ServerPlayer sp) {
        Long until = ARSENAL_UNTIL.get(sp.m_20148_());
        // Active while the game time is strictly before the stored end; no entry means inactive.
        return until != null && sp.m_9236_().m_46467_() < until;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float dmg, AspectTuning tuning) {
        ItemStack held = sp.m_21205_();
        if (!MemoryDef.isMemory(held)) {
            // ordinary items are penalised; bare hands are not
            return held.m_41619_() ? dmg : dmg * (1f - tuning.flaw().getFloat("ordinary_penalty", 0.25f));
        }
        // A memory hit outside Arsenal is neither boosted nor penalised.
        if (!arsenalActive(sp)) return dmg;
        sp.m_284548_().m_8767_(ParticleTypes.f_123745_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                8, 0.2, 0.3, 0.2, 0.03);
        // The heal and the bonus come from the secondary parameters, not the flaw parameters used
        // above.
        sp.m_5634_(tuning.secondary().getFloat("heal_per_hit", 1.0f));
        // The bonus is a multiplier, not a flat amount: 10 damage with the default 0.4 becomes 14.
        return dmg * (1f + tuning.secondary().getFloat("damage_bonus", 0.4f));
    }

    @Override
    public void onLogout(ServerPlayer sp) { ARSENAL_UNTIL.remove(sp.m_20148_()); }
}
