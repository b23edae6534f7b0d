/*
 * Tracks which domain each player has pledged to and their rep with it, builds and staffs the two
 * built-in court halls in the dream realm, and exposes all of it through /domain and the operator
 * /ss domain commands. Per-player fields (pledged id, rep, pledge time, last switch time) live in
 * a nested compound reached through record. World-wide fields (built court positions, founded
 * domains, extras) live in one Data object stored with the overworld. Commands call pledge,
 * renounce and status, and addRep handles the tier-up effects. A periodic server tick places each
 * court once its terrain exists and a player is near, and court NPC conversations come back
 * through talk.
 */
package com.talnolix.domain;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.npc.Npcs;
import com.talnolix.south.SouthernQuadrant;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Domain standing (rep with Retainer/Knight/Champion tiers), pledging and renouncing,
 * the court buildings and NPCs in the dream realm, and the /domain commands.
 *
 * World-wide state lives in the overworld's saved data. Player-facing bits live under
 * {@code shadowslave_domain} in PersistedData.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Domains {

    /** Player-facing state, PersistedData-nested. */
    public static final String TAG = "shadowslave_domain";
    /**
     * Ids of the two built-in domains; exists and name match them by string, and they also serve
     * as suffixes in translation keys.
     */
    public static final String SWORD = "sword";  // Bastion
    public static final String SONG = "song";    // Ravenheart

    /** Rep tiers — thresholds: 100 / 400 / 1000. */
    public enum Standing {
        /**
         * Constants must stay in ascending order of points, because of keeps the last constant
         * whose threshold the rep reaches.
         */
        UNKNOWN(0), RETAINER(100), KNIGHT(400), CHAMPION(1000);
        public final int points;
        Standing(int points) { this.points = points; }
        /**
         * Worked case: rep 450 passes UNKNOWN (0), RETAINER (100) and KNIGHT (400) but not
         * CHAMPION (1000), so the result is KNIGHT. Any negative rep stays UNKNOWN.
         */
        public static Standing of(int rep) {
            Standing s = UNKNOWN;
            for (Standing t : values()) if (rep >= t.points) s = t;
            return s;
        }
        public Component title() {
            // Lower-cases with Locale.ROOT so that KNIGHT always yields the key suffix knight,
            // whatever the server's default locale.
            return Component.m_237115_("domain.shadowslave.standing." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** The two built-in courts. */
    public record Court(String domain, Region region) {
        /**
         * Both ids start with the court_ prefix that talk is registered under, and they carry the
         * domain as the second underscore-separated part, for example court_sword_sovereign and
         * court_sword_herald_2.
         */
        public String sovereign() { return "court_" + domain + "_sovereign"; }
        public String herald(int i) { return "court_" + domain + "_herald_" + i; }
    }
    /**
     * The only courts the tick handler and the admin courts command iterate; founded domains are
     * not listed here, so no hall is built for them.
     */
    public static final List<Court> COURTS = List.of(
            new Court(SWORD, Regions.BASTION),
            new Court(SONG, Regions.RAVENHEART));

    private Domains() {}

    // ---- World state, kept in the overworld's saved data ----

    public static final class Data extends SavedData {
        /** Court domains whose buildings are up → block position. */
        final Map<String, BlockPos> courts = new LinkedHashMap<>();
        /** Founded domains: domain id → {name, founderName, ...}. */
        public final Map<String, CompoundTag> founded = new LinkedHashMap<>();
        /** Cross-domain extras. */
        public CompoundTag extra = new CompoundTag();

        /**
         * Rebuilds state from a saved compound: each key under courts becomes a position decoded
         * from its stored number, each key under founded keeps its own sub-compound, and extra is
         * taken over as a whole.
         */
        static Data load(CompoundTag t) {
            Data d = new Data();
            CompoundTag c = t.m_128469_("courts");
            for (String k : c.m_128431_()) d.courts.put(k, BlockPos.m_122022_(c.m_128454_(k)));
            CompoundTag f = t.m_128469_("founded");
            for (String k : f.m_128431_()) d.founded.put(k, f.m_128469_(k));
            d.extra = t.m_128469_("extra");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            CompoundTag c = new CompoundTag();
            courts.forEach((k, v) -> c.m_128356_(k, v.m_121878_()));
            t.m_128365_("courts", c);
            CompoundTag f = new CompoundTag();
            founded.forEach(f::m_128365_);
            t.m_128365_("founded", f);
            t.m_128365_("extra", extra);
            return t;
        }

        /**
         * Always resolves through the overworld's storage under one fixed name, whatever level the
         * caller is in, so all dimensions share one instance. load is used when saved data exists,
         * and the plain constructor otherwise.
         */
        public static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "shadowslave_domains");
        }
    }

    // ---- Player recording ----

    public static CompoundTag record(Player p) {
        // Creates the persisted compound and the domain compound only when they are absent, so
        // every call returns the same nested tag and writes to it stay on the player; of and rep
        // therefore need no null checks.
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(TAG)) per.m_128365_(TAG, new CompoundTag());
        return per.m_128469_(TAG);
    }

    /** The pledged domain id, or "" for none. */
    public static String of(Player p) { return record(p).m_128461_("id"); }

    /**
     * A player who never pledged has no rep key, which reads as 0.
     */
    public static int rep(Player p) { return record(p).m_128451_("rep"); }

    public static Standing standing(Player p) {
        // Stored rep is ignored while no domain is pledged, so an unpledged player always reports
        // UNKNOWN.
        return of(p).isEmpty() ? Standing.UNKNOWN : Standing.of(rep(p));
    }

    public static boolean exists(MinecraftServer server, String id) {
        // Built-in ids are matched by string without touching saved data; any other id must be a
        // key in founded.
        return SWORD.equals(id) || SONG.equals(id) || Data.get(server).founded.containsKey(id);
    }

    public static Component name(MinecraftServer server, String id) {
        if (SWORD.equals(id) || SONG.equals(id))
            return Component.m_237115_("domain.shadowslave.name." + id);
        // A founded id missing from the saved map produces a literal question mark instead of an
        // error.
        CompoundTag f = Data.get(server).founded.get(id);
        return f == null ? Component.m_237113_("?") : Component.m_237113_(f.m_128461_("name"));
    }

    /** Sets a story flag in the player's persisted data. */
    public static void story(ServerPlayer sp, String flag) {
        // Repeats record's create-if-absent steps but under a separate compound. Renounce only
        // rewrites fields in the domain compound, so flags set here stay after renouncing; each
        // flag is stored as true and nothing here clears it.
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        String tag = "shadowslave_domain_story";
        if (!per.m_128441_(tag)) per.m_128365_(tag, new CompoundTag());
        per.m_128469_(tag).m_128379_(flag, true);
    }

    public static void addRep(ServerPlayer sp, int n) {
        // Does nothing for an unpledged player or a zero change, so rep cannot build up for
        // someone without a domain.
        if (of(sp).isEmpty() || n == 0) return;
        CompoundTag r = record(sp);
        Standing before = Standing.of(r.m_128451_("rep"));
        // Rep is floored at zero: 50 plus -100 stores 0, not -50.
        r.m_128405_("rep", Math.max(0, r.m_128451_("rep") + n));
        Standing after = Standing.of(r.m_128451_("rep"));
        // Only a rise in tier triggers the message, sound and gear hook; dropping below a
        // threshold is silent. For example, 390 plus 20 moves RETAINER to KNIGHT and fires once. A
        // gain from 50 to 1200 also fires once and announces only CHAMPION.
        if (after.ordinal() > before.ordinal()) {
            sp.m_213846_(Component.m_237110_("domain.shadowslave.risen",
                    after.title(), name(sp.f_8924_, of(sp))).m_130940_(ChatFormatting.GOLD));
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.6f, 1f);
            DomainGear.reachedStanding(sp, after);
            // The story flag is the lower-cased tier name, for example champion.
            if (after != Standing.UNKNOWN) story(sp, after.name().toLowerCase(Locale.ROOT));
        }
    }

    // ---- Pledging ----

    /** Pledge or switch. Switching resets rep to zero and starts the cooldown.
     *  A first pledge starts with 5 rep per southern evacuation, capped at RETAINER's threshold. */
    public static int pledge(ServerPlayer sp, String id) {
        // Checks run in a fixed order (feature enabled, domain exists, not already pledged there,
        // cooldown), and each failure messages the player and returns 0 before any field changes.
        if (!SoulConfig.DOMAINS_ENABLED.get()) return fail(sp, "domain.shadowslave.disabled");
        if (!exists(sp.f_8924_, id)) return fail(sp, "domain.shadowslave.no_such");
        CompoundTag r = record(sp);
        String old = r.m_128461_("id");
        // Re-pledging the current domain is rejected before the cooldown check, so it never stamps
        // a switch time.
        if (old.equals(id)) return fail(sp, "domain.shadowslave.already");
        long now = sp.f_8924_.m_129783_().m_46467_();
        // The cooldown applies only once a switched time exists, and only switching or renouncing
        // writes one, so a first pledge never waits. Times are in game ticks: with switched at
        // 10000, a pledge at 50000 is refused and one at 82000 goes through.
        if (r.m_128441_("switched") && now - r.m_128454_("switched") < SWITCH_WAIT)
            return fail(sp, "domain.shadowslave.too_soon");
        r.m_128359_("id", id);
        story(sp, "pledged");
        int evac = SouthernQuadrant.persisted(sp).m_128451_("shadowslave_evacuated");
        // The evacuation bonus applies whenever the previous id is empty, including a pledge after
        // renouncing. 7 evacuations give 35 rep, and 30 give min(100, 150) = 100, so the bonus
        // never exceeds RETAINER's threshold. Switching from another domain starts at zero.
        r.m_128405_("rep", old.isEmpty() ? Math.min(Standing.RETAINER.points, evac * 5) : 0);
        r.m_128356_("since", now);
        // since is updated on every pledge, but switched only on a real change of domain.
        if (!old.isEmpty()) r.m_128356_("switched", now);
        sp.m_213846_(Component.m_237110_(
                old.isEmpty() ? "domain.shadowslave.pledged" : "domain.shadowslave.switched",
                name(sp.f_8924_, id)).m_130940_(ChatFormatting.GOLD));
        // The southern welcome whisper is only for a pledge from no domain by a player with at
        // least one evacuation.
        if (old.isEmpty() && evac > 0)
            Spell.whisper(sp, "domain.shadowslave.south_welcome");
        TalnoLix.LOGGER.info("Shadow Slave: {} pledged to the {} Domain",
                sp.m_36316_().getName(), id);
        // 1 is the command's success result; fail supplies 0.
        return 1;
    }

    static final long SWITCH_WAIT = 72_000L; // 1 hour

    /**
     * The name is captured before id is emptied because name needs the old id. Emptying id, rather
     * than removing it, reads through of exactly like never having pledged. Stamping switched puts
     * the next pledge under the cooldown.
     */
    public static int renounce(ServerPlayer sp) {
        CompoundTag r = record(sp);
        if (r.m_128461_("id").isEmpty()) return fail(sp, "domain.shadowslave.none");
        Component was = name(sp.f_8924_, r.m_128461_("id"));
        r.m_128359_("id", "");
        r.m_128405_("rep", 0);
        r.m_128356_("switched", sp.f_8924_.m_129783_().m_46467_());
        sp.m_213846_(Component.m_237110_("domain.shadowslave.renounced", was)
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Sends the key in red and returns 0, so command handlers can return fail directly as their
     * result.
     */
    static int fail(ServerPlayer sp, String key) {
        sp.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
        return 0;
    }

    // ---- Court NPCs (via the npcs module's reserved prefix) ----

    static { Npcs.onTalkPrefix("court_", Domains::talk); }

    /**
     * Splits on underscores: court_sword_herald_1 becomes court, sword, herald, 1, giving domain
     * sword and role herald.
     */
    static void talk(ServerPlayer sp, String npc) {
        // court_<domain>_sovereign | court_<domain>_herald_1 | _2
        String[] parts = npc.split("_");
        // Ids with fewer than three parts, such as court_sword, are ignored.
        if (parts.length < 3) return;
        String domain = parts[1];
        // Any role other than sovereign, including both heralds, is handled by CourtTasks.
        if (parts[2].equals("sovereign")) sovereign(sp, domain);
        else CourtTasks.herald(sp, domain);
    }

    /** Sovereign dialogue: standing, gear offer and a renounce button for members,
     *  a pledge button for everyone else. */
    static void sovereign(ServerPlayer sp, String domain) {
        MinecraftServer server = sp.f_8924_;
        sp.m_213846_(Component.m_237115_("domain.shadowslave.sovereign_hello." + domain)
                .m_130940_(ChatFormatting.GOLD));
        // Membership is an exact match on the pledged id. Members see their tier and rep, then the
        // gear offer and a renounce button. Everyone else, including players pledged elsewhere,
        // gets only a pledge button, which for them acts as a switch and is subject to the
        // cooldown.
        if (of(sp).equals(domain)) {
            sp.m_213846_(Component.m_237110_("domain.shadowslave.your_standing",
                    standing(sp).title(), rep(sp)).m_130940_(ChatFormatting.YELLOW));
            DomainGear.offer(sp, domain);
            sp.m_213846_(Npcs.button("domain.shadowslave.button_renounce",
                    "/domain renounce", ChatFormatting.DARK_RED));
        } else {
            sp.m_213846_(Npcs.button("domain.shadowslave.button_pledge",
                    "/domain pledge " + domain, ChatFormatting.GREEN));
        }
    }

    /** A dry buildable spot near arrival: arrival-adjacent, real ground. */
    static BlockPos courtSpot(ServerLevel dream, Court c) {
        // Tries six fixed offsets from the floored arrival point in order: 10 blocks along each
        // axis, then two diagonals 14 blocks out. It returns the first column that passes the
        // region's isSafe test and whose ground block has an empty fluid state.
        Vec3 arrival = c.region().arrival();
        int[][] offs = {{10, 0}, {-10, 0}, {0, 10}, {0, -10}, {14, 14}, {-14, -14}};
        for (int[] off : offs) {
            // Math.floor makes negative coordinates round down: an arrival x of -3.5 gives -4,
            // where a plain cast would give -3.
            int x = (int) Math.floor(arrival.f_82479_) + off[0];
            int z = (int) Math.floor(arrival.f_82481_) + off[1];
            // Shifting right by four turns block coordinates into chunk coordinates; x = -3 gives
            // chunk -1 and x = 40 gives chunk 2.
            dream.m_6325_(x >> 4, z >> 4);
            // The heightmap value is the first block above the surface, which is why the ground
            // check looks at y - 1.
            int y = dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (c.region().isSafe(x, y, z) && dream.m_6425_(new BlockPos(x, y - 1, z)).m_76178_())
                return new BlockPos(x, y, z); // y = feet block
        }
        // When no offset qualifies, falls back to the +10 x column at its surface height without
        // the isSafe or fluid checks.
        int x = (int) Math.floor(arrival.f_82479_) + 10, z = (int) Math.floor(arrival.f_82481_);
        return new BlockPos(x, dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /**
     * Always builds, even if a court for this domain is already recorded; a second call lays a new
     * hall at whatever spot courtSpot picks then and replaces the stored position.
     */
    static void buildCourt(ServerLevel dream, Court c) {
        BlockPos at = courtSpot(dream, c); // hall centre, at feet level
        int flags = 18; // UPDATE_CLIENTS(2) | UPDATE_KNOWN_SHAPE(16) — no neighbour updates
        boolean sword = SWORD.equals(c.domain());
        Block floor = sword ? Blocks.f_152555_ : Blocks.f_50734_;
        Block carpet = sword ? Blocks.f_50344_ : Blocks.f_50350_;
        Block banner = sword ? Blocks.f_50414_ : Blocks.f_50428_;
        // 9×9 hall: floor at at.y-1, cleared air above, a three-wide carpet aisle
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                // The floor goes one block below feet level across all 81 columns of the 9×9
                // square.
                dream.m_7731_(at.m_7918_(dx, -1, dz), floor.m_49966_(), flags);
                // Clears five layers, feet level up to four above, so the hall has open headroom.
                for (int dy = 0; dy < 5; dy++)
                    dream.m_7731_(at.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), flags);
                // Carpet must follow the air pass for the same column, or the air would overwrite
                // it; |dx| ≤ 1 makes the aisle three blocks wide, running the full nine blocks
                // along z.
                if (Math.abs(dx) <= 1) dream.m_7731_(at.m_7918_(dx, 0, dz), carpet.m_49966_(), flags);
            }
        // corner posts, each topped with a banner
        for (int[] spot : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            // Posts replace the cleared air at feet level in the four corners, with the banner
            // block directly above each one.
            dream.m_7731_(at.m_7918_(spot[0], 0, spot[1]),
                    (sword ? Blocks.f_50609_ : Blocks.f_50732_).m_49966_(), flags);
            dream.m_7731_(at.m_7918_(spot[0], 1, spot[1]), banner.m_49966_(), flags);
        }
        // the sovereign's dais; the sovereign stands on top of it
        dream.m_7731_(at.m_7918_(0, 0, -3),
                (sword ? Blocks.f_50075_ : Blocks.f_50074_).m_49966_(), flags);
        MinecraftServer server = dream.m_7654_();
        ChatFormatting col = sword ? ChatFormatting.WHITE : ChatFormatting.RED;
        // The sovereign stands one block up, on the dais at (0, -3) facing yaw 0. The heralds
        // stand either side of the aisle at x = -2 and x = 2, facing -90 and 90.
        Npcs.place(server, c.sovereign(), DreamDimensions.DREAM_REALM, at.m_7918_(0, 1, -3), 0f,
                VillagerProfession.f_35599_, "domain.shadowslave.npc.sovereign." + c.domain(), col);
        Npcs.place(server, c.herald(1), DreamDimensions.DREAM_REALM, at.m_7918_(-2, 0, 0), -90f,
                VillagerProfession.f_35594_, "domain.shadowslave.npc.herald." + c.domain(), col);
        Npcs.place(server, c.herald(2), DreamDimensions.DREAM_REALM, at.m_7918_(2, 0, 0), 90f,
                VillagerProfession.f_35588_, "domain.shadowslave.npc.herald." + c.domain(), col);
        // The position is recorded only after the blocks and NPCs are placed, and the data is
        // marked changed so the new entry is saved.
        Data d = Data.get(server);
        d.courts.put(c.domain(), at);
        d.m_77762_();
        TalnoLix.LOGGER.info("Shadow Slave: built the {} court at {}", c.domain(), at.m_123344_());
    }

    @Nullable
    public static BlockPos court(MinecraftServer server, String domain) {
        // Null until buildCourt has run for that domain.
        return Data.get(server).courts.get(domain);
    }

    // ---- Court placement: after arrival chunks have generated ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of ticks whose count modulo 40 is 21 gets through (ticks 21, 61, 101
        // and so on), so the rest of the method runs once every 40 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 21) return;
        if (!SoulConfig.DOMAINS_ENABLED.get()) return;
        MinecraftServer server = event.getServer();
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        // Nothing is placed while the dream level is missing or has no players in it.
        if (dream == null || dream.m_6907_().isEmpty()) return;
        Data d = Data.get(server);
        for (Court c : COURTS) {
            // A recorded court is skipped, so the tick handler builds each court at most once;
            // only the admin courts command builds again.
            if (d.courts.containsKey(c.domain())) continue;
            Vec3 arrival = c.region().arrival();
            // Rounds the arrival point to its block so the loaded and height checks use whole
            // coordinates.
            BlockPos ap = BlockPos.m_274446_(arrival);
            if (!dream.m_46805_(ap)) continue; // wait until the terrain exists
            int gy = dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ap.m_123341_(), ap.m_123343_());
            if (gy <= dream.m_141937_() + 2) continue; // ungenerated (void down there)
            for (ServerPlayer p : dream.m_6907_())
                if (p.m_20275_(arrival.f_82479_, p.m_20186_(), arrival.f_82481_) < 96 * 96) {
                    buildCourt(dream, c);
                    // Stops after the first nearby player so a court is built only once per pass.
                    break;
                }
        }
    }

    // ---- Command lines ----

    /** Status lines for /domain. */
    static List<Component> status(ServerPlayer sp) {
        List<Component> out = new ArrayList<>();
        String id = of(sp);
        if (id.isEmpty()) {
            out.add(Component.m_237115_("domain.shadowslave.status_none").m_130940_(ChatFormatting.GRAY));
        } else {
            Standing st = standing(sp);
            MutableComponent next = Component.m_237119_();
            // CHAMPION has no next tier, so the hint stays empty; otherwise it shows the next
            // threshold, for example RETAINER gives values()[2].points = 400.
            if (st.ordinal() < Standing.CHAMPION.ordinal())
                next = Component.m_237110_("domain.shadowslave.status_next",
                        Standing.values()[st.ordinal() + 1].points);
            out.add(Component.m_237110_("domain.shadowslave.status",
                    name(sp.f_8924_, id), st.title(), rep(sp), next).m_130940_(ChatFormatting.GOLD));
        }
        // The influence report is appended whether or not the player has pledged.
        out.addAll(Influence.report(sp));
        return out;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers the whole /domain tree in one call. Bare /domain prints status, and pledge and
        // buy take one word. banner accepts slots 1 to 64 and passes them on one lower, so slot 1
        // becomes 0. found takes the rest of the line, so domain names may contain spaces.
        event.getDispatcher().register(Commands.m_82127_("domain")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    for (Component c : status(sp)) sp.m_213846_(c);
                    return 1;
                })
                .then(Commands.m_82127_("pledge")
                        .then(Commands.m_82129_("domain", StringArgumentType.word())
                                .executes(ctx -> pledge(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "domain")))))
                .then(Commands.m_82127_("renounce")
                        .executes(ctx -> renounce(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("task")
                        .executes(ctx -> CourtTasks.show(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("citadel")
                        .executes(ctx -> Influence.carry(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("tribute")
                        .executes(ctx -> SovereignTrial.tribute(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("buy")
                        .then(Commands.m_82129_("piece", StringArgumentType.word())
                                .executes(ctx -> DomainGear.buy(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "piece")))))
                .then(Commands.m_82127_("banner")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> DomainGear.setBanner(ctx.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(ctx, "slot") - 1))))
                .then(Commands.m_82127_("trial")
                        .executes(ctx -> SovereignTrial.show(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            sp.m_213846_(Component.m_237115_("domain.shadowslave.list_courts")
                                    .m_130940_(ChatFormatting.GOLD));
                            // Founded domains print in the order they were added, because founded
                            // is a LinkedHashMap.
                            Data.get(sp.f_8924_).founded.forEach((id, f) -> sp.m_213846_(
                                    Component.m_237110_("domain.shadowslave.list_entry",
                                            f.m_128461_("name"), f.m_128461_("founderName"), id)
                                            .m_130940_(ChatFormatting.YELLOW)));
                            return 1;
                        }))
                .then(Commands.m_82127_("map")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            // Shows only the influence report, without the standing line that bare
                            // /domain adds.
                            for (Component c : Influence.report(sp)) sp.m_213846_(c);
                            return 1;
                        }))
                .then(Commands.m_82127_("found")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> SovereignTrial.begin(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "name")))))
        );
        // OP diagnostics
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("domain")
                        .then(Commands.m_82127_("rep")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100000, 100000))
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                    // addRep skips unpledged players and zero amounts,
                                                    // so the feedback may show an unchanged rep; a
                                                    // negative amount lowers rep but never below 0.
                                                    addRep(p, IntegerArgumentType.getInteger(ctx, "amount"));
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                            p.m_36316_().getName() + ": " + rep(p)), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("courts")
                                .executes(ctx -> {
                                    // Builds both courts at once, bypassing the tick handler's
                                    // terrain and proximity checks and overwriting any recorded
                                    // positions.
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
                                    // Returns 0 with no message when the dream realm level is not
                                    // present.
                                    if (dream == null) return 0;
                                    for (Court c : COURTS) buildCourt(dream, c);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Courts built: "
                                            + Data.get(server).courts), true);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> {
                                    // Prints the built court positions and the founded ids without
                                    // changing anything, and sends the output only to the caller.
                                    Data d = Data.get(ctx.getSource().m_81377_());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("courts " + d.courts
                                            + ", founded " + d.founded.keySet()), false);
                                    return 1;
                                }))));
    }
}
