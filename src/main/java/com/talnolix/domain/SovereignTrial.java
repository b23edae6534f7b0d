/*
 * Runs the staged trial through which a player founds a Domain, keeping all its state in one trial
 * tag inside the shared Domains data. begin checks eligibility and writes the tag at stage 1, and
 * onDeath counts kills until stage 2. tribute takes the payment and moves to stage 3. The tick
 * handler then spawns the challenger while the player stands in the seat region, and the
 * challenger's death calls found, which records the Domain and removes the tag. The tick handler
 * also removes a trial older than LAPSE, and a non-empty who field is what marks a trial as
 * running.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.citadel.CitadelInfo;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The trial a Supreme player goes through to found a Domain of their own,
 * seated at one of their citadels:
 *
 *   1. slay {@link #KILLS} creatures in the seat region
 *   2. pay a tribute of {@link #CRYSTALS} corrupted soul crystals and
 *      {@link #COINS} coins
 *   3. slay the challenger that appears in the seat region
 *
 * Only one trial runs at a time, and it lapses after {@link #LAPSE} ticks.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SovereignTrial {

    private SovereignTrial() {}

    static final int KILLS = 50;
    static final int CRYSTALS = 3;
    static final long COINS = 5000L;
    /**
     * The lapse test is strict, so a trial is removed once more than 168,000 ticks have passed
     * since started. It is checked only every 40 ticks.
     */
    static final long LAPSE = 168_000L; // seven in-game days
    /**
     * Entity tag used both to find a living challenger before spawning and to recognise its death.
     */
    static final String CHALLENGER = "shadowslave_domain_challenger";

    static CompoundTag trial(MinecraftServer server) {
        // With no trial stored this yields an empty tag, whose who reads as the empty string.
        return Domains.Data.get(server).extra.m_128469_("trial");
    }

    static boolean running(MinecraftServer server) {
        return !trial(server).m_128461_("who").isEmpty();
    }

    static Rank rankOf(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /** The domain a player founded, if any. */
    @Nullable
    public static String foundedBy(MinecraftServer server, UUID who) {
        // Scans for a founder string equal to the UUID string and returns that Domain id, or null
        // if the player founded none.
        for (var e : Domains.Data.get(server).founded.entrySet())
            if (e.getValue().m_128461_("founder").equals(who.toString()))
                return e.getKey();
        return null;
    }

    // ---- beginning ------------------------------------------------------------

    public static int begin(ServerPlayer sp, String name) {
        var server = sp.f_8924_;
        // Checks stop at the first failure, in this order: feature enabled, rank at least SUPREME,
        // no Domain founded by this player yet, founded count below the configured maximum, and no
        // trial running for anyone.
        if (!SoulConfig.DOMAINS_PLAYER.get())
            return Domains.fail(sp, "domain.shadowslave.found_off");
        if (!rankOf(sp).atLeast(Rank.SUPREME))
            return Domains.fail(sp, "domain.shadowslave.found_rank");
        if (foundedBy(server, sp.m_20148_()) != null)
            return Domains.fail(sp, "domain.shadowslave.found_already");
        if (Domains.Data.get(server).founded.size()
                >= SoulConfig.DOMAINS_PLAYER_MAX.get())
            return Domains.fail(sp, "domain.shadowslave.found_full");
        if (running(server))
            return Domains.fail(sp, "domain.shadowslave.found_busy");
        // The name is trimmed first, so the 3 to 32 character limit (inclusive) applies to the
        // trimmed text.
        name = name.trim();
        if (name.length() < 3 || name.length() > 32)
            return Domains.fail(sp, "domain.shadowslave.found_name");
        // the seat: one of your own citadels, never Bastion or Ravenheart
        List<String> mine = CitadelInfo.ownedBy(sp);
        String seat = null;
        // The loop never breaks, so the last qualifying citadel becomes the seat: a list of A,
        // Bastion, B gives B.
        for (String r : mine)
            if (!r.equals(Regions.BASTION.id().m_135815_())
                    && !r.equals(Regions.RAVENHEART.id().m_135815_()))
                seat = r;
        if (seat == null)
            return Domains.fail(sp, "domain.shadowslave.found_citadel");

        // who holds the UUID string tested by running and mine. The trial starts at stage 1 with
        // zero kills, and started is the game time the lapse check measures from.
        CompoundTag t = new CompoundTag();
        t.m_128359_("who", sp.m_20149_());
        t.m_128359_("name", name);
        t.m_128359_("seat", seat);
        t.m_128405_("stage", 1);
        t.m_128405_("kills", 0);
        t.m_128356_("started", server.m_129783_().m_46467_());
        Domains.Data.get(server).extra.m_128365_("trial", t);
        Domains.Data.get(server).m_77762_();
        sp.m_213846_(Component.m_237110_("domain.shadowslave.trial_begun", name)
                .m_130940_(ChatFormatting.GOLD));
        show(sp);
        // Everyone else online is told of the trial; the player already got their own message and
        // the stage text from show.
        for (var p : server.m_6846_().m_11314_())
            if (p != sp) p.m_213846_(Component.m_237110_("domain.shadowslave.trial_news",
                    sp.m_5446_(), name).m_130940_(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    static boolean mine(ServerPlayer sp) {
        return trial(sp.f_8924_).m_128461_("who").equals(sp.m_20149_());
    }

    public static int show(ServerPlayer sp) {
        CompoundTag t = trial(sp.f_8924_);
        // Only the trial's player gets the text. The key is trial_stage_ plus the stage number,
        // and every stage receives the same arguments: seat, kills, KILLS, CRYSTALS and the
        // formatted coin amount.
        if (!mine(sp)) return Domains.fail(sp, "domain.shadowslave.trial_none");
        Region seat = Regions.byId(TalnoLix.id(t.m_128461_("seat")));
        Component where = seat == null ? Component.m_237113_(t.m_128461_("seat"))
                : Component.m_237115_(seat.nameKey());
        sp.m_213846_(Component.m_237110_("domain.shadowslave.trial_stage_" + t.m_128451_("stage"),
                where, t.m_128451_("kills"), KILLS, CRYSTALS, Currency.COINS.amount(COINS))
                .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /** The tribute: crystals from the inventory and coins from the wallet. */
    public static int tribute(ServerPlayer sp) {
        CompoundTag t = trial(sp.f_8924_);
        if (!mine(sp) || t.m_128451_("stage") != 2)
            return Domains.fail(sp, "domain.shadowslave.trial_not_now");
        // Crystals are counted across the main inventory before anything is taken. Both crystals
        // and coins must suffice, so a player who is short loses nothing.
        int have = 0;
        for (ItemStack s : sp.m_150109_().f_35974_)
            if (s.m_150930_(ModItems.CORRUPTED_SOUL_CRYSTAL.get())) have += s.m_41613_();
        if (have < CRYSTALS || Wallet.balance(sp, Currency.COINS) < COINS)
            return Domains.fail(sp, "domain.shadowslave.trial_poor");
        // Coins are taken first, then crystals stack by stack: stacks of 2 and 5 lose 2 and then
        // 1, leaving the second with 4.
        Wallet.take(sp, Currency.COINS, COINS);
        int left = CRYSTALS;
        for (ItemStack s : sp.m_150109_().f_35974_) {
            if (left <= 0) break;
            if (!s.m_150930_(ModItems.CORRUPTED_SOUL_CRYSTAL.get())) continue;
            int n = Math.min(left, s.m_41613_());
            s.m_41774_(n);
            left -= n;
        }
        // Stage 3 is what makes the tick handler start spawning the challenger.
        t.m_128405_("stage", 3);
        Domains.Data.get(sp.f_8924_).m_77762_();
        sp.m_213846_(Component.m_237115_("domain.shadowslave.trial_paid")
                .m_130940_(ChatFormatting.GOLD));
        show(sp);
        return 1;
    }

    // ---- the Domain itself -----------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only mob deaths on the server side, with a server present, are handled.
        if (!(event.getEntity() instanceof Mob m) || m.m_9236_().m_5776_()
                || m.m_20194_() == null) return;
        var server = m.m_20194_();
        CompoundTag t = trial(server);
        if (t.m_128461_("who").isEmpty()) return;
        // A tagged challenger's death founds the Domain only at stage 3 and only if the trial's
        // player is online; otherwise the trial stays as it was.
        if (m.m_19880_().contains(CHALLENGER)) {
            // the challenger fell: found the Domain
            ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(t.m_128461_("who")));
            if (sp != null && t.m_128451_("stage") == 3)
                found(server, sp, t.m_128461_("name"), t.m_128461_("seat"));
            return;
        }
        // A kill counts only at stage 1, when the source's entity is the trial's own player and
        // the mob is known to Creatures. The player, not the mob, must stand in the seat region.
        if (t.m_128451_("stage") != 1) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp) || !mine(sp)) return;
        if (Creatures.def(m) == null) return;
        Region r = Regions.of(sp);
        if (r == null || !r.id().m_135815_().equals(t.m_128461_("seat"))) return;
        t.m_128405_("kills", t.m_128451_("kills") + 1);
        // At 50 kills the stage becomes 2 and the player sees the tribute text. Later kills are
        // not counted, since the stage is no longer 1.
        if (t.m_128451_("kills") >= KILLS) {
            t.m_128405_("stage", 2);
            show(sp);
        }
        // Marked dirty on every counted kill so progress is saved.
        Domains.Data.get(server).m_77762_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs every 40 ticks, at tick offset 29, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 29) return;
        var server = event.getServer();
        CompoundTag t = trial(server);
        if (t.m_128461_("who").isEmpty()) return;
        // lapsing
        if (server.m_129783_().m_46467_() - t.m_128454_("started") > LAPSE) {
            Domains.Data.get(server).extra.m_128473_("trial");
            Domains.Data.get(server).m_77762_();
            TalnoLix.LOGGER.info("Shadow Slave: a Sovereign's Trial lapsed");
            return;
        }
        // At stage 3 the player must be online, in the dream dimension and inside the seat region.
        // challenger spawns one only when none is alive, so a challenger that is gone is replaced
        // on a later check.
        if (t.m_128451_("stage") != 3) return;
        ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(t.m_128461_("who")));
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (sp == null || dream == null || sp.m_9236_() != dream) return;
        Region r = Regions.of(sp);
        if (r != null && r.id().m_135815_().equals(t.m_128461_("seat")))
            challenger(dream, sp, t);
    }

    /** Spawns the Gate Lord challenger next to the player, unless one is already alive. */
    static void challenger(ServerLevel dream, ServerPlayer sp, CompoundTag t) {
        // Scans every entity in the dream level; one living tagged challenger is enough to skip
        // spawning.
        for (Entity e : dream.m_8583_())
            if (e.m_19880_().contains(CHALLENGER) && e.m_6084_()) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                .getValue(TalnoLix.id("gate_lord"));
        // If gate_lord is not registered or does not produce a Mob, nothing is spawned and no
        // message is sent.
        Entity e = type == null ? null : type.m_20615_(dream);
        if (!(e instanceof Mob m)) return;
        // Placed six blocks along +x from the player's block, centred on that block, at the
        // player's exact height.
        BlockPos at = sp.m_20183_().m_7918_(6, 0, 0);
        m.m_7678_(at.m_123341_() + 0.5, sp.m_20186_(), at.m_123343_() + 0.5, 0, 0);
        // The CHALLENGER tag is what onDeath and the alive check look for.
        m.m_20049_(CHALLENGER);
        m.m_20049_("shadowslave.gate_called");
        m.m_6593_(Component.m_237115_("domain.shadowslave.challenger")
                .m_130940_(ChatFormatting.GOLD));
        m.m_20340_(true);
        m.m_21530_();
        dream.m_7967_(m);
        // The two attributes are set to 800 and 18 after the mob is added. Health is then filled
        // to the maximum, so the mob starts at full health under the new value.
        AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(800.0);
        AttributeInstance dmg = m.m_21051_(Attributes.f_22281_);
        if (dmg != null) dmg.m_22100_(18.0);
        m.m_21153_(m.m_21233_());
        // The challenger targets the player, and a sound plays at the spawn spot.
        m.m_6710_(sp);
        dream.m_5594_(null, at, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 2f, 1f);
        sp.m_213846_(Component.m_237115_("domain.shadowslave.challenger_comes")
                .m_130940_(ChatFormatting.RED));
    }

    /** Founds the Domain, ends the trial and makes the founder its champion. */
    public static String found(MinecraftServer server, ServerPlayer sp, String name, String seat) {
        // found makes no checks of its own; onDeath calls it only at stage 3 with the player
        // online. The id is p_ plus the first eight characters of the UUID string, so 1a2b3c4d-...
        // gives p_1a2b3c4d.
        String id = "p_" + sp.m_20149_().substring(0, 8);
        CompoundTag f = new CompoundTag();
        f.m_128359_("name", name);
        f.m_128359_("founder", sp.m_20149_());
        f.m_128359_("founderName", sp.m_36316_().getName());
        f.m_128359_("seat", seat);
        f.m_128356_("foundedAt", server.m_129783_().m_46467_());
        // Influence.scores reads the seat to add SEAT. foundedBy and the sovereign buff both
        // compare against founder.
        Domains.Data d = Domains.Data.get(server);
        d.founded.put(id, f);
        // Removing trial clears who, so running turns false and another player can begin.
        d.extra.m_128473_("trial");
        d.m_77762_();
        // The founder's own Domain record switches to the new id, with the CHAMPION standing's
        // points and the current time.
        var r = Domains.record(sp);
        r.m_128359_("id", id);
        r.m_128405_("rep", Domains.Standing.CHAMPION.points);
        r.m_128356_("since", server.m_129783_().m_46467_());
        Component msg = Component.m_237110_("domain.shadowslave.founded",
                sp.m_5446_(), name)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (var p : server.m_6846_().m_11314_()) p.m_213846_(msg);
        sp.m_213846_(Component.m_237110_("domain.shadowslave.founded_id", id)
                .m_130940_(ChatFormatting.GRAY));
        Influence.checkBorders(server); // announces the seat region's new ruler
        TalnoLix.LOGGER.info("Shadow Slave: {} founded the Domain {} ({}) at {}",
                sp.m_36316_().getName(), name, id, seat);
        return id;
    }
}
