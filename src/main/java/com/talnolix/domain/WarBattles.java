/*
 * Runs timed battles for the dream war around a fixed standard in the Godgrave region, with all
 * battle state kept in a "battle" compound inside the war data. The server tick, once a second,
 * opens a battle at one third and two thirds of the war and places the standard while the summons
 * is open. It also runs the waves, spawns the general and ends the fight on a time limit or when
 * no fighter is left. Players enter through join, whose Nightmare Call callback runs start; finish
 * pays out, clears the host and closes the bar, either from the tick or when the general dies.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.nightmare.second.NightmareCall;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The open battles of the dream war: a battle is opened at a standard in the Godgrave field, fighters
 * arrive through Nightmare Call, soldiers come in waves, and a general appears after the last wave.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarBattles {
    /**
     * Tag put on every wave soldier, on drawn creatures and on the general; host() counts living
     * mobs with it to decide when a wave is cleared.
     */
    public static final String HOST = "shadowslave_war_host";
    public static final String GENERAL = "shadowslave_war_general";
    static final int WAVES = 3;
    static final long OPEN_TICKS = 12000L;   // 10 min to answer the summons
    static final long LIMIT = 18000L;        // a fight lasts at most 15 min from its start

    /**
     * Shared boss bar for the running battle, kept only in memory and created on the first tick of
     * a running battle.
     */
    private static ServerBossEvent bar;

    private WarBattles() { }

    /**
     * Y is a placeholder of 0; standardAt supplies the surface height. X is minX + 192 and Z is
     * minZ + 42 (192 - 150).
     */
    public static BlockPos standard() {
        return new BlockPos(Regions.GODGRAVE.minX() + 192, 0,
                Regions.GODGRAVE.minZ() + 192 - 150);
    }

    /**
     * Adds an empty "battle" compound on first use, so callers always get a tag, and edits to it
     * land in the war data; callers then call War.dirty.
     */
    static CompoundTag battle(MinecraftServer server) {
        CompoundTag warData = War.war(server);
        if (!warData.m_128441_("battle")) {
            warData.m_128365_("battle", new CompoundTag());
        }
        return warData.m_128469_("battle");
    }

    /**
     * A missing "openUntil" reads as 0, and start sets it to 0, so a battle counts as open only in
     * the window after open() and before anyone starts it.
     */
    public static boolean isOpen(MinecraftServer server) {
        return War.active(server) && server.m_129783_().m_46467_()
                < battle(server).m_128454_("openUntil");
    }

    public static boolean running(MinecraftServer server) {
        return battle(server).m_128471_("running");
    }

    /** Raise the standard and announce the battle to everyone with a side or in the Godgrave. */
    public static boolean open(MinecraftServer server) {
        // Refuses during a truce or while a fight runs; the tick retries each second while the due
        // count is still unmet.
        if (!War.active(server) || running(server) || War.truce(server)) {
            return false;
        }
        CompoundTag battleData = battle(server);
        battleData.m_128356_("openUntil", server.m_129783_().m_46467_() + OPEN_TICKS);
        // The "opened" count is what the tick compares with the due count, so each successful open
        // uses up one of the two scheduled battles.
        battleData.m_128405_("opened", battleData.m_128451_("opened") + 1);
        War.dirty(server);
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream != null) {
            placeStandard(dream);
        }
        BlockPos spot = standard();
        Component msg = Component.m_237110_("war.shadowslave.battle_open",
                spot.m_123341_(), spot.m_123343_()).m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!War.side(p).isEmpty() || War.inGodgrave(p)) {
                p.m_213846_(msg);
            }
        }
        TalnoLix.LOGGER.info("Shadow Slave: a war battle opened");
        return true;
    }

    static BlockPos standardAt(ServerLevel dream) {
        BlockPos spot = standard();
        // Chunk coordinates are block coordinates shifted right by 4, so x 200 lies in chunk 12.
        dream.m_6325_(spot.m_123341_() >> 4, spot.m_123343_() >> 4);   // load the chunk so the heightmap is valid
        return new BlockPos(spot.m_123341_(), dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spot.m_123341_(), spot.m_123343_()), spot.m_123343_());
    }

    /**
     * Places a two-block standard on the surface, with flag 3 to update neighbours and notify
     * clients.
     */
    static void placeStandard(ServerLevel dream) {
        BlockPos at = standardAt(dream);
        // A column whose surface is at or barely above the minimum build height has no ground, so
        // nothing is placed.
        if (at.m_123342_() <= dream.m_141937_() + 2) {
            return;
        }
        // Places only when the block under the surface spot is not already the base block.
        if (!dream.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50453_)) {
            dream.m_7731_(at, Blocks.f_50453_.m_49966_(), 3);
            dream.m_7731_(at.m_7494_(), Blocks.f_50428_.m_49966_(), 3);
        }
    }

    /** A fighter near the standard answers the summons through Nightmare Call. */
    public static int join(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        if (!isOpen(server)) {
            return Domains.fail(sp, "war.shadowslave.no_battle");
        }
        if (War.side(sp).isEmpty()) {
            return Domains.fail(sp, "war.shadowslave.status_no_side");
        }
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        BlockPos at = standard();
        // Distance is squared and measured at the player's own Y, so this allows at most 16 blocks
        // horizontally from the standard's centre, at any height.
        if (dream == null || sp.m_9236_() != dream
                || sp.m_20275_(at.m_123341_() + 0.5, sp.m_20186_(), at.m_123343_() + 0.5) > 256.0) {
            return Domains.fail(sp, "war.shadowslave.battle_far");
        }
        // The battle begins only through the callback that Nightmare Call gets, and
        // running(server) is passed to it as a live check of the battle state.
        NightmareCall.use(sp, standardAt(dream), 22, () -> running(server),
                group -> start(server, group));
        return 1;
    }

    /**
     * Closes the summons by zeroing openUntil and resets the wave and general flags, so the next
     * tick finds no host and spawns wave 1.
     */
    static void start(MinecraftServer server, List<ServerPlayer> group) {
        CompoundTag battleData = battle(server);
        battleData.m_128379_("running", true);
        battleData.m_128356_("openUntil", 0L);
        battleData.m_128356_("startedAt", server.m_129783_().m_46467_());
        battleData.m_128405_("wave", 0);
        battleData.m_128379_("general", false);
        ListTag who = new ListTag();
        for (ServerPlayer p : group) {
            // Fighters are stored as UUID strings so the list survives saving; fighters() resolves
            // them again.
            who.add(StringTag.m_129297_(p.m_20149_()));
        }
        battleData.m_128365_("who", who);
        War.dirty(server);
        for (ServerPlayer p : group) {
            p.m_213846_(Component.m_237110_("war.shadowslave.battle_begins", group.size())
                    .m_130940_(ChatFormatting.RED));
        }
        TalnoLix.LOGGER.info("Shadow Slave: a war battle began with {} fighters", group.size());
    }

    static List<ServerPlayer> fighters(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        // Type 8 is the string tag type; fighters who are offline are skipped, so rewards and
        // messages reach only those online.
        for (Tag t : battle(server).m_128437_("who", 8)) {
            ServerPlayer p = server.m_6846_().m_11259_(UUID.fromString(t.m_7916_()));
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    static List<Mob> host(ServerLevel dream) {
        List<Mob> out = new ArrayList<>();
        // Scans every entity in the dimension, not just near the standard, so a tagged mob that
        // wandered off still holds the wave open.
        for (Entity e : dream.m_8583_()) {
            if (e instanceof Mob m && m.m_6084_() && m.m_19880_().contains(HOST)) {
                out.add(m);
            }
        }
        return out;
    }

    static void spawnWave(ServerLevel dream, int wave) {
        BlockPos at = standardAt(dream);
        // Waves 1, 2 and 3 give 5, 7 and 9 soldiers with 55, 70 and 85 max health.
        int count = 3 + wave * 2;
        for (int i = 0; i < count; i++) {
            Vindicator p = EntityType.f_20493_.m_20615_(dream);
            if (p == null) {
                continue;
            }
            // Spreads soldiers evenly on a ring of radius 14; with 5 soldiers the step is 72
            // degrees, and each stands on the surface of its own column.
            double angle = i * Math.PI * 2.0 / count;
            int x = (int) (at.m_123341_() + Math.cos(angle) * 14);
            int z = (int) (at.m_123343_() + Math.sin(angle) * 14);
            p.m_7678_(x + 0.5, dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5, 0.0F, 0.0F);
            p.m_6518_(dream, dream.m_6436_(at), MobSpawnType.EVENT, null, null);
            p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
            p.m_37897_(false);
            p.m_20049_(HOST);
            p.m_6593_(Component.m_237115_("war.shadowslave.host_soldier"));
            AttributeInstance hp =
                    p.m_21051_(Attributes.f_22276_);
            if (hp != null) {
                hp.m_22100_(40 + wave * 15);
            }
            // Max health changes only the base value, so health is refilled after it to start
            // full.
            p.m_21153_(p.m_21233_());
            dream.m_7967_(p);
        }
        WarFront.drawCreatures(dream, at);
        // Creatures that WarFront drew within 30 blocks get the host tag too, so they must also
        // die before the next wave.
        for (Mob m : dream.m_6443_(Mob.class, new AABB(at).m_82400_(30.0),
                candidate -> candidate.m_19880_().contains("shadowslave_war_drawn"))) {
            m.m_20049_(HOST);
        }
        dream.m_5594_(null, at, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE,
                3.0F, 0.8F);
    }

    static void spawnGeneral(ServerLevel dream) {
        BlockPos at = standardAt(dream);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                TalnoLix.id("gate_lord"));
        Entity e = type == null ? null : type.m_20615_(dream);
        if (e instanceof Mob beast) {
            // Stands 8 blocks south of the standard with yaw 180, facing north toward it.
            beast.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 8.5, 180.0F, 0.0F);
            beast.m_20049_(HOST);
            beast.m_20049_(GENERAL);
            beast.m_20049_("shadowslave.gate_called");
            beast.m_6593_(Component.m_237115_("war.shadowslave.general")
                    .m_130940_(ChatFormatting.RED));
            beast.m_20340_(true);
            beast.m_21530_();
            dream.m_7967_(beast);
            // health scales with the number of fighters, up to the global cap
            int count = Math.max(1, fighters(dream.m_7654_()).size());
            AttributeInstance hp =
                    beast.m_21051_(Attributes.f_22276_);
            if (hp != null) {
                hp.m_22100_(Math.min(HealthCap.cap(), 600 + 60 * count));
            }
            beast.m_21153_(beast.m_21233_());
            Component msg = Component.m_237115_("war.shadowslave.general_comes")
                    .m_130940_(ChatFormatting.RED);
            for (ServerPlayer p : fighters(dream.m_7654_())) {
                p.m_213846_(msg);
            }
        }
    }

    /**
     * Rewards go only to fighters online at the moment; the "who" list is left in place and
     * replaced by the next start.
     */
    static void finish(MinecraftServer server, boolean won) {
        CompoundTag battleData = battle(server);
        List<ServerPlayer> who = fighters(server);
        for (ServerPlayer p : who) {
            if (won) {
                War.score(p, 60);
                WarGear.battleSpoils(p);
                Domains.story(p, "war_battle");
            }
            p.m_213846_(Component.m_237115_(won ? "war.shadowslave.battle_won"
                    : "war.shadowslave.battle_lost").m_130940_(won ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream != null) {
            // Discards every remaining host mob, including the general after a loss, so no
            // soldiers linger after the fight.
            for (Mob m : host(dream)) {
                m.m_146870_();
            }
        }
        battleData.m_128379_("running", false);
        // Counts wins and losses in separate integer keys of the battle compound.
        battleData.m_128405_(won ? "won" : "lost", battleData.m_128451_(won ? "won" : "lost") + 1);
        War.dirty(server);
        if (bar != null) {
            bar.m_7706_();
        }
    }

    /** The general dying wins the running battle. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The server is null for client-side entities, and the running check keeps a stray general
        // death from settling a battle twice.
        if (event.getEntity().m_19880_().contains(GENERAL) && event.getEntity().m_20194_() != null
                && running(event.getEntity().m_20194_())) {
            finish(event.getEntity().m_20194_(), true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once a second, on the END phase of ticks whose count leaves remainder 11 modulo 20.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 11) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!War.active(server)) {
            // A war that ended while a battle ran counts as a loss for its fighters.
            if (running(server)) {
                finish(server, false);
            }
            return;
        }
        CompoundTag warData = War.war(server);
        CompoundTag battleData = battle(server);
        long now = server.m_129783_().m_46467_();
        // A battle opens once a third of the war has passed, and again at two thirds.
        long len = warData.m_128454_("endsAt") - warData.m_128454_("startedAt");
        // Example: a war of 72000 ticks is due 1 battle from 24000 ticks in and 2 from 48000; with
        // opened at 0 and 30000 ticks gone, open() is called.
        int due = now - warData.m_128454_("startedAt") >= len * 2 / 3 ? 2
                : now - warData.m_128454_("startedAt") >= len / 3 ? 1 : 0;
        if (battleData.m_128451_("opened") < due && !running(server)) {
            open(server);
        }
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return;
        }
        if (isOpen(server)) {
            placeStandard(dream);
        }
        if (!running(server)) {
            return;
        }
        // Loses when more than 18000 ticks have passed since start, or when no fighter is alive in
        // the dream realm.
        if (now - battleData.m_128454_("startedAt") > LIMIT
                || fighters(server).stream().noneMatch(fighter -> fighter.m_6084_() && fighter.m_9236_() == dream)) {
            finish(server, false);
            return;
        }
        // Waves advance only when the host is empty; after wave 3 the general spawns once, guarded
        // by the "general" flag, and its death ends the fight through onDeath.
        List<Mob> left = host(dream);
        if (left.isEmpty()) {
            int wave = battleData.m_128451_("wave");
            if (wave < WAVES) {
                battleData.m_128405_("wave", wave + 1);
                spawnWave(dream, wave + 1);
                for (ServerPlayer p : fighters(server)) {
                    p.m_213846_(Component.m_237110_("war.shadowslave.wave", wave + 1, WAVES)
                            .m_130940_(ChatFormatting.YELLOW));
                }
            } else if (!battleData.m_128471_("general")) {
                battleData.m_128379_("general", true);
                spawnGeneral(dream);
            }
            War.dirty(server);
        }
        if (bar == null) {
            bar = new ServerBossEvent(Component.m_237115_("war.shadowslave.battle_bar"),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
        }
        // Drains from full to empty over the limit; 4500 ticks in gives 1 - 4500/18000 = 0.75,
        // clamped at 0.
        bar.m_142711_(Math.max(0.0F, 1.0F - (now - battleData.m_128454_("startedAt")) / (float) LIMIT));
        // Fighters are added each second, so those who log back in see the bar again.
        for (ServerPlayer p : fighters(server)) {
            bar.m_6543_(p);
        }
    }
}
