/*
 * Dispatches five abilities by slot: binding, empowering or unmaking the held item, opening the
 * inscription bench, two party support abilities, and a timed Masterwork state. Masterwork and
 * Grand Feast each record an end time on the game clock per player UUID in static maps, which
 * masterwork and freeProvisions read and onLogout clears. onMeleeHit cuts damage for held items
 * that carry no inscription, and tickSecond shows particles while Masterwork lasts. isArtisan lets
 * other classes in the package test a player's aspect.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.artisan.Inscription;
import com.talnolix.artisan.Inscriptions;
import com.talnolix.artisan.Provisions;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.Unmaking;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.OpenInscribePacket;
import com.talnolix.notice.Notices;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Memory Artisan — binds held items into provision memories, empowers or
 * unmakes memories, opens the inscription bench, and supports the party
 * through Banquet, Masterwork and Grand Feast. Strikes with an
 * uninscribed item are weakened.
 */
public class MemoryArtisan implements AspectBehavior {
    /**
     * Maps a player UUID to the game time at which Masterwork ends. The map is static, so every
     * instance shares it, and an entry stays until onLogout removes it.
     */
    private static final Map<UUID, Long> MASTERWORK = new HashMap<>();
    /**
     * Same layout for Grand Feast's end time; grandFeast sets it and only freeProvisions reads it.
     */
    private static final Map<UUID, Long> FEAST = new HashMap<>();

    public static boolean masterwork(ServerPlayer sp) {
        Long end = MASTERWORK.get(sp.m_20148_());
        // The comparison is strictly less-than: started at time 1000 with the default 600,
        // Masterwork is active through 1599 and off from 1600. An absent entry means inactive.
        return end != null && sp.m_9236_().m_46467_() < end;
    }
    /** True while Masterwork or Grand Feast is active. */
    public static boolean freeProvisions(ServerPlayer sp) {
        Long feast = FEAST.get(sp.m_20148_());
        // True if either timer is running, so Masterwork alone also makes provisions free.
        return masterwork(sp) || (feast != null && sp.m_9236_().m_46467_() < feast);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Slots outside 0 to 4 do nothing and return false.
        return switch (slot) {
            case 0 -> provision(sp, data, a);
            case 1 -> openBench(sp, data);
            case 2 -> banquet(sp, a);
            case 3 -> masterworkStart(sp, a);
            case 4 -> grandFeast(sp, a);
            default -> false;
        };
    }

    /** Sneak with a memory: unmake it. Sneak otherwise: empower the held
     *  item to the tier allowed by rank. Otherwise: bind the held item into
     *  a provision memory and summon it if it is among the soul's memories. */
    private boolean provision(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ItemStack held = sp.m_21205_();
        ServerLevel lvl = sp.m_284548_();
        // This test must come before the plain sneak branch, or sneaking with a memory would try
        // to empower it instead of offering it for unmaking.
        if (sp.m_6144_() && MemoryDef.isMemory(held)) {
            Unmaking.offerHeld(sp, held);
            return false;
        }
        if (sp.m_6144_()) {
            // The empowerment tier comes from the soul's rank; a false result from empower stops
            // here with a whisper, and nothing is spent.
            int tier = Provisions.empowerTier(data.getRank());
            if (!Provisions.empower(held, tier)) {
                Spell.whisper(sp, "aspect.shadowslave.memory_artisan.cant_empower");
                return false;
            }
            lvl.m_8767_(ParticleTypes.f_123748_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 20, 0.4, 0.4, 0.4, 0.05);
            lvl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11772_, SoundSource.PLAYERS, 1.0f, 1.3f);
            Spell.whisper(sp, "aspect.shadowslave.memory_artisan.empowered", held.m_41786_(),
                    Inscription.roman(tier));
            return true;
        }

        if (!Provisions.canBind(held)) {
            Spell.whisper(sp, "aspect.shadowslave.memory_artisan.unfit");
            return false;
        }
        MemoryEntry entry = Provisions.bind(sp, held);
        // A null entry ends the use without a message, and because the consume step comes after
        // it, the held stack is left untouched.
        if (entry == null) return false;
        held.m_41774_(1);

        lvl.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 50, 0.5, 0.7, 0.5, 1);
        lvl.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 1.4f);
        // The third argument is true when the entry is not among the soul's memories, which
        // matches the vault message chosen below.
        Notices.memory(sp, entry, !data.getMemories().contains(entry), true);
        if (data.getMemories().contains(entry)) {
            Spell.say(sp, "aspect.shadowslave.memory_artisan.bound", entry.displayName());
            // The entry's position in the memories list is the index passed to summon.
            Memories.summon(sp, data.getMemories().indexOf(entry));
        } else {
            Spell.say(sp, "aspect.shadowslave.memory_crafter.forged_vault", entry.displayName());
        }
        return true;
    }

    /** Opens the inscription bench with limits set by the soul's rank. */
    private boolean openBench(ServerPlayer sp, SoulData data) {
        // The level, slot count and own-crafting permission are each derived from the rank and
        // sent to the client.
        ModNetwork.sendToPlayer(
                new OpenInscribePacket(
                        Inscriptions.maxLevel(data.getRank()),
                        Inscriptions.maxSlots(data.getRank()),
                        Inscriptions.canCraftOwn(data.getRank())), sp);
        // Returns false after sending the packet, so this slot reports the same result as a failed
        // use.
        return false;
    }

    /** Banquet: feeds, heals and buffs every party member in range. */
    private boolean banquet(ServerPlayer sp, AspectTuning.Ability a) {
        // The radius is read as a float and widened to double. Food is read once, while
        // saturation, heal and effect durations are read again for each member.
        double r = a.getFloat("radius", 8f);
        int food = a.getInt("food", 8);
        // Each member gets food, a flat heal, and two effects at amplifier 1 lasting regen_ticks
        // (default 200) and absorption_ticks (default 1200). The sound plays once at the caster,
        // and true is returned even when no one is in range.
        for (ServerPlayer p : Ascended.party(sp, r)) {
            p.m_36324_().m_38707_(food, a.getFloat("saturation", 0.8f));
            p.m_5634_(a.getFloat("heal", 6f));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, a.getInt("regen_ticks", 200), 1));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, a.getInt("absorption_ticks", 1200), 1));
            sp.m_284548_().m_8767_(ParticleTypes.f_123750_,
                    p.m_20185_(), p.m_20186_() + 1.8, p.m_20189_(), 4, 0.4, 0.3, 0.4, 0);
        }
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12321_, SoundSource.PLAYERS, 1f, 0.8f);
        return true;
    }

    /** Starts Masterwork for the configured duration. */
    private boolean masterworkStart(ServerPlayer sp, AspectTuning.Ability a) {
        // Stores the current game time plus the duration; recasting overwrites the end time rather
        // than adding to it.
        MASTERWORK.put(sp.m_20148_(), sp.m_9236_().m_46467_() + a.getInt("duration", 600));
        sp.m_284548_().m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 80, 0.6, 0.8, 0.6, 1.2);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.2f, 0.8f);
        Spell.whisper(sp, "aspect.shadowslave.memory_artisan.masterwork");
        return true;
    }

    /** Grand Feast: the party in range is fed, cleansed and fully healed and
     *  gains lasting effects; provisions are free for the duration. */
    private boolean grandFeast(ServerPlayer sp, AspectTuning.Ability a) {
        int dur = a.getInt("duration", 1200);
        // The end time is stored before the loop, so provisions become free even if no party
        // member is in range.
        FEAST.put(sp.m_20148_(), sp.m_9236_().m_46467_() + dur);
        for (ServerPlayer p : Ascended.party(sp, a.getFloat("radius", 12f))) {
            p.m_36324_().m_38707_(20, 1.0f);
            // cleanse every harmful effect
            List<MobEffect> bad = new ArrayList<>();
            for (MobEffectInstance e : p.m_21220_())
                if (e.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                    bad.add(e.m_19544_());
            bad.forEach(p::m_21195_);
            p.m_21153_(p.m_21233_());
            // The first three effects last the full duration, the first at amplifier 3; the fourth
            // uses a fixed 200 ticks whatever the duration.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 3));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            sp.m_284548_().m_8767_(ParticleTypes.f_123767_,
                    p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.5, 0.8, 0.5, 0.3);
        }
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 1f, 0.7f);
        Spell.whisper(sp, "aspect.shadowslave.memory_artisan.feast");
        return true;
    }

    /** Strikes with an uninscribed item (or bare hands) are weakened;
     *  inscribed weapons hit at full strength. */
    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float dmg, AspectTuning tuning) {
        // Any non-empty inscription read from the held item means the hit keeps full damage.
        if (!Inscription.read(sp.m_21205_()).isEmpty()) return dmg;
        AspectTuning.Params flaw = tuning.flaw();
        // With no flaw parameters the penalty falls back to 0.2, so a 10 damage hit becomes 10 ×
        // 0.8 = 8.
        return dmg * (1f - (flaw == null ? 0.2f : flaw.getFloat("plain_penalty", 0.2f)));
    }

    @Override
    public void onLogout(ServerPlayer sp) { MASTERWORK.remove(sp.m_20148_()); FEAST.remove(sp.m_20148_()); }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // occasional particles while Masterwork is active
        if (!masterwork(sp) || sp.f_19797_ % 40 != 0) return;
        sp.m_284548_().m_8767_(ParticleTypes.f_123809_, sp.m_20185_(),
                sp.m_20186_() + 1.4, sp.m_20189_(), 6, 0.4, 0.4, 0.4, 0.6);
    }

    static boolean isArtisan(ServerPlayer sp) {
        // Returns false when the player has no soul data.
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.MEMORY_ARTISAN.equals(d.getAspect()))
                .orElse(false);
    }
}
