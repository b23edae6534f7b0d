/*
 * Builds a walled village around the world's spawn once, on the first server start, and gives
 * operators commands to preview, rebuild, undo, refresh, stone, re-raise the Hunters' hall and
 * build the duel arena. The start-up handler reads the saved Data to decide only once; on later
 * starts it runs pending one-time upgrades instead. build hands a list of steps to StepBuilder,
 * and later steps read what earlier ones produced, so their order matters. rebuild needs a recent
 * preview and first writes the area to tile files plus meta.nbt; undo reads those back and
 * restores the recorded sites and flags.
 */
package com.talnolix.clan;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.saint.Saints;
import com.talnolix.duel.DuelArena;
import com.talnolix.entity.MemoryVendor;
import com.talnolix.entity.Quartermaster;
import com.talnolix.entity.Saint;
import com.talnolix.gate.Hunters;
import com.talnolix.guard.Garrisons;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.npc.Npcs;
import com.talnolix.south.SouthernQuadrant;
import com.talnolix.spell.Clans;
import com.talnolix.trait.Threadmending;
import com.talnolix.util.StepBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The spawn village: on the first start of a world a walled village is built around the spawn,
 * unless the spawn is already settled. The decision is made once and remembered.
 * <p>Everything is queued through {@link StepBuilder} and built over several ticks.
 * <p>{@code /ss village rebuild preview | rebuild | undo}: the preview shows what would change,
 * the rebuild backs the area up into world files first, and {@code undo} restores that backup.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpawnVillage {

    /**
     * All members are static, so the class is never instantiated.
     */
    private SpawnVillage() {}

    /** Backup granularity: the side length of one backed-up tile. */
    private static final int TILE = 48;
    /** The preview is good for this many ticks. */
    private static final long PREVIEW_VALID_TICKS = 6000;

    /**
     * Game time of the last preview, or -1 when none is pending. It is static and held in memory
     * only, so it is shared by every command source and a restart clears it.
     */
    private static long previewedAt = -1;

    /** Whether the spawn village has been built in this world. */
    public static boolean active(MinecraftServer server) {
        // Reads the saved flag, creating the saved data on first access if the world has none yet.
        return data(server).active;
    }

    static Data data(MinecraftServer server) {
        // Loads the saved data under the given name with Data::load, or creates an empty Data
        // through Data::new. Each caller therefore works on the same instance and sees the others'
        // changes.
        return server.m_129783_().m_8895_()
                .m_164861_(Data::load, Data::new, "shadowslave_spawn_village");
    }

    /** The village's footprint between the given heights. */
    private static AABB area(BlockPos spawn, int minY, int maxY) {
        // X runs from spawn.x - reachX() to spawn.x + reachX() + 1. Z starts 120 blocks north of
        // spawn (96 + 8 + 16) and ends at spawn.z + reachX() + 1, so the box reaches further
        // north, where the first gate is placed 96 blocks out. The +1 makes the spawn-side maximum
        // cover the last block column.
        return new AABB(spawn.m_123341_() - VillageBuilder.reachX(), minY, spawn.m_123343_() - 96 - 8 - 16,
                spawn.m_123341_() + VillageBuilder.reachX() + 1, maxY, spawn.m_123343_() + VillageBuilder.reachX() + 1);
    }

    /**
     * Chunk coordinates come from block coordinates shifted right by 4, and both bounds are
     * inclusive. For example x from -120 to 101 gives chunks -8 through 6. Fetching each chunk
     * loads it, so later steps find every block present.
     */
    private static void loadArea(ServerLevel level, AABB box) {
        for (int cx = (int) box.f_82288_ >> 4; cx <= (int) box.f_82291_ >> 4; cx++)
            for (int cz = (int) box.f_82290_ >> 4; cz <= (int) box.f_82293_ >> 4; cz++)
                level.m_6325_(cx, cz);
    }

    /** Empties the block entities inside the area, so nothing spills when they are replaced. */
    private static void emptyContainers(ServerLevel level, AABB box) {
        // Uses the same inclusive chunk walk as loadArea, so every chunk touching the box is
        // visited.
        for (int cx = (int) box.f_82288_ >> 4; cx <= (int) box.f_82291_ >> 4; cx++)
            for (int cz = (int) box.f_82290_ >> 4; cz <= (int) box.f_82293_ >> 4; cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                // Iterates over a copy of the chunk's block-entity positions, so clearing an
                // entity cannot change the collection being walked.
                for (BlockPos pos : List.copyOf(chunk.m_5928_())) {
                    // Whole chunks are walked, so block entities outside the box are left alone.
                    if (!box.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) continue;
                    // The static helper clears the block entity only if it is Clearable; other
                    // block entities are untouched.
                    Clearable.m_18908_(chunk.m_7702_(pos));
                }
            }
    }

    /** Removes the quartermasters, vendors and saints near spawn before their buildings are replaced. */
    private static void sendAwayOldPeople(ServerLevel level, BlockPos spawn) {
        // The search box is the spawn block grown by reachX() + 32 on both horizontal axes and 256
        // vertically. That reaches 32 blocks past the village footprint's x extent on each side.
        AABB near = new AABB(spawn).m_82377_(VillageBuilder.reachX() + 32, 256, VillageBuilder.reachX() + 32);
        // Removal goes through each entity's own m_146870_ call. Nothing is dropped or moved
        // elsewhere here.
        for (Quartermaster q : level.m_45976_(Quartermaster.class, near)) q.m_146870_();
        for (MemoryVendor v : level.m_45976_(MemoryVendor.class, near)) v.m_146870_();
        // saints summoned for someone are left alone
        for (Saint sb : level.m_6443_(Saint.class, near, s -> s.summonedFor() == null)) sb.m_146870_();
    }

    /**
     * Removes every item entity in the box. The build and the restore call it after blocks are
     * replaced, so items left loose by broken blocks do not litter the new surface.
     */
    private static void sweepDrops(ServerLevel level, AABB box) {
        for (ItemEntity item : level.m_45976_(ItemEntity.class, box)) item.m_146870_();
    }

    // ---- the decision ----

    /** Is there somebody's spawn here already? */
    private static boolean alreadySettled(MinecraftServer server) {
        // Any built or retired clan hall, a vendor stall, a saints' rest, a first gate or any
        // garrison post counts as an existing spawn. A single one is enough to skip the automatic
        // build.
        ClanHalls.HallData halls = ClanHalls.data(server);
        return !halls.built.isEmpty() || !halls.retired.isEmpty()
                || MemoryVendorStall.site(server) != null || Saints.restSite(server) != null
                || FirstGate.at(server) != null || Garrisons.anyPosts(server);
    }

    /**
     * Runs at high priority among the started-event handlers, so the decision and any queued build
     * come before normal-priority handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Data data = data(server);
        // After the first start only the upgrades below can run. Each checks active and its own
        // flag, so a world without a village or with the upgrade done skips it.
        if (data.decided) {
            // one-time upgrades of a village built earlier, each when enabled in the config
            if (data.active && !data.stone && SoulConfig.VILLAGE_FIREPROOF.get()) {
                TalnoLix.LOGGER.info("Shadow Slave: turning the spawn village's wooden parts to stone (once, 3.9.0)");
                // The null source means nobody gets a chat message when the queued conversion
                // finishes; only the log line is written.
                stone(server, null);
            }
            if (data.active && !data.wallWalk && SoulConfig.VILLAGE_UPGRADE.get()) {
                TalnoLix.LOGGER.info("Shadow Slave: bringing the spawn village up to 4.0.4 (glass, wall walk, farms, lamps; once)");
                // The refresh marks wallWalk true in its last step, so this branch stops firing
                // once the queued steps have completed.
                refresh(server, null);
            }
            return;
        }
        // decided is saved before the config is checked. If the spawn village is disabled on the
        // first start, turning it on later never builds it automatically; only the rebuild command
        // can.
        data.decided = true;
        data.m_77762_();

        if (!SoulConfig.SPAWN_VILLAGE.get()) return; // disabled in the config

        // A settled world is still marked decided, so this check happens only once per world.
        if (alreadySettled(server)) {
            TalnoLix.LOGGER.info("This world already has its spawn: leaving it alone. "
                    + "/ss village rebuild preview shows what the spawn village would change");
            return;
        }

        // The timing covers only queuing the steps; the blocks are placed later by StepBuilder.
        long started = System.currentTimeMillis();
        build(server);
        TalnoLix.LOGGER.info("The spawn village is being built in steps (queued in {} ms)",
                System.currentTimeMillis() - started);
    }

    /** Inside the walls? */
    public static boolean inWalls(MinecraftServer server, double x, double z) {
        if (!active(server)) return false;
        BlockPos spawn = server.m_129783_().m_220360_();
        // The walls are treated as a square extending 82 blocks from spawn on each axis,
        // inclusive. With spawn x = 0, x = 82.0 is inside and x = 82.5 is not.
        return Math.abs(x - spawn.m_123341_()) <= 82 && Math.abs(z - spawn.m_123343_()) <= 82;
    }

    // ---- build ----

    static void build(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        Data data = data(server);
        // The ground height is measured once here and reused by every step, even though the
        // terrain changes as steps run.
        int ground = VillageBuilder.groundHeight(level, spawn);
        // The outer box spans the level's full build height, so chunk loading, the final drop
        // sweep and the player lift cover the whole column.
        AABB box = area(spawn, level.m_141937_(), level.m_151558_());
        VillageBuilder v = new VillageBuilder(level, spawn, ground);

        // One-element arrays carry results from one queued step to a later one, because a lambda
        // cannot assign a local variable. The relocation step reads them, so it must stay after
        // vendorShop, saintsRest and huntersHall.
        BlockPos[] vendor = new BlockPos[1];
        BlockPos[] saint = new BlockPos[1];
        Object[][] hunters = new Object[1][];
        List<Runnable> steps = new ArrayList<>();

        // Chunks are loaded, people removed and containers emptied before any block is replaced,
        // so no step finds an unloaded chunk and no replaced container drops its items.
        // Only containers in the band the backup keeps are emptied, so one above or below it keeps
        // its items.
        steps.add(() -> {
            loadArea(level, box);
            sendAwayOldPeople(level, spawn);
            int[] range = VillageBuilder.heightRange(level, spawn);
            // The band is the lower of the measured range minimum and ground, minus 8, up to the
            // higher of the range maximum and ground + 50, plus 2. It matches backup's band before
            // backup clamps it to the world's height.
            emptyContainers(level, area(spawn, Math.min(range[0], ground) - 8, Math.max(range[1], ground + 50) + 2));
        });
        steps.add(v::levelGround);
        steps.add(v::streets);
        steps.add(v::wall);
        steps.add(() -> vendor[0] = v.vendorShop());
        steps.add(() -> saint[0] = v.saintsRest());
        steps.add(v::soulForge);
        steps.add(v::inn);
        steps.add(v::barracks);
        steps.add(v::houses);
        steps.add(() -> hunters[0] = v.huntersHall());
        steps.add(() -> {
            ClanHalls.HallData halls = ClanHalls.data(server);
            // The built map is cleared so only halls placed by this build are recorded.
            halls.built.clear();
            List<Clans.Clan> clans = Clans.ALL;
            for (int i = 0; i < clans.size(); i++) {
                ResourceLocation clan = clans.get(i).id();
                // Sites are handed out round-robin. With 3 sites and 5 clans, clans 3 and 4 reuse
                // sites 0 and 1.
                int site = i % VillageBuilder.HALL_SITES.length;
                BlockPos qm = v.hall(site, clan.m_135815_());
                halls.built.put(clan, qm);
                ClanHallBuilder.spawnQuartermaster(level, qm,
                        VillageBuilder.HALL_FACING[site], clan.m_135815_());
            }
            // The missing-hall checks are reset along with the map, since every hall recorded here
            // has just been built.
            halls.missingChecks.clear();
            halls.m_77762_();
        });
        steps.add(v::greenery);
        // This step records the new sites: vendor stall, saints' rest, threadmending (3 blocks
        // south of the rest), hunters' hall, first gate 96 blocks north of spawn, and the town
        // posts. It then marks the village active at this ground height.
        steps.add(() -> {
            sweepDrops(level, box);
            MemoryVendorStall.move(server, vendor[0]);
            Saints.moveRest(server, saint[0]);
            // m_7918_ offsets the rest position by (0, 0, 3). It needs saint[0] to have been set
            // by the saints' rest step.
            Threadmending.moveTo(server, saint[0].m_7918_(0, 0, 3));
            Hunters.hallBuilt(server, (BlockPos) hunters[0][0],
                    (BlockPos) hunters[0][1], (Direction) hunters[0][2]);
            FirstGate.moveTo(server, new BlockPos(spawn.m_123341_(), ground, spawn.m_123343_() - 96));
            // Each gate-post offset is an {x, z} pair added to spawn on the village ground height.
            Garrisons.setTownPosts(server, VillageBuilder.gatePosts().stream()
                    .map(offset -> new BlockPos(spawn.m_123341_() + offset[0], ground, spawn.m_123343_() + offset[1]))
                    .toList());
            data.active = true;
            data.groundY = ground;
            data.m_77762_();
        });
        // the duel arena
        steps.add(() -> DuelArena.build(server, spawn, ground));
        int[] glass = new int[1];
        // The counter array receives the refresh's pane count, which this build does not report.
        steps.addAll(VillageLife.refreshSteps(level, spawn, ground, glass));
        steps.add(() -> { // the refresh has run, so the upgrade on start is not repeated
            data.wallWalk = true;
            data.m_77762_();
        });
        // the southern harbour is built only if its harbour master has a post
        steps.add(() -> { if (Npcs.post(server, "south_harbour_master") != null) SouthernQuadrant.buildHarbour(server); });
        // Checked when the steps are queued; changing the config afterwards does not add or remove
        // the stone steps.
        if (SoulConfig.VILLAGE_FIREPROOF.get()) {
            int[] count = new int[1];
            steps.addAll(VillageStone.steps(level, stoneBox(spawn, ground), count));
            steps.add(() -> {
                data.stone = true; // the conversion is not repeated on start
                data.m_77762_();
                TalnoLix.LOGGER.info("Shadow Slave: the spawn village is in stone ({} blocks)", count[0]);
            });
        }
        steps.add(() -> { // lift anyone inside the area onto the new surface
            for (ServerPlayer sp : level.m_6907_()) {
                if (!box.m_82390_(sp.m_20182_())) continue;
                // Each player inside the box is moved to the motion-blocking heightmap top at
                // their own column, keeping x and z unchanged.
                BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp.m_20183_());
                sp.m_6021_(sp.m_20185_(), top.m_123342_(), sp.m_20189_());
            }
        });
        StepBuilder.queue("the spawn village", steps);
    }

    /** The box turned to stone: the village footprint from just under the ground to well above it. */
    static AABB stoneBox(BlockPos spawn, int ground) {
        // For example, with ground 70 the stone box runs from y 67 to y 118 over the village
        // footprint.
        return area(spawn, ground - 3, ground + 48);
    }

    /** Queues turning the village's wooden parts to stone; false if there is no village. */
    static boolean stone(MinecraftServer server, @Nullable CommandSourceStack source) {
        // Uses the stored ground height, not a fresh measurement, so the box matches where the
        // village was built.
        Data data = data(server);
        if (!data.active) return false;
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        int[] count = new int[1];
        List<Runnable> steps = new ArrayList<>(
                VillageStone.steps(level, stoneBox(spawn, data.groundY), count));
        steps.add(() -> {
            data.stone = true;
            data.m_77762_();
            TalnoLix.LOGGER.info("Shadow Slave: the spawn village is in stone ({} blocks)", count[0]);
            if (source != null) say(source, "stone_done", count[0]);
        });
        // Returns whatever StepBuilder.queue reports about accepting the steps.
        return StepBuilder.queue("the spawn village in stone", steps);
    }

    /** Queues the refresh steps on an existing village; false if there is no village. */
    static boolean refresh(MinecraftServer server, @Nullable CommandSourceStack source) {
        Data data = data(server);
        if (!data.active) return false;
        ServerLevel level = server.m_129783_();
        int[] count = new int[1];
        List<Runnable> steps = new ArrayList<>(
                VillageLife.refreshSteps(level, level.m_220360_(), data.groundY, count));
        steps.add(() -> {
            data.wallWalk = true;
            data.m_77762_();
            TalnoLix.LOGGER.info("Shadow Slave: the spawn village is up to 4.0.4 ({} panes made glass)", count[0]);
            if (source != null) say(source, "refresh_done", count[0]);
        });
        return StepBuilder.queue("the spawn village refresh", steps);
    }

    // ---- preview / rebuild / undo ----

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Every subcommand needs permission level 2. A bare rebuild performs the rebuild and
        // rebuild preview only reports.
        return Commands.m_82127_("village")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("rebuild")
                        .executes(ctx -> rebuild(ctx.getSource()))
                        .then(Commands.m_82127_("preview").executes(ctx -> preview(ctx.getSource()))))
                .then(Commands.m_82127_("undo").executes(ctx -> undo(ctx.getSource())))
                .then(Commands.m_82127_("refresh").executes(ctx -> {
                    // When the refresh is refused, the player sees the same message as the hunters
                    // command uses for a missing village.
                    if (!refresh(ctx.getSource().m_81377_(), ctx.getSource())) {
                        refuse(ctx.getSource(), "hunters_no_village");
                        return 0;
                    }
                    say(ctx.getSource(), "refresh_started");
                    return 1;
                }))
                .then(Commands.m_82127_("stone").executes(ctx -> {
                    if (!stone(ctx.getSource().m_81377_(), ctx.getSource())) {
                        refuse(ctx.getSource(), "hunters_no_village");
                        return 0;
                    }
                    say(ctx.getSource(), "stone_started");
                    return 1;
                }))
                // clears the Hunters' plot and builds the Hunters' hall in an existing village
                .then(Commands.m_82127_("hunters").executes(ctx -> {
                    // Unlike build, this path runs immediately within the command rather than
                    // through StepBuilder. It clears the plot first, then builds the hall and
                    // records it with the Hunters.
                    MinecraftServer server = ctx.getSource().m_81377_();
                    Data data = data(server);
                    if (!data.active) {
                        refuse(ctx.getSource(), "hunters_no_village");
                        return 0;
                    }
                    ServerLevel level = server.m_129783_();
                    VillageBuilder v = new VillageBuilder(level, level.m_220360_(), data.groundY);
                    v.clearHuntersPlot();
                    Object[] at = v.huntersHall();
                    Hunters.hallBuilt(server, (BlockPos) at[0], (BlockPos) at[1], (Direction) at[2]);
                    say(ctx.getSource(), "hunters_built", ((BlockPos) at[0]).m_123341_(), ((BlockPos) at[0]).m_123343_());
                    return 1;
                }))
                // builds the duel arena at spawn, on the village's ground if there is a village
                .then(Commands.m_82127_("arena").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().m_81377_();
                    BlockPos spawn = server.m_129783_().m_220360_();
                    Data data = data(server);
                    // Without an active village the arena is placed on freshly measured ground at
                    // spawn.
                    DuelArena.build(server, spawn,
                            data.active ? data.groundY : VillageBuilder.groundHeight(server.m_129783_(), spawn));
                    say(ctx.getSource(), "arena_built");
                    return 1;
                }));
    }

    private static void say(CommandSourceStack source, String key, Object... args) {
        // Sends a translatable message under the village.shadowslave.command prefix. The true flag
        // also broadcasts it to other operators.
        source.m_288197_(() -> Component.m_237110_("village.shadowslave.command." + key, args), true);
    }

    private static void refuse(CommandSourceStack source, String key, Object... args) {
        // Reports a failure with the same key prefix as say.
        source.m_81352_(Component.m_237110_("village.shadowslave.command." + key, args));
    }

    private static int preview(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();

        int[] range = VillageBuilder.heightRange(level, spawn);
        // The preview band runs from 2 below the lower of range and ground up to 2 above the
        // higher of range and ground + 45. It is measured the same way as backup's band but with
        // different margins.
        int low = Math.min(range[0], VillageBuilder.groundHeight(level, spawn)) - 2;
        int high = Math.max(range[1], VillageBuilder.groundHeight(level, spawn) + 45) + 2;
        AABB box = area(spawn, low, high);
        loadArea(level, box);

        int containers = 0;
        int others = 0;
        for (int cx = (int) box.f_82288_ >> 4; cx <= (int) box.f_82291_ >> 4; cx++)
            for (int cz = (int) box.f_82290_ >> 4; cz <= (int) box.f_82293_ >> 4; cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                // This walk only reads the positions, so it iterates the chunk's collection
                // directly.
                for (BlockPos pos : chunk.m_5928_()) {
                    if (!box.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) continue;
                    // Clearable block entities, such as chests, count as containers; all other
                    // block entities count as others.
                    if (chunk.m_7702_(pos) instanceof Clearable) containers++;
                    else others++;
                }
            }
        // Counts every non-player entity in the box, items included.
        int mobs = level.m_6443_(Entity.class, box, e -> !(e instanceof ServerPlayer)).size();

        say(source, "preview", (int) box.f_82288_, (int) box.f_82290_, (int) box.f_82291_, (int) box.f_82293_, low, high);
        say(source, "preview_contents", containers, others, mobs);
        say(source, "preview_people");
        say(source, "preview_arena");
        if (active(server)) say(source, "preview_already");
        if (Files.exists(backupDir(server).resolve("meta.nbt"))) say(source, "preview_old_backup");
        say(source, "preview_go");

        // Records the game time so rebuild can check that this preview is recent.
        previewedAt = level.m_46467_();
        return 1;
    }

    private static int rebuild(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129783_();
        // A rebuild is accepted only within 6000 ticks of a preview. Previewed at game time 10000,
        // it is allowed up to 16000 and refused at 16001.
        if (previewedAt < 0 || level.m_46467_() - previewedAt > PREVIEW_VALID_TICKS) {
            refuse(source, "preview_first");
            return 0;
        }
        // Cleared before the backup, so each preview allows at most one rebuild attempt, even a
        // failed one.
        previewedAt = -1;
        try {
            // The backup completes synchronously before build queues any step, so the backup holds
            // the area as it was.
            int files = backup(server);
            say(source, "backed_up", files, backupDir(server).toString());
        } catch (IOException e) {
            TalnoLix.LOGGER.error("Couldn't back up the spawn before rebuilding it", e);
            refuse(source, "backup_failed", String.valueOf(e.getMessage()));
            return 0;
        }
        // build ignores the config and the settled check, so this path replaces whatever stands at
        // spawn.
        build(server);
        say(source, "rebuilt");
        return 1;
    }

    private static int undo(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        // meta.nbt marks a usable backup. restore deletes it at the end, so a second undo is
        // refused.
        if (!Files.exists(backupDir(server).resolve("meta.nbt"))) {
            refuse(source, "no_backup");
            return 0;
        }
        try {
            int restored = restore(server);
            say(source, "undone", restored);
            return 1;
        } catch (IOException e) {
            TalnoLix.LOGGER.error("Couldn't restore the spawn", e);
            refuse(source, "undo_failed", String.valueOf(e.getMessage()));
            return 0;
        }
    }

    private static Path backupDir(MinecraftServer server) {
        // The backup sits in the world's save folder under shadowslave/village_backup, so each
        // world keeps its own.
        return server.m_129843_(LevelResource.f_78182_).resolve("shadowslave").resolve("village_backup");
    }

    /** Saves the spawn area tile by tile as structure files plus a meta file; returns the number of tiles. */
    private static int backup(MinecraftServer server) throws IOException {
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        int[] range = VillageBuilder.heightRange(level, spawn);
        int ground = VillageBuilder.groundHeight(level, spawn);
        // The band is clamped to the level's height limits: low to at least the minimum build
        // height and high to one below the maximum.
        int low = Math.max(level.m_141937_(), Math.min(range[0], ground) - 8);
        int high = Math.min(level.m_151558_() - 1, Math.max(range[1], ground + 50) + 2);
        AABB box = area(spawn, low, high);
        loadArea(level, box);

        Path dir = backupDir(server);
        Files.createDirectories(dir);
        // Every entry left from an earlier backup is deleted, so the tile numbering and meta.nbt
        // describe only this backup.
        try (Stream<Path> old = Files.list(dir)) {
            for (Path p : old.toList()) Files.delete(p);
        }

        int count = 0;
        ListTag tiles = new ListTag();
        // The box is cut into 48-block tiles. For x from -120 to 101, tiles start at -120, -72,
        // -24, 24 and 72, and the last is 101 - 72 = 29 blocks wide.
        for (int x = (int) box.f_82288_; x < (int) box.f_82291_; x += TILE) {
            for (int z = (int) box.f_82290_; z < (int) box.f_82293_; z += TILE) {
                int sx = Math.min(TILE, (int) box.f_82291_ - x);
                int sz = Math.min(TILE, (int) box.f_82293_ - z);
                BlockPos origin = new BlockPos(x, low, z);
                StructureTemplate template = new StructureTemplate();
                // every block, air and fluids included; no entities
                template.m_163802_(level, origin, new Vec3i(sx, high - low + 1, sz), false, null);
                // Tile files are numbered in x-then-z order; meta.nbt keeps each file name with
                // its origin, so restore does not depend on that order.
                String name = "tile_" + count + ".nbt";
                writeNbt(dir.resolve(name), template.m_74618_(new CompoundTag()));
                CompoundTag t = new CompoundTag();
                t.m_128359_("file", name);
                t.m_128365_("origin", NbtUtils.m_129224_(origin));
                tiles.add(t);
                count++;
            }
        }

        CompoundTag meta = new CompoundTag();
        meta.m_128365_("tiles", tiles);
        meta.m_128405_("low", low);
        meta.m_128405_("high", high);
        // The village flags and ground height are stored so undo can return Data to its state
        // before the rebuild.
        meta.m_128379_("was_active", data(server).active);
        meta.m_128405_("was_ground", data(server).groundY);
        CompoundTag halls = new CompoundTag();
        ClanHalls.data(server).built.forEach((clan, pos) ->
                halls.m_128365_(clan.toString(), NbtUtils.m_129224_(pos)));
        meta.m_128365_("halls", halls);
        BlockPos vendor = MemoryVendorStall.site(server);
        BlockPos rest = Saints.restSite(server);
        BlockPos gate = FirstGate.at(server);
        // Sites that do not exist are left out of the meta and come back as absent on restore.
        if (vendor != null) meta.m_128365_("vendor", NbtUtils.m_129224_(vendor));
        if (rest != null) meta.m_128365_("rest", NbtUtils.m_129224_(rest));
        if (gate != null) meta.m_128365_("gate", NbtUtils.m_129224_(gate));
        writeNbt(dir.resolve("meta.nbt"), meta);
        return count;
    }

    private static int restore(MinecraftServer server) throws IOException {
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        Path dir = backupDir(server);
        CompoundTag meta = NbtIo.m_128937_(dir.resolve("meta.nbt").toFile());
        int low = meta.m_128451_("low");
        int high = meta.m_128451_("high");
        // The box uses the stored low and high but the current spawn, so a moved spawn shifts
        // where tiles are cleared and lifted around.
        AABB box = area(spawn, low, high);
        loadArea(level, box);
        // People are removed and containers emptied before placement, as in build, so replaced
        // containers spill nothing.
        sendAwayOldPeople(level, spawn);
        emptyContainers(level, box);

        // 10: compound tags
        ListTag tiles = meta.m_128437_("tiles", 10);
        for (Tag t : tiles) {
            CompoundTag tile = (CompoundTag) t;
            BlockPos origin = NbtUtils.m_129239_(tile.m_128469_("origin"));
            CompoundTag nbt = NbtIo.m_128937_(dir.resolve(tile.m_128461_("file")).toFile());
            // Each tile file is turned back into a template through the level's structure manager.
            StructureTemplate template = level.m_215082_().m_230404_(nbt);
            // 18: update clients, skip neighbour shape updates
            template.m_230328_(level, origin, origin, new StructurePlaceSettings(),
                    level.f_46441_, 18);
        }
        // The sweep uses the restored band, not the full-height box that build sweeps.
        sweepDrops(level, box);

        // the clan hall records go back to what they were
        ClanHalls.HallData halls = ClanHalls.data(server);
        halls.built.clear();
        CompoundTag oldHalls = meta.m_128469_("halls");
        for (String key : oldHalls.m_128431_()) {
            // Keys that do not parse as resource locations yield null and are skipped.
            ResourceLocation clan = ResourceLocation.m_135820_(key);
            if (clan != null) halls.built.put(clan, NbtUtils.m_129239_(oldHalls.m_128469_(key)));
        }
        halls.missingChecks.clear();
        halls.m_77762_();
        // A missing vendor or rest entry passes null, which restores their absence.
        MemoryVendorStall.move(server, meta.m_128441_("vendor") ? NbtUtils.m_129239_(meta.m_128469_("vendor")) : null);
        Saints.moveRest(server, meta.m_128441_("rest") ? NbtUtils.m_129239_(meta.m_128469_("rest")) : null);
        // Unlike the vendor and rest, the gate is only moved when the meta has a position for it.
        if (meta.m_128441_("gate")) FirstGate.moveTo(server, NbtUtils.m_129239_(meta.m_128469_("gate")));
        // The town posts are cleared to an empty list rather than restored to earlier values.
        Garrisons.setTownPosts(server, List.of());
        Data data = data(server);
        data.active = meta.m_128471_("was_active");
        data.groundY = meta.m_128451_("was_ground");
        data.m_77762_();

        for (ServerPlayer sp : level.m_6907_()) {
            if (!box.m_82390_(sp.m_20182_())) continue;
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp.m_20183_());
            sp.m_6021_(sp.m_20185_(), top.m_123342_(), sp.m_20189_());
        }
        // meta.nbt goes last, so a failure earlier in the restore leaves it in place for another
        // attempt. The tile files stay until the next backup deletes them.
        Files.delete(dir.resolve("meta.nbt")); // nothing to undo twice
        // The count is the number of tiles listed in meta.nbt.
        return tiles.size();
    }

    private static void writeNbt(Path path, CompoundTag tag) throws IOException {
        NbtIo.m_128944_(tag, path.toFile());
    }

    @Nullable
    public static Integer groundY(MinecraftServer server) {
        Data data = data(server);
        // Null when there is no active village, even though a stale groundY may still be stored.
        return data.active ? data.groundY : null;
    }

    /**
     * Remembers the outcome of the once-only look at the spawn, whether the village stands and on
     * which ground, and which one-time upgrades have run.
     */
    static final class Data extends SavedData {
        /**
         * Set on the first start and never cleared, so the once-only decision is made only once.
         */
        boolean decided;
        /**
         * Set by the build's final relocation step and by restore.
         */
        boolean active;
        /**
         * Saved under the key "ground".
         */
        int groundY;
        /** The village's wooden parts have been turned to stone. */
        boolean stone;
        /** The refresh (glass, wall walk, farms, lamps) has run. */
        boolean wallWalk;

        /**
         * Missing keys read as false or 0, so an empty tag yields an undecided, inactive Data.
         */
        static Data load(CompoundTag tag) {
            Data data = new Data();
            data.decided = tag.m_128471_("decided");
            data.active = tag.m_128471_("active");
            data.groundY = tag.m_128451_("ground");
            data.stone = tag.m_128471_("stone");
            data.wallWalk = tag.m_128471_("wallWalk");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes the same keys that load reads. A new field must be added in both places or it
            // will not survive a restart.
            tag.m_128379_("decided", decided);
            tag.m_128379_("active", active);
            tag.m_128405_("ground", groundY);
            tag.m_128379_("stone", stone);
            tag.m_128379_("wallWalk", wallWalk);
            return tag;
        }
    }
}
