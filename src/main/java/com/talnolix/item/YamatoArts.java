/*
 * Stores the chosen art as a string in the Yamato stack's tag, steps it on request, and carries
 * out the chosen art for a server player. Rapid Slash acts at once: it walks a path in half-block
 * steps, moves the wielder to its end and strikes along it. Both Judgment arts only queue Cut
 * records in the shared static PENDING list. The end-of-tick server handler drains due entries and
 * passes each to fall, which finds the owner again and damages fair targets in range with a clear
 * line. Every damage value is multiplied by YamatoGrowth.power of the stack.
 */
package com.talnolix.item;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Targeting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Yamato's arts, chosen with {@link #cycle} and used through {@link #perform}:
 *
 * <ul>
 *   <li><b>Realm Cut</b> (default) — no active effect.</li>
 *   <li><b>Rapid Slash</b> — a dash along the look direction of up to ten blocks,
 *       stepping up small ledges and striking every fair target along the path.</li>
 *   <li><b>Judgment Cut</b> — three delayed cuts around the target or block looked at.</li>
 *   <li><b>Judgment Cut: End</b> — eight cuts around the wielder, then one heavy
 *       final cut.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class YamatoArts {

    public static final int SLOT = 13;

    /**
     * Constant order is the cycle order, and the id string is what gets saved on the stack.
     */
    public enum Art {
        REALM_CUT("realm_cut", 60),
        RAPID_SLASH("rapid_slash", 80),
        JUDGMENT_CUT("judgment_cut", 100),
        JUDGMENT_CUT_END("judgment_cut_end", 900);

        /**
         * Matched against the saved tag value in art(), so changing an id makes stacks saved with
         * the old one read back as REALM_CUT.
         */
        public final String id;
        public final int cooldown;

        Art(String id, int cooldown) {
            this.id = id;
            this.cooldown = cooldown;
        }

        /**
         * Key is built from the id, e.g. RAPID_SLASH gives
         * item.shadowslave.yamato.art.rapid_slash, and description appends .desc.
         */
        public Component title() {
            return Component.m_237115_("item.shadowslave.yamato.art." + id);
        }

        public Component description() {
            return Component.m_237115_("item.shadowslave.yamato.art." + id + ".desc");
        }
    }

    /**
     * Tag key shared by art() for reading and cycle() for writing.
     */
    private static final String ART = "Art";

    // --- Rapid Slash -------------------------------------------------------

    private static final double DASH_RANGE = 10.0;
    /**
     * With DASH_RANGE 10 this gives 20 loop passes, so a path has at most 20 points.
     */
    private static final double DASH_STEP = 0.5;
    /**
     * A blocked step is retried this much higher, enough to clear a full block, and each step can
     * rise only once.
     */
    private static final double STEP_UP = 1.1;
    /**
     * The moved body box is grown by this much on every side when searching for targets at each
     * path point.
     */
    private static final double DASH_REACH = 1.5;
    private static final float DASH_DAMAGE = 12.0f;

    // --- Judgment Cut: three slashes --------------------------------------

    private static final double CUT_RANGE = 24.0;
    /**
     * Also read by cutMarks, where a larger radius marks an End cut and draws three lines instead
     * of two.
     */
    private static final double CUT_RADIUS = 3.5;
    private static final float CUT_DAMAGE = 7.0f;

    // --- Judgment Cut: End -------------------------------------------------

    private static final double END_RADIUS = 12.0;
    private static final float END_DAMAGE = 5.0f;
    private static final float END_FINAL_DAMAGE = 20.0f;

    /** A cut scheduled to fall at server tick {@code at}. */
    private record Cut(UUID owner, ResourceKey<Level> level, Vec3 center, double radius, float damage,
                       int at, boolean finale) {}

    /**
     * Filled by judgmentCut and judgmentCutEnd, emptied by onServerTick as entries come due and by
     * onServerStopped; due cuts fall in insertion order.
     */
    private static final List<Cut> PENDING = new ArrayList<>();

    private YamatoArts() {}

    /**
     * A missing tag or an id no constant matches both fall through to REALM_CUT.
     */
    public static Art art(ItemStack stack) {
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(ART)) {
            String id = stack.m_41783_().m_128461_(ART);
            for (Art art : Art.values()) {
                if (art.id.equals(id)) return art;
            }
        }
        return Art.REALM_CUT;
    }

    /** Steps the held Yamato to the next art. */
    public static void cycle(ServerPlayer sp) {
        ItemStack stack = held(sp);
        if (stack == null) return;
        // Wraps by ordinal: JUDGMENT_CUT_END is 3, and (3 + 1) % 4 gives 0, REALM_CUT.
        Art next = Art.values()[(art(stack).ordinal() + 1) % Art.values().length];
        stack.m_41784_().m_128359_(ART, next.id);
        sp.m_5661_(Component.m_237110_("item.shadowslave.yamato.art", next.title())
                .m_130940_(ChatFormatting.AQUA), true);
        // Pitch rises 0.15 per ordinal, from 1.2 for REALM_CUT to 1.65 for JUDGMENT_CUT_END.
        sp.m_6330_(SoundEvents.f_11677_, SoundSource.PLAYERS, 0.6f, 1.2f + 0.15f * next.ordinal());
    }

    /**
     * Checks the hands in enum order and returns the first Yamato found; null makes cycle do
     * nothing.
     */
    @Nullable
    private static ItemStack held(ServerPlayer sp) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = sp.m_21120_(hand);
            if (stack.m_41720_() instanceof YamatoItem) return stack;
        }
        return null;
    }

    /** Performs the art; {@code false} when nothing happened. */
    static boolean perform(ServerPlayer sp, ItemStack stack, Art art) {
        float power = (float) YamatoGrowth.power(stack);
        return switch (art) {
            // Returning false tells the caller nothing happened.
            case REALM_CUT -> false;
            case RAPID_SLASH -> rapidSlash(sp, power);
            case JUDGMENT_CUT -> judgmentCut(sp, power);
            case JUDGMENT_CUT_END -> judgmentCutEnd(sp, power);
        };
    }

    // --- Rapid Slash -------------------------------------------------------

    private static boolean rapidSlash(ServerPlayer sp, float power) {
        if (sp.m_20159_()) return false;
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // Look direction scaled to half a block, so each loop pass advances 0.5 along the gaze,
        // including up or down.
        Vec3 step = sp.m_20154_().m_82490_(DASH_STEP);
        Vec3 start = sp.m_20182_();
        // Bounding box relative to the feet, moved along the path below.
        AABB body = sp.m_20191_().m_82383_(start.m_82490_(-1));

        Vec3 pos = start;
        List<Vec3> path = new ArrayList<>();
        // Ten divided by a half gives 20.0, so i runs 0 to 19.
        for (int i = 0; i < DASH_RANGE / DASH_STEP; i++) {
            Vec3 next = pos.m_82549_(step);
            // Blocked: try a step up, and stop if that is blocked as well.
            if (!passable(level, sp, body, next)) {
                next = next.m_82520_(0, STEP_UP, 0);
                // When the raised position is also blocked the dash ends at the last passable
                // point, keeping what was reached.
                if (!passable(level, sp, body, next)) break;
            }
            pos = next;
            path.add(pos);
        }
        // No passable first step means no movement, no hits and a false result.
        if (path.isEmpty()) return false;

        // The wielder lands on the last path point before any hits are dealt; motion is then set
        // to a zero vector.
        sp.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        sp.f_19789_ = 0;
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19864_ = true;

        // Boxes at consecutive points overlap (0.5 step against 1.5 reach), so the set keeps each
        // entity to one hit per dash.
        Set<LivingEntity> struck = new HashSet<>();
        for (Vec3 p : path) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    body.m_82383_(p).m_82400_(DASH_REACH), e -> fair(sp, e))) {
                // At power 1.0 each target takes 12, at power 1.5 it takes 18.
                if (struck.add(e)) hit(sp, e, DASH_DAMAGE * power);
            }
            level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 3, 0.2, 0.4, 0.2, 0.02);
            level.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 1.4f);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /**
     * The body box moved to the candidate feet position must lie inside the world border and pass
     * the level's collision check for the player.
     */
    private static boolean passable(ServerLevel level, ServerPlayer sp, AABB body, Vec3 at) {
        AABB box = body.m_82383_(at);
        return level.m_6857_().m_61935_(box) && level.m_45756_(sp, box);
    }

    // --- Judgment Cut: three slashes ---------------------------------------

    private static boolean judgmentCut(ServerPlayer sp, float power) {
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // Aim point is the target's mid-height, else the block hit point, else a point 24 blocks
        // ahead of the eyes.
        LivingEntity seen = Targeting.lookTarget(sp, CUT_RANGE);
        Vec3 center;
        if (seen != null) {
            center = seen.m_20182_().m_82520_(0, seen.m_20206_() / 2, 0);
        } else {
            BlockHitResult block = Targeting.lookBlock(sp, CUT_RANGE, ClipContext.Fluid.NONE);
            center = block != null ? block.m_82450_()
                    : sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(CUT_RANGE));
        }
        int now = sp.f_8924_.m_129921_();
        // Three cuts at the same centre fall 4, 9 and 14 ticks after casting, each 7 × power
        // within radius 3.5.
        for (int delay : new int[]{4, 9, 14}) {
            PENDING.add(new Cut(sp.m_20148_(), level.m_46472_(), center, CUT_RADIUS,
                    CUT_DAMAGE * power, now + delay, false));
        }
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 40, 0.6, 0.6, 0.6, 0.05);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    // --- Judgment Cut: End — a nine-hit combo ------------------------------

    private static boolean judgmentCutEnd(ServerPlayer sp, float power) {
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // Fixed one block above the feet at cast time, so the cuts stay there even if the wielder
        // moves away.
        Vec3 center = sp.m_20182_().m_82520_(0, 1, 0);
        int now = sp.f_8924_.m_129921_();
        // Eight cuts fall at now+10, 13, 16 … 31 and the finale at now+40, each searching radius
        // 12.
        for (int i = 0; i < 8; i++) {
            PENDING.add(new Cut(sp.m_20148_(), level.m_46472_(), center, END_RADIUS,
                    END_DAMAGE * power, now + 10 + i * 3, false));
        }
        PENDING.add(new Cut(sp.m_20148_(), level.m_46472_(), center, END_RADIUS,
                END_FINAL_DAMAGE * power, now + 40, true));
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 120, 1.5, 1.0, 1.5, 0.2);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1.0f, 0.6f);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and returns early when nothing is queued.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.m_129921_();
        List<Cut> due = new ArrayList<>();
        // Due entries (at <= now) are removed before any are applied, so one that a tick passed
        // over still falls on the next.
        PENDING.removeIf(c -> {
            if (c.at > now) return false;
            due.add(c);
            return true;
        });
        for (Cut cut : due) fall(server, cut);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears queued cuts so their tick numbers are not compared against a later server's tick
        // count.
        PENDING.clear();
    }

    private static void fall(MinecraftServer server, Cut cut) {
        // A cut whose owner is missing, dead or in another dimension is dropped; it is already out
        // of PENDING, so it never retries.
        ServerPlayer sp = server.m_6846_().m_11259_(cut.owner);
        if (sp == null || !sp.m_6084_() || sp.m_9236_().m_46472_() != cut.level) return;
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // Cube of side 2 × radius around the centre, narrowed below to a sphere test.
        AABB area = new AABB(cut.center, cut.center).m_82400_(cut.radius);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, e -> fair(sp, e))) {
            Vec3 mid = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            // Allowed distance is radius plus half the entity's width, e.g. 3.5 + 0.3 = 3.8 for a
            // width of 0.6.
            if (mid.m_82554_(cut.center) > cut.radius + e.m_20205_() / 2) continue;
            // A target hidden behind a solid block from the cut centre is skipped.
            if (!clearBetween(level, sp, cut.center, mid)) continue;
            hit(sp, e, cut.damage);
        }
        cutMarks(level, cut);
        Vec3 c = cut.center;
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 1.5f);
        if (cut.finale) {
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 2.0f, 0.5f);
        }
    }

    /**
     * Traces collider shapes and ignores fluids; MISS means nothing blocks the segment.
     */
    private static boolean clearBetween(ServerLevel level, ServerPlayer sp, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp)).m_6662_() == HitResult.Type.MISS;
    }

    /** Random lines of particles across the cut's area. */
    private static void cutMarks(ServerLevel level, Cut cut) {
        // Finale draws 10 lines, other End cuts (radius 12) draw 3, and Judgment Cut (radius 3.5)
        // draws 2.
        int lines = cut.finale ? 10 : cut.radius > CUT_RADIUS ? 3 : 2;
        for (int l = 0; l < lines; l++) {
            // Vertical part is scaled by 0.6 before normalising, so lines lean toward the
            // horizontal.
            Vec3 dir = new Vec3(level.f_46441_.m_188500_() - 0.5, (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    level.f_46441_.m_188500_() - 0.5).m_82541_();
            // Line centre is shifted by up to half the radius on x and z.
            Vec3 mid = cut.center.m_82520_((level.f_46441_.m_188500_() - 0.5) * cut.radius, 0,
                    (level.f_46441_.m_188500_() - 0.5) * cut.radius);
            // Radius 3.5 gives 7, so i spans −7…7: 15 points 0.5 apart; radius 12 gives 49 points.
            int points = (int) (cut.radius * 2);
            for (int i = -points; i <= points; i++) {
                Vec3 p = mid.m_82549_(dir.m_82490_(i * 0.5));
                level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                // Remainder 0 also holds for negatives, so i = −6, −3, 0, 3, 6 get the extra
                // particle.
                if ((i % 3) == 0) {
                    level.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /** Valid targets: players, hostile mobs, mobs targeting the wielder, and whatever last hurt them. */
    static boolean fair(ServerPlayer sp, LivingEntity e) {
        // Entities failing the Allies check are never struck; players that pass it always are.
        if (!Allies.isValidTarget(sp, e)) return false;
        if (e instanceof Player) return true;
        // && binds tighter than ||, so the final comparison applies to every living entity, not
        // only mobs.
        return e instanceof Mob mob && (Allies.isHostile(mob) || mob.m_5448_() == sp)
                || e.m_21188_() == sp;
    }

    private static void hit(ServerPlayer sp, LivingEntity e, float damage) {
        e.f_19802_ = 0;
        e.m_6469_(sp.m_269291_().m_269075_(sp), damage);
    }
}
