/*
 * Runs the southern evacuation, with all of its state kept in NBT under the campaign state's
 * "evac" compound. start spawns a player's convoy of tagged wandering traders, which follow him,
 * and records the convoy. The server tick calls tickConvoys once a second to count civilians who
 * reach the Falcon Scott yard, end convoys that are accounted for or out of time, and stage
 * ambushes. finish pays the helpers and retakes fallen outposts, while add raises the evacuated
 * count, turns crossed milestones into pending rewards, and lets deliver pay whoever is online.
 * The same count sets, through unlockedRegion, how far south players may go.
 */
package com.talnolix.south;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.npc.Npcs;
import com.talnolix.registry.ModItems;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Refugee convoys: survivors of southern outposts are led by a player to the quarantine yard at Falcon
 * Scott. Convoys are ambushed on the road, and the total evacuated count opens the southern regions.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Evacuation {

    /**
     * Scoreboard tag that marks a refugee trader; civilians, onDeath, onJoin and onInteract all
     * recognise civilians by it.
     */
    public static final String CIVILIAN_TAG = "shadowslave_south_civilian";
    /** Persistent-data key holding a civilian's convoy id and leader. */
    static final String CONVOY = "shadowslave_convoy";
    /**
     * Tag put on spawned ambushers: ambush counts tagged mobs nearby to cap them at four, and
     * onJoin gives tagged mobs their villager-hunting goal back.
     */
    static final String AMBUSH_TAG = "shadowslave_south_ambush";
    /**
     * 36000 ticks, which is 30 minutes at 20 ticks a second; tickConvoys ends any convoy whose age
     * exceeds this.
     */
    static final long CONVOY_TICKS = 24L * 1500L;

    static {
        // Handles talk with any NPC id carrying this prefix, which is the same prefix
        // placeSurvivors uses, so cutting it off leaves the outpost id: "south_survivors_abc"
        // gives "abc". An unknown id gets no reply at all.
        Npcs.onTalkPrefix("south_survivors_", (sp, id) -> {
            Campaign.Outpost o = Campaign.byId(id.substring("south_survivors_".length()));
            if (o == null) return;
            sp.m_213846_(Component.m_237110_("south.shadowslave.survivors_hello", o.name())
                    .m_130940_(ChatFormatting.YELLOW));
            offer(sp, o);
        });
    }

    private Evacuation() {}

    // ==================================================================================================
    // Counting
    // ==================================================================================================

    static CompoundTag evac(MinecraftServer server) {
        // Creates the "evac" compound on first use, so every caller gets a compound it can read
        // and write without checking for absence.
        CompoundTag c = Campaign.state(server);
        if (!c.m_128441_("evac")) c.m_128365_("evac", new CompoundTag());
        return c.m_128469_("evac");
    }

    /** How many civilians have been evacuated so far. */
    public static int count(MinecraftServer server) {
        // An absent "count" reads as 0, so a new world starts with nothing evacuated.
        return evac(server).m_128451_("count");
    }

    /** The milestones, in order: region 2 opens, region 3 opens, the final one. */
    public static int[] milestones() {
        // The values are read from config on every call, so a config change applies at once. Index
        // 0 opens region 2, index 1 opens region 3, and index 2 is the final milestone. The same
        // indices pick the reward in deliver and the message keys in milestone and report.
        return new int[] {SoulConfig.SOUTH_EVAC_REGION_2.get(), SoulConfig.SOUTH_EVAC_REGION_3.get(),
                SoulConfig.SOUTH_EVAC_FINAL.get()};
    }

    /** The furthest region players may enter: 1, 2, or 3 (all; also when region locks are off). */
    public static int unlockedRegion(MinecraftServer server) {
        // With locks off, every region counts as open, and onServerTick skips its border check.
        if (!SoulConfig.SOUTH_REGION_LOCKS.get()) return 3;
        int[] m = milestones();
        int c = count(server);
        // Only the first two milestones matter here. Example with milestones 50, 150, 300: a count
        // of 160 gives 3, 60 gives 2, and 10 gives 1.
        return c >= m[1] ? 3 : c >= m[0] ? 2 : 1;
    }
    // ==================================================================================================
    // Convoys
    // ==================================================================================================

    static ListTag convoys(MinecraftServer server) {
        // The list is created on first use. Its entries are convoy compounds, hence the compound
        // type id 10 when reading it and the casts to CompoundTag elsewhere.
        CompoundTag e = evac(server);
        if (!e.m_128441_("convoys")) e.m_128365_("convoys", new ListTag());
        return e.m_128437_("convoys", 10);
    }

    @Nullable
    static CompoundTag convoyOf(MinecraftServer server, UUID leader) {
        // A linear scan that returns the first match. start refuses a leader who already has a
        // convoy, so a leader has at most one.
        for (Tag t : convoys(server)) {
            if (((CompoundTag) t).m_128342_("leader").equals(leader)) return (CompoundTag) t;
        }
        return null;
    }

    @Nullable
    static CompoundTag convoyFor(MinecraftServer server, String outpost) {
        // start also refuses a second convoy for the same outpost, so this finds at most one.
        for (Tag t : convoys(server)) {
            if (((CompoundTag) t).m_128461_("outpost").equals(outpost)) return (CompoundTag) t;
        }
        return null;
    }

    public static int activeConvoys(MinecraftServer server) {
        // Finished convoys are removed in tickConvoys, so this counts only convoys still under
        // way.
        return convoys(server).size();
    }

    /** Called when an outpost falls: four to six survivors are left waiting there. */
    static void outpostFell(MinecraftServer server, Campaign.Outpost o) {
        CompoundTag t = Campaign.outpost(server, o.id());
        // The random value is 0 to 2, so 4 to 6 survivors wait; any earlier survivor count is
        // overwritten.
        t.m_128405_("survivors", 4 + server.m_129783_().f_46441_.m_188503_(3));
        Campaign.dirty(server);
        placeSurvivors(server, o);
    }

    /** Places the survivors' NPC at a built outpost that still has survivors waiting. */
    static void placeSurvivors(MinecraftServer server, Campaign.Outpost o) {
        CompoundTag t = Campaign.outpost(server, o.id());
        // No NPC goes up while the outpost is unbuilt or has no one waiting.
        if (!t.m_128471_("built") || t.m_128451_("survivors") <= 0) return;
        BlockPos c = Campaign.centre(server, o);
        // The NPC stands at offset (-2, 0, +2) from the outpost centre with yaw 180, under the
        // same id prefix the talk handler strips.
        Npcs.place(server, "south_survivors_" + o.id(), SouthernQuadrant.DIMENSION,
                c.m_7918_(-2, 0, 2), 180f, VillagerProfession.f_35585_,
                "south.shadowslave.npc.survivors", ChatFormatting.YELLOW);
    }

    /** Tells a player talking to the survivors whether a convoy can leave, with a button to start one. */
    static void offer(ServerPlayer sp, Campaign.Outpost o) {
        MinecraftServer server = sp.f_8924_;
        // An ongoing convoy from this outpost is reported before the waiting count is checked,
        // matching the order of checks in start.
        if (convoyFor(server, o.id()) != null) {
            sp.m_213846_(Component.m_237115_("south.shadowslave.convoy_underway").m_130940_(ChatFormatting.GRAY));
            return;
        }
        int n = waiting(server, o);
        if (n <= 0) {
            sp.m_213846_(Component.m_237115_("south.shadowslave.convoy_none_waiting").m_130940_(ChatFormatting.GRAY));
            return;
        }
        sp.m_213846_(Component.m_237110_("south.shadowslave.convoy_offer", n).m_130940_(ChatFormatting.YELLOW));
        // The button carries the command text with the outpost id, so the player does not have to
        // type it.
        sp.m_213846_(Npcs.button("south.shadowslave.button_convoy", "/south convoy " + o.id(), ChatFormatting.GREEN));
    }

    /** How many civilians are actually waiting at an outpost right now. */
    static int waiting(MinecraftServer server, Campaign.Outpost o) {
        CompoundTag t = Campaign.outpost(server, o.id());
        // A fallen outpost offers its stored survivors. A standing one offers a fixed 3 once its
        // "nextConvoy" time has passed; an absent time reads as 0, so the first convoy can leave
        // at once. Example: nextConvoy 48000 at game time 47000 gives 0.
        if (Campaign.fallen(server, o.id())) return t.m_128451_("survivors");
        long now = server.m_129783_().m_46467_();
        return now >= t.m_128454_("nextConvoy") ? 3 : 0;
    }

    /** A leader takes the waiting people home. */
    public static int start(ServerPlayer sp, Campaign.Outpost o) {
        MinecraftServer server = sp.f_8924_;
        ServerLevel s = SouthernQuadrant.level(server);
        // Players outside the southern level get a plain 0 with no message.
        if (s == null || sp.m_9236_() != s) return 0;
        BlockPos c = Campaign.centre(server, o);
        // The leader must stand within 24 blocks of the outpost centre, the same point around
        // which the civilians spawn.
        if (!sp.m_20183_().m_123314_(c, 24)) return fail(sp, "south.shadowslave.convoy_too_far");

        // The checks run in order: one convoy per leader, then one per outpost, then someone must
        // be waiting.
        if (convoyOf(server, sp.m_20148_()) != null) return fail(sp, "south.shadowslave.convoy_already");
        if (convoyFor(server, o.id()) != null) return fail(sp, "south.shadowslave.convoy_underway");
        int n = waiting(server, o);
        if (n <= 0) return fail(sp, "south.shadowslave.convoy_none_waiting");

        CompoundTag e = evac(server);
        // This "nextConvoy" in the evac compound is a running id counter, not the outpost's
        // cooldown time of the same name. Ids start at 1, so a civilian with no convoy data, whose
        // id reads as 0, matches no convoy.
        int id = e.m_128451_("nextConvoy") + 1;
        e.m_128405_("nextConvoy", id);
        // "saved" and "lost" are left absent and read as 0 until tickConvoys or onDeath raise
        // them; "size" is the number of civilians meant to arrive.
        CompoundTag cv = new CompoundTag();
        cv.m_128405_("id", id);
        cv.m_128359_("outpost", o.id());
        cv.m_128362_("leader", sp.m_20148_());
        cv.m_128356_("started", server.m_129783_().m_46467_());
        cv.m_128405_("size", n);
        cv.m_128365_("helpers", new ListTag());
        // The record is stored before any civilian spawns, because onJoin cancels civilians whose
        // convoy id is not in the list.
        convoys(server).add(cv);

        RandomSource r = s.f_46441_;
        // One trader per waiting civilian, placed at a random offset of -2 to +2 blocks on x and z
        // around the centre with a random yaw.
        for (int i = 0; i < n; i++) {
            WanderingTrader w = EntityType.f_20494_.m_20615_(s);
            if (w == null) continue;
            w.m_7678_(c.m_123341_() + 0.5 + r.m_188503_(5) - 2, c.m_123342_(),
                    c.m_123343_() + 0.5 + r.m_188503_(5) - 2, r.m_188501_() * 360f, 0);
            w.m_35891_(0);
            w.m_21530_();
            // The tag and the CONVOY compound (id and leader) are what civilians, onDeath, onJoin
            // and FollowLeader read later.
            w.m_20049_(Evacuation.CIVILIAN_TAG);
            CompoundTag d = new CompoundTag();
            d.m_128405_("id", id);
            d.m_128362_("leader", sp.m_20148_());
            w.getPersistentData().m_128365_(Evacuation.CONVOY, d);
            w.m_6593_(Component.m_237115_("south.shadowslave.refugee"));
            // Adding the trader fires the join event, so onJoin swaps its goals for FollowLeader
            // at this point.
            s.m_7967_(w);
        }

        CompoundTag t = Campaign.outpost(server, o.id());
        // A fallen outpost is emptied and its survivors' NPC removed. A standing outpost instead
        // gets a 24000-tick (one game day) cooldown before waiting reports 3 again.
        if (Campaign.fallen(server, o.id())) {
            t.m_128405_("survivors", 0);
            Npcs.remove(server, "south_survivors_" + o.id());
        } else {
            t.m_128356_("nextConvoy", server.m_129783_().m_46467_() + 24000L);
        }
        Campaign.dirty(server);
        Spell.say(sp, "south.shadowslave.convoy_started", n);
        TalnoLix.LOGGER.info("Shadow Slave: {} leads a convoy of {} from {}",
                sp.m_36316_().getName(), n, o.id());
        // The civilian count is returned as the command result, with 0 meaning refusal.
        return n;
    }

    private static int fail(ServerPlayer sp, String key) {
        // The message is red, and the 0 return lets callers write "return fail(...)".
        sp.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
        return 0;
    }

    /** The living civilians of a convoy in the given level. */
    public static List<WanderingTrader> civilians(ServerLevel s, int convoy) {
        // Only entities loaded in this level are seen, so civilians in unloaded chunks are missing
        // from the result.
        List<WanderingTrader> out = new ArrayList<>();
        for (Entity e : s.m_8583_()) {
            if (!(e instanceof WanderingTrader w) || !w.m_6084_()) continue;
            if (!w.m_19880_().contains(CIVILIAN_TAG)) continue;
            // Civilians with no convoy data read id 0 and so match no convoy.
            if (w.getPersistentData().m_128469_(Evacuation.CONVOY).m_128451_("id") == convoy) out.add(w);
        }
        return out;
    }

    /** Inside the quarantine yard at Falcon Scott: a civilian who walks in is saved. */
    static boolean inYard(BlockPos p) {
        // An inclusive box around DOCK_YARD of ±8 on x, ±7 on z and ±4 on y. Example: with the
        // yard at (100, 64, 200), a civilian at (108, 66, 193) is inside, and one at (109, 64,
        // 200) is not.
        BlockPos y = FalconScott.DOCK_YARD;
        return Math.abs(p.m_123341_() - y.m_123341_()) <= 8 && Math.abs(p.m_123343_() - y.m_123343_()) <= 7
                && Math.abs(p.m_123342_() - y.m_123342_()) <= 4;
    }
    // ==================================================================================================
    // Convoy ticking
    // ==================================================================================================

    static void tickConvoys(MinecraftServer server, ServerLevel s) {
        ListTag list = convoys(server);
        long now = server.m_129783_().m_46467_();

        // The loop runs backwards so that removing convoy i does not shift convoys still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag cv = list.m_128728_(i);
            int id = cv.m_128451_("id");
            List<WanderingTrader> people = Evacuation.civilians(s, id);
            // Null when the leader is offline. finish and the ambush check both handle that.
            ServerPlayer leader = server.m_6846_().m_11259_(cv.m_128342_("leader"));

            for (WanderingTrader w : people) {
                if (inYard(w.m_20183_())) {
                    // Arrivals are removed rather than killed, so onDeath does not also count them
                    // as lost.
                    cv.m_128405_("saved", cv.m_128451_("saved") + 1);
                    s.m_8767_(ParticleTypes.f_123748_, w.m_20185_(), w.m_20186_() + 1, w.m_20189_(),
                            12, .4, .6, .4, .02);
                    w.m_146870_();

                    // Credit every player near the yard when a civilian arrives.
                    for (ServerPlayer p : s.m_6907_()) {
                        // Every player within 48 blocks of the yard becomes a helper, even someone
                        // not in the convoy; addHelper ignores repeats.
                        if (p.m_20183_().m_123314_(FalconScott.DOCK_YARD, 48)) addHelper(cv, p.m_20148_());
                    }
                }
            }
            // Removed arrivals are dropped, so only civilians still on the road can be cleaned up
            // or picked for an ambush below.
            people.removeIf(w -> !w.m_6084_());

            // Example: started at 1000 and now 37001 gives an age of 36001, which exceeds 36000,
            // so time is up.
            boolean timeUp = now - cv.m_128454_("started") > CONVOY_TICKS;
            // Example: size 5 with 3 saved and 2 lost counts as accounted for, and the convoy ends
            // at once.
            boolean accounted = cv.m_128451_("saved") + cv.m_128451_("lost") >= cv.m_128451_("size");
            if (accounted || timeUp) {
                for (WanderingTrader w : people) w.m_146870_();   // a convoy that times out loses its tail
                // The convoy is removed before finish runs, so convoyFor no longer blocks a new
                // convoy from that outpost if finish puts survivors back.
                list.remove(i);
                Campaign.dirty(server);
                finish(server, s, cv, leader);
                continue;
            }

            // Periodic ambush while the leader is outside Falcon Scott's safe area.
            if (leader != null && leader.m_9236_() == s && !FalconScott.safe(leader.m_20183_())
                    && now % 600 < 20 && now - cv.m_128454_("started") > 300) {
                // Runs only while the online leader is in this level and outside the safe area.
                // tickConvoys runs once per 20 ticks and the window is 20 ticks wide, so about one
                // ambush every 600 ticks; none come in a convoy's first 300 ticks.
                ambush(s, people);
            }
        }
    }

    static void addHelper(CompoundTag cv, UUID u) {
        // Helpers are UUID strings, hence type id 8. A repeat returns early, and putting the list
        // back stores it even if the key was missing.
        ListTag h = cv.m_128437_("helpers", 8);
        String us = u.toString();
        for (Tag t : h) if (t.m_7916_().equals(us)) return;
        h.add(StringTag.m_129297_(us));
        cv.m_128365_("helpers", h);
    }

    static void finish(MinecraftServer server, ServerLevel s, CompoundTag cv,
                       @Nullable ServerPlayer leader) {
        // "saved" and "size" are read before anything changes, for the messages and the payout.
        int saved = cv.m_128451_("saved");
        int size = cv.m_128451_("size");
        Campaign.Outpost o = Campaign.byId(cv.m_128461_("outpost"));

        Set<UUID> helpers = new HashSet<>();
        // The leader is always credited, even when he was not near the yard; the set removes
        // duplicates with the listed helpers.
        helpers.add(cv.m_128342_("leader"));
        for (Tag t : cv.m_128437_("helpers", 8)) helpers.add(UUID.fromString(t.m_7916_()));

        // With no one saved, every player in the level hears of the loss. A fallen outpost gets 2
        // survivors back and its NPC; a standing one keeps the cooldown set in start.
        if (saved <= 0) {
            Component msg = Component.m_237110_("south.shadowslave.convoy_lost",
                    o == null ? Component.m_237113_("?") : o.name()).m_130940_(ChatFormatting.RED);
            for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
            // No one reached the yard: two survivors are left waiting at a fallen outpost.
            if (o != null && Campaign.fallen(server, o.id())) {
                Campaign.outpost(server, o.id()).m_128405_("survivors", 2);
                placeSurvivors(server, o);
            }
            return;
        }

        // The count is raised before players are paid, so the total in their message includes this
        // convoy.
        Evacuation.add(server, saved, helpers);

        for (UUID u : helpers) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            // Only online helpers are paid, SOUTH_EVAC_COINS times saved: at 10 coins with 4
            // saved, that is 40. Offline helpers are still recorded in add's "since" list.
            Wallet.add(p, Currency.COINS, (long) SoulConfig.SOUTH_EVAC_COINS.get() * saved);
            CompoundTag pt = SouthernQuadrant.persisted(p);
            // A per-player tally of civilians evacuated, kept in the player's persisted data.
            pt.m_128405_("shadowslave_evacuated", pt.m_128451_("shadowslave_evacuated") + saved);
            SouthernQuadrant.story(p, "convoy");
            p.m_213846_(Component.m_237110_("south.shadowslave.convoy_saved",
                    saved, size, Currency.COINS.amount((long) SoulConfig.SOUTH_EVAC_COINS.get() * saved),
                    Evacuation.count(server)).m_130940_(ChatFormatting.GOLD));
            p.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, .6f, 1);
        }

        // Bringing a convoy home is what actually TAKES the place back.
        if (o != null && Campaign.fallen(server, o.id())) {
            Campaign.retake(server, o);
            Component msg = Component.m_237110_("south.shadowslave.outpost_retaken", o.name())
                    .m_130940_(ChatFormatting.GREEN);
            for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
        }
    }
    // ==================================================================================================
    // Counting
    // ==================================================================================================

    public static void add(MinecraftServer server, int saved, Set<UUID> helpers) {
        CompoundTag e = evac(server);
        int before = e.m_128451_("count");
        int after = before + saved;
        e.m_128405_("count", after);

        // "since" collects each distinct contributor since the last milestone; the set keeps a
        // UUID from being added twice.
        ListTag since = e.m_128437_("since", 8);
        Set<String> have = new HashSet<>();
        for (Tag t : since) have.add(t.m_7916_());
        for (UUID u : helpers) if (have.add(u.toString())) since.add(StringTag.m_129297_(u.toString()));
        e.m_128365_("since", since);

        int[] m = milestones();
        // Every milestone stepped over by this add is handled, in index order. Example with
        // milestones 50, 150, 300: going from 45 to 160 calls milestone for indices 0 and 1.
        for (int i = 0; i < m.length; i++) {
            if (before < m[i] && after >= m[i]) milestone(server, i, e);
        }
        Campaign.dirty(server);
    }

    /** Reaching a milestone pays out to everyone who carried the quadrant to it since the last one. */
    static void milestone(MinecraftServer server, int index, CompoundTag e) {
        // Each contributor in "since" becomes a pending {who, milestone} record, and "since" is
        // then emptied for the next milestone.
        ListTag pending = e.m_128437_("pending", 10);
        for (Tag t : e.m_128437_("since", 8)) {
            CompoundTag p = new CompoundTag();
            p.m_128359_("who", t.m_7916_());
            p.m_128405_("milestone", index);
            pending.add(p);
        }
        e.m_128365_("pending", pending);
        e.m_128365_("since", new ListTag());

        Component msg = Component.m_237110_("south.shadowslave.milestone_" + (index + 1), milestones()[index])
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // The milestone is announced to every player on the server, not only those in the southern
        // level.
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(msg);
        TalnoLix.LOGGER.info("Shadow Slave: evacuation milestone {} reached ({} saved)",
                index + 1, milestones()[index]);
        // Pays at once whoever is online; the rest stay pending for the periodic tick or their
        // next login.
        deliver(server);
    }

    /** Pay out milestone rewards to those who are online; the rest are paid once they are. */
    static void deliver(MinecraftServer server) {
        CompoundTag e = evac(server);
        ListTag pending = e.m_128437_("pending", 10);
        boolean changed = false;
        // Runs backwards so that removing a paid entry does not skip the next one. Entries for
        // offline players are left for a later call.
        for (int i = pending.size() - 1; i >= 0; i--) {
            CompoundTag p = pending.m_128728_(i);
            ServerPlayer sp = server.m_6846_().m_11259_(UUID.fromString(p.m_128461_("who")));
            if (sp == null) continue;
            int m = p.m_128451_("milestone");
            // Coins grow with the milestone: 300, 600, then 900. Three items come with them,
            // chosen by index, and any index from 2 up gives the crystal.
            Wallet.add(sp, Currency.COINS, 300L * (m + 1));
            Item item = switch (m) {
                case 0 -> ModItems.FALLEN_SOUL_SHARD.get();
                case 1 -> ModItems.CORRUPTED_SOUL_SHARD.get();
                default -> ModItems.CORRUPTED_SOUL_CRYSTAL.get();
            };
            Wallet.give(sp, new ItemStack(item, 3));
            sp.m_213846_(Component.m_237110_("south.shadowslave.milestone_reward", m + 1)
                    .m_130940_(ChatFormatting.GOLD));
            pending.remove(i);
            changed = true;
        }
        // The list is written back and marked dirty only when something was actually paid.
        if (changed) {
            e.m_128365_("pending", pending);
            Campaign.dirty(server);
        }
    }

    // ==================================================================================================
    // The ambush
    // ==================================================================================================

    /** Spawns up to two ambushers 16-24 blocks from a random civilian, unless four are already near. */
    public static void ambush(ServerLevel s, List<WanderingTrader> people) {
        if (s.m_46791_() == Difficulty.PEACEFUL) return;   // no ambushes on peaceful
        if (people.isEmpty()) return;

        // One random remaining civilian is the target; people is never empty here because of the
        // check above.
        WanderingTrader w = people.get(s.f_46441_.m_188503_(people.size()));
        // Tagged ambushers within 32 blocks of the target are counted, so repeated ambushes cannot
        // pile up past four.
        long near = s.m_6443_(Mob.class, w.m_20191_().m_82400_(32),
                mob -> mob.m_19880_().contains(AMBUSH_TAG)).size();
        if (near >= 4) return;

        RandomSource r = s.f_46441_;
        int made = 0;
        // Up to 10 attempts, stopping once two mobs have spawned.
        for (int i = 0; i < 10 && made < 2; i++) {
            // A random direction and a distance of 16 to 24 blocks, floored to a block. Example: a
            // civilian at x 0, z 0 with angle 0 and distance 20 gives (20, 0).
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16 + r.m_188500_() * 8;
            int x = (int) Math.floor(w.m_20185_() + Math.cos(a) * d);
            int z = (int) Math.floor(w.m_20189_() + Math.sin(a) * d);
            if (!s.m_46805_(new BlockPos(x, 0, z))) continue;

            // The height is the top motion-blocking surface, ignoring leaves. Spots inside the
            // Falcon Scott safe area are rejected, as are spots whose block below holds fluid.
            BlockPos p = new BlockPos(x, s.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (FalconScott.safe(p) || !s.m_6425_(p.m_7495_()).m_76178_()) continue;

            // The rank comes from the region at the spot. A family spawn is tried first, with a
            // plain southern spawn as fallback.
            CreatureRank rank = Campaign.regionRank(p, r);
            Mob m = SouthCreatures.spawnFamily(s, p, rank, r);
            if (m == null) m = SouthernQuadrant.spawn(s, p, rank);
            if (m == null) continue;

            // Tagged so the cap check and onJoin recognise it, and aimed at the chosen civilian
            // straight away.
            m.m_20049_(AMBUSH_TAG);
            m.m_6710_(w);
            made++;

            // Ambushers also hunt villagers, so they keep going after the civilians.
            if (m instanceof PathfinderMob pm) {
                pm.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(pm, AbstractVillager.class, false));
            }
        }

        Component msg = Component.m_237115_("south.shadowslave.ambush").m_130940_(ChatFormatting.RED);
        // Only players within 64 blocks of the target hear of the ambush; the squared distance is
        // compared against 4096.
        for (ServerPlayer p : s.m_6907_()) if (p.m_20280_(w) < 64 * 64) p.m_213846_(msg);
    }

    // ==================================================================================================
    // Events
    // ==================================================================================================

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only tagged traders on a server are counted.
        if (!(event.getEntity() instanceof WanderingTrader w)) return;
        if (!w.m_19880_().contains(Evacuation.CIVILIAN_TAG) || w.m_20194_() == null) return;
        // The death counts as lost for the matching convoy, which brings it closer to
        // accounted-for in tickConvoys. A civilian whose convoy has ended matches nothing.
        int id = w.getPersistentData().m_128469_(Evacuation.CONVOY).m_128451_("id");
        for (Tag t : convoys(w.m_20194_())) {
            CompoundTag cv = (CompoundTag) t;
            if (cv.m_128451_("id") == id) {
                cv.m_128405_("lost", cv.m_128451_("lost") + 1);
                Campaign.dirty(w.m_20194_());
            }
        }
    }

    /**
     * Civilians whose convoy is over are dropped; the rest get their goals replaced with following the
     * leader and at least 30 health. Ambushers get their villager-hunting goal back after loading.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; convoy state lives only on the server.
        if (event.getLevel().m_5776_()) return;

        if (event.getEntity() instanceof WanderingTrader w && w.m_19880_().contains(CIVILIAN_TAG)) {
            MinecraftServer server = event.getLevel().m_7654_();
            int id = w.getPersistentData().m_128469_(CONVOY).m_128451_("id");
            boolean live = false;
            if (server != null) {
                // The civilian is live only if its convoy id is still in the list.
                for (Tag t : convoys(server)) if (((CompoundTag) t).m_128451_("id") == id) live = true;
            }
            // A civilian whose convoy is over is refused when it loads. This covers civilians that
            // sat in unloaded chunks when their convoy timed out, since tickConvoys removes only
            // loaded ones.
            if (!live) {
                event.setCanceled(true);
                return;
            }

            // Goals are not saved with an entity, so they are rebuilt here on every join,
            // including the first spawn from start. Floating takes priority 0 and following the
            // leader priority 1.
            w.f_21345_.m_262460_(g -> true);   // drop every existing goal
            w.f_21345_.m_25352_(0, new FloatGoal(w));
            w.f_21345_.m_25352_(1, new Evacuation.FollowLeader(w));
            AttributeInstance hp = w.m_21051_(Attributes.f_22276_);
            // Maximum health is raised to 30 if it is lower, and the civilian is healed to match;
            // higher values are left alone.
            if (hp != null && hp.m_22115_() < 30) {
                hp.m_22100_(30);
                w.m_21153_(30);
            }

        } else if (event.getEntity() instanceof PathfinderMob pm && pm.m_19880_().contains(AMBUSH_TAG)) {
            // The villager-hunting goal that ambush adds is not saved, so it is added again when
            // the mob loads.
            pm.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(pm, AbstractVillager.class, false));
        }
    }

    /** The convoy follows its leader; if the leader has gone, the civilian simply stands. */
    static final class FollowLeader extends Goal {
        final WanderingTrader w;
        /**
         * Ticks left before the next path update; it starts at 0, so the first tick paths right
         * away.
         */
        int repath;

        FollowLeader(WanderingTrader w) {
            this.w = w;
            // Claiming MOVE and LOOK keeps other goals that need them from running while the
            // civilian follows.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Nullable
        ServerPlayer leader() {
            CompoundTag d = w.getPersistentData().m_128469_(Evacuation.CONVOY);
            // Null when no leader is stored, the leader is offline, in another level, or dead; the
            // civilian then stands still.
            if (!d.m_128403_("leader") || w.m_20194_() == null) return null;
            ServerPlayer p = w.m_20194_().m_6846_().m_11259_(d.m_128342_("leader"));
            return p == null || p.m_9236_() != w.m_9236_() || !p.m_6084_() ? null : p;
        }

        @Override
        public boolean m_8036_() {
            ServerPlayer p = leader();
            // Distances are squared: the goal runs when the leader is more than 3 and less than 64
            // blocks away.
            return p != null && w.m_20280_(p) > 9 && w.m_20280_(p) < 64 * 64;
        }

        @Override
        public boolean m_8045_() {
            // The goal continues on the same test, so it stops once the civilian is within 3
            // blocks or the leader is lost.
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            ServerPlayer p = leader();
            if (p == null) return;
            w.m_21563_().m_24960_(p, 10, w.m_8132_());
            // A new path is made only every 10 ticks, while looking happens every tick. Speed is
            // 0.75 beyond 12 blocks (144 squared) and 0.6 nearer.
            if (--repath > 0) return;
            repath = 10;
            w.m_21573_().m_5624_(p, w.m_20280_(p) > 144 ? 0.75 : 0.6);
        }

        @Override
        public void m_8041_() {
            // The path is cleared on stop, so the civilian does not keep walking toward a leader
            // it has stopped following.
            w.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Clicks on a civilian are swallowed with SUCCESS, so no trading screen opens.
        if (event.getTarget().m_19880_().contains(Evacuation.CIVILIAN_TAG)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // ==================================================================================================
    // The heartbeat of the campaign
    // ==================================================================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int t = server.m_129921_();

        // Most of the work happens once per 20 ticks. The 200- and 400-tick checks below use the
        // same remainder 17, which these ticks always have, since 200 and 400 are multiples of 20.
        if (t % 20 != 17) return;
        ServerLevel s = SouthernQuadrant.level(server);
        if (s == null) return;

        // tickConvoys is skipped when no convoy is under way.
        if (!convoys(server).isEmpty()) tickConvoys(server, s);

        // Every 200 ticks, pending milestone rewards are retried for players who have since come
        // online.
        if (t % 200 == 17 && !evac(server).m_128437_("pending", 10).isEmpty()) deliver(server);

        if (t % 400 == 17) {
            for (Campaign.Outpost o : Campaign.OUTPOSTS) {
                CompoundTag ot = Campaign.outpost(server, o.id());
                // Only fallen outposts with survivors still waiting get their NPC back.
                if (!Campaign.fallen(server, o.id()) || ot.m_128451_("survivors") <= 0) continue;
                // Put back a survivors' NPC that has gone missing.
                if (Npcs.post(server, "south_survivors_" + o.id()) == null) placeSurvivors(server, o);
            }
        }

        // Players past the unlocked regions are moved back to just before the closed border.
        int open = unlockedRegion(server);
        // With all regions open, there is no border to enforce.
        if (open >= 3) return;
        for (ServerPlayer sp : s.m_6907_()) {
            // Creative and spectator players may cross closed borders.
            if (sp.m_7500_() || sp.m_5833_()) continue;
            if (Campaign.region(sp.m_20183_()) <= open) continue;

            // Players are moved to 6 blocks short of the border: z 444 while only region 1 is
            // open, 894 while region 2 is.
            int z = (open == 1 ? 450 : 900) - 6;
            int x = sp.m_146903_();
            // The destination chunk is loaded before the height query, so the heightmap gives the
            // real surface.
            s.m_6325_(x >> 4, z >> 4);
            int y = s.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The player keeps his x and is placed on the surface facing yaw 180.
            sp.m_8999_(s, x + .5, y, z + .5, 180f, 0);
            Spell.whisper(sp, "south.shadowslave.region_closed");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Pays any pending milestone rewards as soon as someone logs in, without waiting for the
        // 200-tick retry.
        if (!evac(sp.f_8924_).m_128437_("pending", 10).isEmpty()) deliver(sp.f_8924_);
    }

    // ==================================================================================================
    // Telling you where you stand
    // ==================================================================================================

    static List<Component> report(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        int c = count(server);
        int[] m = milestones();
        // next is the first milestone not yet reached, or -1 when all are. Example with 50, 150,
        // 300 and a count of 60: next is 1.
        int next = -1;
        for (int i = 0; i < m.length; i++) {
            if (c < m[i]) {
                next = i;
                break;
            }
        }
        out.add(next < 0
                ? Component.m_237110_("south.shadowslave.evac_done", c).m_130940_(ChatFormatting.GOLD)
                : Component.m_237110_("south.shadowslave.evac_count", c, m[next],
                        Component.m_237115_("south.shadowslave.evac_next_" + (next + 1)))
                        .m_130940_(ChatFormatting.YELLOW));

        // One line per convoy, with "?" for an unknown outpost or an offline leader.
        for (Tag t : convoys(server)) {
            CompoundTag cv = (CompoundTag) t;
            ServerPlayer leader = server.m_6846_().m_11259_(cv.m_128342_("leader"));
            Campaign.Outpost o = Campaign.byId(cv.m_128461_("outpost"));
            out.add(Component.m_237110_("south.shadowslave.evac_convoy",
                    o == null ? Component.m_237113_("?") : o.name(),
                    leader == null ? Component.m_237113_("?") : leader.m_5446_(),
                    cv.m_128451_("saved"), cv.m_128451_("size")).m_130940_(ChatFormatting.GRAY));
        }
        // Lists fallen outposts that still have survivors waiting for a convoy.
        for (Campaign.Outpost o : Campaign.OUTPOSTS) {
            int sv = Campaign.outpost(server, o.id()).m_128451_("survivors");
            if (Campaign.fallen(server, o.id()) && sv > 0) {
                out.add(Component.m_237110_("south.shadowslave.evac_waiting", sv, o.name())
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        return out;
    }
}
