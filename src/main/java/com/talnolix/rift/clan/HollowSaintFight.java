/*
 * Runs a per-clan boss encounter over the vault records in ClanVaults.Data. Either useSeal or the
 * admin open command turns a record's seal into a ladder and sets bossOpen. After that, the server
 * tick summons a HollowSaint when the open arena holds a Writ-bearer, no boss is alive and
 * bossNext has passed. The record stores the summoned entity's id and the entity keeps the arena
 * box, so slain can match the dying boss to its record, set the next bossNext and pay the
 * Writ-bearers standing in that box. The reset command clears the boss id and cooldown for one
 * clan.
 */
package com.talnolix.rift.clan;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.economy.Currency;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Memories;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.eclipse.DualAspect;
import com.talnolix.rift.entity.HollowSaint;
import com.talnolix.rift.item.RiftItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Hollow Saint boss fight. Once a clan vault's seal is opened, the Saint is summoned when a
 * player who finished the Writ of Silence is inside the arena; on its death the cooldown starts
 * and the Writ-bearers inside the arena are rewarded.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class HollowSaintFight {

    private static final Logger LOG = LogManager.getLogger("ssriftbound");
    /**
     * Quest id tested by writDone, which gates opening the seal, summoning and rewards.
     */
    public static final ResourceLocation QUEST = new ResourceLocation("ssriftbound", "side/the_writ_of_silence");
    /** 20 min between calls per clan. */
    private static final long COOLDOWN = 24000L;
    /**
     * Counts throwables caught in tick across all clans; once it reaches 3, tick returns at once,
     * and nothing shown here resets it.
     */
    private static int faults = 0;

    private HollowSaintFight() {}

    /** True when the player has finished the Writ of Silence quest. */
    public static boolean writDone(ServerPlayer p) {
        // A player with no soul data, or whose quest lookup throws, counts as not having finished
        // the quest.
        SoulData d = SoulDataHelper.get(p).orElse(null);
        if (d == null) return false;
        try {
            return d.getQuests().isDone(QUEST);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds 1 to each max coordinate so the last block row is inside the box: arenaMin (0,60,0) and
     * arenaMax (9,70,9) give 0..10, 60..71, 0..10.
     */
    private static AABB box(ClanVaults.Rec r) {
        return new AABB(r.arenaMin.m_123341_(), r.arenaMin.m_123342_(), r.arenaMin.m_123343_(),
                r.arenaMax.m_123341_() + 1, r.arenaMax.m_123342_() + 1, r.arenaMax.m_123343_() + 1);
    }

    // -- opening the seal: needs sneaking and a finished Writ of Silence

    static void useSeal(ServerPlayer p, ResourceLocation clan, ClanVaults.Rec r, ClanVaults.Data d) {
        // Each failed check sends its own action-bar message and stops before openSeal, so neither
        // failure changes the record.
        if (!p.m_6144_()) {
            p.m_5661_(Component.m_237115_("ssriftbound.saint.seal.look")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}), true);
            return;
        }
        if (!writDone(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.saint.seal.denied")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}), true);
            return;
        }
        // The player gets the open message only after the block change and the record update.
        openSeal(p.m_284548_(), r, d);
        p.m_213846_(Component.m_237115_("ssriftbound.saint.seal.open")
                .m_130944_(new ChatFormatting[]{ChatFormatting.WHITE, ChatFormatting.ITALIC}));
    }

    /** Turns the seal into a ladder facing the front and marks the boss room open. */
    private static void openSeal(ServerLevel level, ClanVaults.Rec r, ClanVaults.Data d) {
        Direction toFront = r.front;
        // Places the ladder state with its facing property set from r.front, using flag 3.
        level.m_7731_(r.seal, Blocks.f_50155_.m_49966_()
                .m_61124_(LadderBlock.f_54337_, toFront), 3);
        level.m_5594_(null, r.seal, SoundEvents.f_144050_, SoundSource.BLOCKS, 1.6F, 0.4F);
        level.m_8767_(ParticleTypes.f_123746_, r.seal.m_123341_() + 0.5, r.seal.m_123342_() + 1.0,
                r.seal.m_123343_() + 0.5, 30, 0.4, 0.3, 0.4, 0.05);
        // bossOpen is what tick checks before considering summons for this record.
        r.bossOpen = true;
        d.m_77762_();
    }

    // -- summon -----------------------------------------------------------------------------

    /** Runs once a second (tick offset 3). An open boss room summons the Hollow Saint when a
     *  Writ-bearer is inside, no Saint is alive and the cooldown has passed. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // The phase test keeps this to one pass per server tick, and the fault limit disables the
        // whole fight after three failures.
        if (e.phase != TickEvent.Phase.END || faults >= 3 || !RiftConfig.VAULTS_ENABLED.get()) return;
        MinecraftServer srv = e.getServer();
        // Runs when the counter leaves remainder 3, so counter 43 runs and 44 through 62 skip.
        if (srv.m_129921_() % 20 != 3) return;
        try {
            ServerLevel level = srv.m_129783_();
            ClanVaults.Data d = ClanVaults.data(srv);
            for (var en : d.recs.entrySet()) {
                ClanVaults.Rec r = en.getValue();
                // Records without a boss room, not yet opened, or missing either arena corner are
                // never summoned for.
                if (!r.bossRoom || !r.bossOpen || r.arenaMin == null || r.arenaMax == null) continue;
                AABB room = box(r);
                List<ServerPlayer> in = new ArrayList<>();
                for (ServerPlayer p : level.m_6907_())
                    if (!p.m_5833_() && p.m_6084_() && room.m_82390_(p.m_20182_())) in.add(p);
                // Checks are ordered cheapest first, and the writ test only runs once someone is
                // in the room, the stored boss is gone or dead, and the cooldown is over.
                if (in.isEmpty()) continue;
                // r.boss is cleared by slain and reset, so a stale id here resolves to no entity
                // or a dead one and does not block summoning.
                Entity alive = r.boss == null ? null : level.m_8791_(r.boss);
                if (alive != null && alive.m_6084_()) continue;
                // bossNext is 0 until the first kill, so the first summon is never delayed; after
                // a kill it holds the value set in slain.
                if (level.m_46467_() < r.bossNext) continue;
                boolean called = false;
                // One Writ-bearer is enough; everyone in the list, bearers or not, later gets the
                // wake message.
                for (ServerPlayer p : in) if (writDone(p)) { called = true; break; }
                if (!called) continue;
                summon(level, en.getKey(), r, d, room, in);
            }
        } catch (Throwable t) {
            faults++;
            LOG.error("Hollow Saint tick failed ({}/3)", faults, t);
        }
    }

    private static void summon(ServerLevel level, ResourceLocation clan, ClanVaults.Rec r, ClanVaults.Data d,
                                AABB room, List<ServerPlayer> in) {
        // If the entity type creates nothing, the method returns without touching the record, so
        // the next eligible tick tries again.
        HollowSaint boss = RiftRegistry.HOLLOW_SAINT.get().m_20615_(level);
        if (boss == null) return;
        // Falls back to arenaMin when the record has no spawn point; adding 0.5 to x and z centres
        // the boss on that block.
        BlockPos at = r.spawn != null ? r.spawn : r.arenaMin;
        boss.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        // Handing the same box to the boss lets slain reward by the box used at summon time.
        boss.setArena(room);
        boss.m_21530_();
        level.m_7967_(boss);
        // Storing the id is what makes tick skip summoning while this boss lives and what slain
        // matches against.
        r.boss = boss.m_20148_();
        d.m_77762_();
        level.m_5594_(null, at, SoundEvents.f_215781_, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123745_, at.m_123341_() + 0.5, at.m_123342_() + 1.0,
                at.m_123343_() + 0.5, 80, 1.2, 1.5, 1.2, 0.05);
        for (ServerPlayer p : in) p.m_213846_(Component.m_237115_("ssriftbound.saint.wakes")
                .m_130944_(new ChatFormatting[]{ChatFormatting.WHITE, ChatFormatting.ITALIC}));
        LOG.info("The Hollow Saint of {} has woken.", clan);
    }

    // -- on death: arm the cooldown and pay the group ----------------------------------------

    /** Clears the boss record, starts the cooldown and rewards the Writ-bearers inside the arena. */
    public static void slain(ServerLevel level, HollowSaint boss) {
        MinecraftServer srv = level.m_7654_();
        ClanVaults.Data d = ClanVaults.data(srv);
        for (var en : d.recs.entrySet()) {
            ClanVaults.Rec r = en.getValue();
            // Only the first record holding this boss id is handled; if reset already cleared the
            // id, no record matches and the method does nothing.
            if (r.boss == null || !r.boss.equals(boss.m_20148_())) continue;
            r.boss = null;
            // the cooldown clock starts now
            r.bossNext = level.m_46467_() + COOLDOWN;
            d.m_77762_();
            // Uses the box stored on the boss, and rebuilds it from the record only when the boss
            // has none.
            AABB room = boss.arena() != null ? boss.arena() : box(r);
            for (ServerPlayer p : level.m_6907_()) {
                // Unlike the presence check in tick, only the m_5833_ filter and the box test
                // apply here, followed by the quest check.
                if (p.m_5833_() || !room.m_82390_(p.m_20182_())) continue;
                if (!writDone(p)) continue;
                reward(p, en.getKey());
            }
            return;
        }
    }

    private static void reward(ServerPlayer p, ResourceLocation clan) {
        p.m_213846_(Component.m_237115_("ssriftbound.saint.slain")
                .m_130944_(new ChatFormatting[]{ChatFormatting.WHITE, ChatFormatting.ITALIC}));
        Item shard = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("shadowslave", "awakened_soul_shard"));
        // repeat kills get a small drop; the first kill per clan per person gets the full one
        if (!ClanVaults.markOnce(p, "saint:" + clan)) {
            // Repeat path: 60 coins and, when the shard item resolves, 2 shards; none of the
            // first-kill extras.
            p.m_150109_().m_150079_(new ItemStack(Currency.COINS.item(), 60));
            if (shard != null) p.m_150109_().m_150079_(new ItemStack(shard, 2));
            return;
        }
        // First kill for this player and clan, keyed as "saint:" plus the clan id.
        if (shard != null) p.m_150109_().m_150079_(new ItemStack(shard, 8));
        p.m_150109_().m_150079_(new ItemStack(Currency.COINS.item(), 400));
        // the eclipse relic for players who do not have the dual aspect yet
        if (!DualAspect.has(p)) {
            p.m_150109_().m_150079_(new ItemStack(RiftItems.ECLIPSE_RELIC.get()));
            p.m_213846_(Component.m_237115_("ssriftbound.eclipse.relic")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC}));
        }
        // a high-rarity memory (up to 10 tries) and a great echo if there is room
        RandomSource rnd = p.m_217043_();
        // Each try draws a random id from VaultPool.EPIC and stops at the first grant that
        // succeeds; ten failures give no memory and no message.
        for (int i = 0; i < 10; i++) {
            ResourceLocation id = new ResourceLocation(VaultPool.EPIC[rnd.m_188503_(VaultPool.EPIC.length)]);
            if (Memories.grant(p, id, true)) {
                p.m_213846_(Component.m_237110_("ssriftbound.vault.memory",
                        Component.m_237115_("memory.ssriftbound." + id.m_135815_())).m_130940_(ChatFormatting.GOLD));
                break;
            }
        }
        // Only one echo id is drawn; an unknown type or missing soul data silently gives nothing.
        ResourceLocation echo = new ResourceLocation(VaultPool.ECHO_GREAT[rnd.m_188503_(VaultPool.ECHO_GREAT.length)]);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(echo);
        SoulData soul = SoulDataHelper.get(p).orElse(null);
        if (type != null && soul != null) {
            // Caps the list at 6: a player holding 5 echoes gets a sixth, and one holding 6 gets
            // the full message instead.
            if (soul.getEchoes().size() < 6) {
                SoulDataHelper.modify(p, sd -> sd.getEchoes().add(
                        new EchoEntry(echo, false, 0L)));
                p.m_213846_(Component.m_237110_("ssriftbound.vault.echo", type.m_20676_())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            } else {
                p.m_213846_(Component.m_237115_("ssriftbound.vault.echo.full").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    // -- admin ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers /riftbound vault saint open and /riftbound vault saint reset <clan>, both
        // behind permission level 3.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("vault")
                .then(Commands.m_82127_("saint")
                        .requires(s -> s.m_6761_(3))
                        .then(Commands.m_82127_("open")
                                .executes(c -> open(c.getSource())))
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("clan",
                                        StringArgumentType.word())
                                        .executes(c -> reset(c.getSource(),
                                                StringArgumentType.getString(c, "clan"))))))));
    }

    /** Force the nearest still-sealed boss-room hatch open (no quest, no seal item). */
    private static int open(CommandSourceStack src) {
        try {
            ServerPlayer p = src.m_81375_();
            ClanVaults.Data d = ClanVaults.data(src.m_81377_());
            // Keeps the smallest m_123331_ value seen; comparing one measure throughout picks the
            // same nearest seal.
            ClanVaults.Rec best = null; double bd = Double.MAX_VALUE;
            for (ClanVaults.Rec r : d.recs.values()) {
                // Skips records that are not boss rooms, already open, or have no seal position.
                if (!r.bossRoom || r.bossOpen || r.seal == null) continue;
                double dd = p.m_20183_().m_123331_(r.seal);
                if (dd < bd) { bd = dd; best = r; }
            }
            if (best == null) { src.m_81352_(Component.m_237113_("No sealed chamber record.")); return 0; }
            // Calls openSeal directly, so neither the sneak check nor the quest check in useSeal
            // applies.
            openSeal(p.m_284548_(), best, d);
            src.m_288197_(() -> Component.m_237113_("Opened the nearest sealed hatch."), true);
            return 1;
        } catch (Exception ex) {
            // Any exception in the body, including one from m_81375_, is reported as this single
            // message.
            src.m_81352_(Component.m_237113_("Players only.")); return 0;
        }
    }

    private static int reset(CommandSourceStack src, String clan) {
        ClanVaults.Data d = ClanVaults.data(src.m_81377_());
        // A value with a colon is parsed as a full id; otherwise "foo" becomes shadowslave:foo.
        ResourceLocation id = clan.contains(":") ? new ResourceLocation(clan)
                : new ResourceLocation("shadowslave", clan);
        ClanVaults.Rec r = d.recs.get(id);
        if (r == null) { src.m_81352_(Component.m_237113_("No vault record for " + id)); return 0; }
        if (r.boss != null) {
            Entity b = src.m_81377_().m_129783_().m_8791_(r.boss);
            // A living boss is removed so the next tick does not find it alive.
            if (b != null) b.m_146870_();
        }
        r.boss = null;
        // Zero lets the cooldown check in tick pass at once, while bossOpen stays set, so a
        // Writ-bearer in the arena triggers a new summon within a second.
        r.bossNext = 0L;
        d.m_77762_();
        src.m_288197_(() -> Component.m_237113_("The Hollow Saint of " + id + " may wake again."), true);
        return 1;
    }
}
