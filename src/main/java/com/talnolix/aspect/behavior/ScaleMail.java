/*
 * Tracks, per player, when a scale mail wearer last dealt or took a blow, and turns that into
 * periodic actions. The tick handler passes only when f_19797_ is a multiple of 20, keeps a
 * passive effect on the wearer and, while the last blow is within FIGHT_WINDOW, counts Mail.clock
 * up to every(tier) before calling boost or divide. The hurt handler stamps lastFight for both
 * sets, makes a Vermilion wearer strike back at melee attackers, and spends the charge that boost
 * sets on the wearer's next qualifying hit. State lives in MAILS and is dropped on logout.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.memory.ArmorSets;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.SoulDataHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The two scale mail armor sets: Vermilion Scale Mail burns attackers and
 * charges a doubled melee strike, Argent Scale Mail weakens the nearest enemy
 * and grants absorption. While in a fight, each set acts periodically; higher
 * memory tiers shorten the wait between actions.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class ScaleMail {
    public static final ResourceLocation VERMILION = TalnoLix.id("vermilion_scale_mail");
    public static final ResourceLocation ARGENT = TalnoLix.id("argent_scale_mail");
    /**
     * With 200, a blow at game time 1000 keeps the mail active through time 1200.
     */
    private static final int FIGHT_WINDOW = 200;  // ticks after the last blow during which the mail stays active
    /**
     * Dust colour and size for the line drawn from the target to the wearer in divide.
     */
    private static final DustParticleOptions SILVER = new DustParticleOptions(new Vector3f(0.6f, 0.82f, 1f), 1.2f);

    /**
     * Per-player state: game time of the last blow, seconds counted toward the next action, and
     * whether a Vermilion strike is charged; lastFight starts far in the past so a new entry
     * counts as out of fight.
     */
    private static final class Mail {
        long lastFight = -10_000;
        int clock;
        boolean boosted;
    }

    /**
     * Keyed by player UUID; entries appear on first use through mail() and are removed in
     * onLogout.
     */
    private static final Map<UUID, Mail> MAILS = new HashMap<>();

    private ScaleMail() {}

    private static Mail mail(ServerPlayer player) {
        // Creates the entry lazily, so callers can always write to the result.
        return MAILS.computeIfAbsent(player.m_20148_(), id -> new Mail());
    }

    /** Which mail, if either, the player wears as a full set. */
    private static ResourceLocation worn(ServerPlayer player) {
        ResourceLocation set = ArmorSets.fullSet(player);
        // Returns null for any other set or none, which callers read as no mail worn.
        return VERMILION.equals(set) || ARGENT.equals(set) ? set : null;
    }

    /** Whether {@code player} wears the named mail as a full set. */
    static boolean wearsOwn(ServerPlayer player, boolean vermilion) {
        // Compares with the full-set id directly, so wearing the other mail gives false.
        return (vermilion ? VERMILION : ARGENT).equals(ArmorSets.fullSet(player));
    }

    /** Tier of the mail's memory, clamped to 1..4; 1 when no memory is found. */
    private static int tier(ServerPlayer player, ResourceLocation id) {
        MemoryEntry memory = SoulDataHelper.get(player).map(data -> data.findMemory(id)).orElse(null);
        // A stored tier of 0 becomes 1 and 6 becomes 4.
        return memory == null ? 1 : Math.max(1, Math.min(4, memory.tier));
    }

    /** Seconds in a fight between actions: 10 at tier 1 down to 4 at tier 4. */
    private static int every(int tier) {
        // Tier 2 gives 8 and tier 3 gives 6.
        return 12 - 2 * tier;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, on END, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Passing only on multiples of 20 makes each clock step one of the seconds every()
        // measures.
        if (player.f_19797_ % 20 != 0 || !player.m_6084_()) return;
        ResourceLocation set = worn(player);
        if (set == null) {
            // Uses get rather than mail() so players who never wore mail get no entry; clearing
            // boosted means a pending charge is lost when the set comes off.
            Mail mail = MAILS.get(player.m_20148_());
            if (mail != null) { mail.clock = 0; mail.boosted = false; }
            return;
        }
        int tier = tier(player, set);
        Mail mail = mail(player);
        boolean vermilion = set.equals(VERMILION);
        if (vermilion) give(player, MobEffects.f_19607_, 0);
        else if (player.f_19789_ > 3) give(player, MobEffects.f_19591_, 0);         // only while falling

        long now = player.m_9236_().m_46467_();
        // Since lastFight starts at -10000, a fresh entry is out of fight for any non-negative
        // game time.
        if (now - mail.lastFight > FIGHT_WINDOW) { mail.clock = 0; return; }        // only in a fight
        // Incremented before the check: at tier 1 the action fires on the tenth in-fight pass,
        // then the clock restarts.
        if (++mail.clock < every(tier)) return;
        mail.clock = 0;
        if (vermilion) boost(player, mail);
        else divide(player, tier);
    }

    /** Vermilion: charges the next melee hit. */
    private static void boost(ServerPlayer player, Mail mail) {
        // A pending charge is kept as is, with no repeated particles or message until onHurt
        // spends it.
        if (mail.boosted) return;
        mail.boosted = true;
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                20, 0.4, 0.7, 0.4, 0.04);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1f, 1.3f);
        player.m_5661_(Component.m_237115_("memory.shadowslave.scale_mail.boost")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
    }

    /** Argent: debuffs the nearest enemy and grants the wearer absorption. */
    private static void divide(ServerPlayer player, int tier) {
        // Picks whichever entity from Ascended.enemies around the wearer, radius argument 10.0,
        // has the smallest m_20280_ value to the wearer.
        LivingEntity target = Ascended.enemies(player, player.m_20182_(), 10.0)
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
        // With no candidate nothing happens, though the caller has already reset the clock.
        if (target == null) return;
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), player);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 100, 1), player);
        // Raised by 2 per tier, capped at 4 per tier, never lowered: at tier 2, 3 becomes 7, 7
        // becomes 8, and 10 stays 10.
        player.m_7911_(Math.max(player.m_6103_(), Math.min(4f * tier, player.m_6103_() + 2f * tier)));  // siphoned return
        ServerLevel level = player.m_284548_();
        // Runs from the target's mid-height to one block above the wearer.
        Ascended.line(level, target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0),
                player.m_20182_().m_82520_(0, 1, 0), SILVER);
        level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2,
                target.m_20189_(), 12, 0.3, 0.4, 0.3, 0.02);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2f, 0.8f);
        player.m_5661_(Component.m_237110_("memory.shadowslave.scale_mail.divide", target.m_5446_())
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    private static void give(ServerPlayer player, MobEffect effect, int amplifier) {
        // Duration 50 outlasts the 20-tick step between passes, so the effect stays unbroken while
        // the set is worn and lapses soon after it comes off.
        player.m_7292_(new MobEffectInstance(effect, 50, amplifier, true, false, true));
    }

    private static boolean melee(DamageSource source) {
        // Only these two damage types count as melee for the strike-back.
        return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        long now = event.getEntity().m_9236_().m_46467_();

        // Vermilion: melee attackers are set on fire and hurt back
        if (event.getEntity() instanceof ServerPlayer player
                && source.m_7639_() instanceof LivingEntity attacker && attacker != player) {
            ResourceLocation set = worn(player);
            if (set != null) {
                // Either mail is marked in a fight whenever its wearer is hurt by another living
                // entity.
                mail(player).lastFight = now;
                // Requiring the direct source to be the attacker itself limits the strike-back to
                // blows it deals in person.
                if (set.equals(VERMILION) && melee(source) && source.m_7640_() == attacker) {
                    int tier = tier(player, set);
                    // At tier 3 this passes 5 here and 4 to Ascended.hit.
                    attacker.m_20254_(2 + tier);
                    Ascended.hit(player, attacker, 1 + tier);           // bursting burn
                    player.m_284548_().m_8767_(ParticleTypes.f_123744_, attacker.m_20185_(),
                            attacker.m_20186_() + attacker.m_20206_() / 2, attacker.m_20189_(),
                            8, 0.3, 0.4, 0.3, 0.02);
                }
            }
        }

        // Second half: the causing entity is a server player hurting someone else, so a player
        // hurting a player can pass both halves.
        if (!(source.m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
        ResourceLocation set = worn(player);
        if (set == null) return;
        Mail mail = mail(player);
        mail.lastFight = now;
        // The charge is spent only by a Vermilion wearer on type f_268464_, a narrower test than
        // melee(); any other hit leaves it pending.
        if (!set.equals(VERMILION) || !mail.boosted || !source.m_276093_(DamageTypes.f_268464_)) return;
        mail.boosted = false;
        int tier = tier(player, set);

        LivingEntity target = event.getEntity();
        // A 6-point hit becomes 12.
        event.setAmount(event.getAmount() * 2f);
        target.m_20254_(4);
        Vec3 center = target.m_20182_();
        for (LivingEntity enemy : Ascended.enemies(player, center, 2.5)) {
            // The struck target already takes the doubled hit, so the splash skips it.
            if (enemy == target) continue;
            Ascended.hit(player, enemy, 2 + tier);
            enemy.m_20254_(3);                                         // sets nearby enemies on fire
        }
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 30, 1.2, 0.5, 1.2, 0.06);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A returning player then starts with a fresh Mail that is out of fight and uncharged.
        MAILS.remove(event.getEntity().m_20148_());
    }
}
