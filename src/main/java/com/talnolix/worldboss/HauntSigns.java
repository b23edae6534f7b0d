/*
 * Produces the distant signs of a hunt for one player. sign is the per-ring entry point: it plays
 * the kind's ambient sound from a random direction, may add a whisper or darkness once
 * HauntDread's value passes a threshold, and then dispatches to a per-kind effect. Visible signs
 * go through apparition, which spawns a HauntBoss set up by becomeApparition; edgeOfView and the
 * per-kind helpers decide where it stands using the height map or HauntFx.standable. nightmare is
 * a separate burst. loud and answer let the Listener react to game events, adding dread on each
 * answer and, at 50 or more, sometimes showing itself.
 */
package com.talnolix.worldboss;

import com.talnolix.entity.HauntBoss;
import com.talnolix.registry.ModEntities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Signs of a hunt shown from a distance: ambient sounds, whispers and
 * darkness as dread rises, apparitions at the edge of view, per-kind
 * effects, the nightmare, and the Listener answering loud events.
 */
final class HauntSigns {

    /** Dread carried by an edge-of-view apparition. */
    private static final float APPARITION_DREAD = 2.0F;

    /** Dread added each time the Listener answers. */
    private static final float LISTENER_ANSWER_DREAD = 1.0F;

    /** Whispers begin at this dread; darkness at the higher mark. */
    private static final int WHISPER_AT = 25;
    /**
     * Both thresholds are inclusive (>=).
     */
    private static final int DARKNESS_AT = 80;

    private HauntSigns() {
    }

    /** One quiet ring of the hunt. */
    static void sign(HauntKind kind, ServerLevel level, ServerPlayer sp, double progress) {
        // Every roll in sign and its helpers draws from the player's own random source.
        RandomSource r = sp.m_217043_();
        // Dread is read once, so the tests below all see the same value.
        float dread = HauntDread.get(sp);
        // The distance is 10 plus ten times a random draw, so a draw of 0.5 gives 15 blocks.
        Vec3 far = around(sp, 10 + r.m_188500_() * 10);
        // The kind's ambient sound, from a random direction.
        HauntFx.sound(sp, far, ambient(kind), 0.7F, 0.5F + r.m_188501_() * 0.3F);
        // Whispers once dread is high enough.
        if (dread >= WHISPER_AT && r.m_188503_(3) == 0) {
            // The key is haunt.shadowslave.<kind id>.whisper.<roll>, so the language file needs an
            // entry for every value the roll can return.
            sp.m_213846_(Component.m_237115_(
                            "haunt.shadowslave." + kind.id + ".whisper." + r.m_188503_(3))
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
        // This roll is separate from the whisper roll, so both signs can fire on the same ring.
        if (dread >= DARKNESS_AT && r.m_188503_(3) == 0) {
            // Short darkness at high dread.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        }
        // Unlike ambient's switch expression, which fails to compile if an enum constant is
        // missing, this switch statement silently does nothing for an unhandled kind.
        switch (kind) {
            // Distance 28 plus ten times a draw, lasting 120 ticks, with no shape.
            case NIGHT_VISITOR -> edgeOfView(level, kind, sp, 28 + r.m_188500_() * 10,
                    120, "");
            case MASKED_WALKER -> walker(level, sp, progress);
            case WELL_WRAITH -> wraith(level, sp);
            case GATEMAW -> rift(level, sp);
            case BROOD_QUEEN -> brood(level, sp);
            case LISTENER -> {
                // Only a roll of 0 shows the Listener, so most rings are sound-only.
                if (r.m_188503_(3) == 0) {
                    edgeOfView(level, kind, sp, 30 + r.m_188500_() * 10,
                            100, "");
                }
            }
            case MIMIC -> mimic(level, sp);
        }
    }

    static SoundEvent ambient(HauntKind kind) {
        return switch (kind) {
            case NIGHT_VISITOR -> SoundEvents.f_12227_;
            case MASKED_WALKER -> SoundEvents.f_12614_;
            case WELL_WRAITH -> SoundEvents.f_11816_;
            case GATEMAW -> SoundEvents.f_12286_;
            case BROOD_QUEEN -> SoundEvents.f_12435_;
            case LISTENER -> SoundEvents.f_144212_;
            case MIMIC -> SoundEvents.f_12503_;
        };
    }

    private static Vec3 around(ServerPlayer sp, double dist) {
        // The angle is the draw times 2π. The point lies on a circle of radius dist, one block
        // above the player's feet: with an angle of 0 and dist 10 it is +10 on X.
        double a = sp.m_217043_().m_188500_() * Math.PI * 2;
        return sp.m_20182_().m_82520_(Math.cos(a) * dist, 1, Math.sin(a) * dist);
    }

    // ---- apparitions ---------------------------------------------------------

    /**
     * Spawns a fake boss body aimed at one player, facing them. Returns null
     * if the body could not be created or added to the level.
     */
    @Nullable
    static HauntBoss apparition(ServerLevel level, HauntKind kind, ServerPlayer sp,
                                BlockPos at, int ticks, boolean vanishWhenSeen,
                                boolean sting, float dread, String shape) {
        HauntBoss body = ModEntities.HAUNT_BOSS.get().m_20615_(level);
        // Creating the entity can give null, and that ends the attempt.
        if (body == null) {
            return null;
        }
        // Configured before it is positioned and added to the level.
        body.becomeApparition(kind, sp, ticks, vanishWhenSeen, sting, dread);
        if (!shape.isEmpty()) {
            body.setShape(shape);
        }
        // The yaw is atan2(dx, -dz), using block coordinates for the body. A body 10 blocks along
        // +Z from the player gives atan2(0, -10) = 180 degrees.
        body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                (float) Math.toDegrees(Math.atan2(
                        at.m_123341_() - sp.m_20185_(), sp.m_20189_() - at.m_123343_())), 0);
        // The same yaw is passed to m_5616_.
        body.m_5616_(body.m_146908_());
        // Returns null when the level does not accept the entity.
        return level.m_7967_(body) ? body : null;
    }

    /** Places an apparition off to one side of where the player is looking,
     * 55 to 85 degrees away from the view direction. */
    @Nullable
    static HauntBoss edgeOfView(ServerLevel level, HauntKind kind, ServerPlayer sp,
                                double dist, int ticks, String shape) {
        RandomSource r = sp.m_217043_();
        // With the player looking along +Z (0,0,1), facing is atan2(0,1) = 0. side is then
        // ±(55..85) degrees.
        double facing = Math.toDegrees(Math.atan2(-sp.m_20154_().f_82479_, sp.m_20154_().f_82481_));
        double side = (r.m_188499_() ? 1 : -1) * (55 + r.m_188500_() * 30);
        double yaw = Math.toRadians(facing + side);
        // This inverts the facing formula, so a side of 0 would be straight ahead. For facing 0,
        // side +60 and dist 20: x ≈ px-17.3, z = pz+10.
        int x = (int) Math.floor(sp.m_20185_() - Math.sin(yaw) * dist);
        int z = (int) Math.floor(sp.m_20189_() + Math.cos(yaw) * dist);
        // When the column check fails, this returns null without trying another angle.
        if (!level.m_46805_(new BlockPos(x, 0, z))) {
            return null;
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The height-map top is used when it lies within 12 of the player's Y. Otherwise, for
        // example with a player at y=20 under a top of 70, the method searches with
        // HauntFx.standable around the player's own height.
        BlockPos at = Math.abs(top - sp.m_20186_()) <= 12 ? new BlockPos(x, top, z)
                : HauntFx.standable(level, x, (int) sp.m_20186_(), z, 6);
        // Edge-of-view bodies vanish when seen, do not sting, and carry APPARITION_DREAD.
        return at == null ? null : apparition(level, kind, sp, at, ticks,
                true, false, APPARITION_DREAD, shape);
    }

    // ---- per-kind signs ----------------------------------------------------

    private static void walker(ServerLevel level, ServerPlayer sp, double progress) {
        // Each Walker sign lasts 160 ticks.
        edgeOfView(level, HauntKind.MASKED_WALKER, sp, walkerDistance(progress),
                160, "");
    }

    /** How far away the Walker shows: forty blocks at the start of the hunt,
     * closing to eight as progress reaches one. */
    static double walkerDistance(double progress) {
        // Progress is clamped to 0..1: a progress of 0.5 gives 24, 1.5 gives 8, and -1 gives 40.
        return 40 - 32 * Math.max(0, Math.min(1, progress));
    }

    private static void wraith(ServerLevel level, ServerPlayer sp) {
        // Searches within 16 blocks; without water only the painting effects below run.
        BlockPos water = HauntFx.nearestWater(level, sp.m_20183_(), 16);
        if (water != null) {
            Vec3 w = Vec3.m_82512_(water);
            // Particles rise 0.6 above the centre of the water block.
            HauntFx.particles(sp, ParticleTypes.f_123769_,
                    w.m_82520_(0, 0.6, 0), 30, 0.6, 0.05);
            HauntFx.particles(sp, ParticleTypes.f_123795_, w, 20, 0.4, 0.05);
            HauntFx.sound(sp, w, SoundEvents.f_12277_, 0.8F, 0.5F);
        }
        // Nearby paintings shed particles and make a sound.
        for (Painting p : level.m_45976_(Painting.class,
                sp.m_20191_().m_82400_(16))) {
            HauntFx.particles(sp, ParticleTypes.f_123803_, p.m_20182_(), 16, 0.4, 0);
            HauntFx.particles(sp, ParticleTypes.f_123746_, p.m_20182_(), 4, 0.3, 0.01);
            HauntFx.sound(sp, p.m_20182_(), SoundEvents.f_144128_, 1, 0.6F);
        }
    }

    private static void rift(ServerLevel level, ServerPlayer sp) {
        RandomSource r = sp.m_217043_();
        // The rift opens 5 plus seven times a draw blocks away.
        Vec3 at = around(sp, 5 + r.m_188500_() * 7);
        HauntFx.particles(sp, ParticleTypes.f_123789_, at, 50, 0.3, 0.1);
        HauntFx.particles(sp, ParticleTypes.f_123760_, at, 30, 0.2, 0.4);
        HauntFx.sound(sp, at, SoundEvents.f_12288_, 0.4F, 0.5F);
        // A short-lived endermite-shaped body beside the rift.
        BlockPos stand = HauntFx.standable(level, (int) Math.floor(at.f_82479_),
                (int) Math.floor(sp.m_20186_()), (int) Math.floor(at.f_82481_), 5);
        // Lasts 80 ticks, does not vanish when seen, and adds no dread.
        if (stand != null) {
            apparition(level, HauntKind.GATEMAW, sp, stand, 80, false, false,
                    0, "type:minecraft:endermite");
        }
    }

    private static void brood(ServerLevel level, ServerPlayer sp) {
        RandomSource r = sp.m_217043_();
        // The position from m_8961_ counts only when m_8963_ matches this level's dimension key.
        BlockPos home = sp.m_8963_() == level.m_46472_()
                ? sp.m_8961_() : null;
        BlockPos middle = home != null
                && home.m_123331_(sp.m_20183_()) < 64 * 64 ? home : sp.m_20183_();
        // Up to 12 tries within 25 by 25 around the middle and ±4 in height. The method returns
        // after the first body, so at most one spawns.
        for (int i = 0; i < 12; i++) {
            int x = middle.m_123341_() + r.m_188503_(25) - 12;
            int z = middle.m_123343_() + r.m_188503_(25) - 12;
            BlockPos at = HauntFx.standable(level, x, middle.m_123342_() + r.m_188503_(9) - 4, z, 6);
            // A spot passing both level checks, with m_46803_ at most 7, is required.
            if (at != null && !level.m_45527_(at) && level.m_46803_(at) <= 7) {
                apparition(level, HauntKind.BROOD_QUEEN, sp, at, 100,
                        true, false, APPARITION_DREAD, "type:minecraft:cave_spider");
                HauntFx.sound(sp, Vec3.m_82512_(at), SoundEvents.f_12435_, 1, 0.6F);
                return;
            }
        }
    }

    private static void mimic(ServerLevel level, ServerPlayer sp) {
        // Shows up in a shape taken from near the player.
        edgeOfView(level, HauntKind.MIMIC, sp, 14 + sp.m_217043_().m_188500_() * 12,
                300, HauntCycle.shapeNear(sp));
    }

    // ---- the nightmare -------------------------------------------------------

    /** Two phantom-shaped bodies appear right beside the player, with a
     * sound, dust and a message. */
    static void nightmare(ServerLevel level, ServerPlayer sp) {
        RandomSource r = sp.m_217043_();
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_12228_, 1, 0.5F);
        for (int i = 0; i < 2; i++) {
            // One body is placed 2 blocks along +X and the other 2 along -X, each shifted -1..1 on
            // Z. The search reach is 3.
            BlockPos at = HauntFx.standable(level,
                    (int) Math.floor(sp.m_20185_()) + (i == 0 ? 2 : -2),
                    (int) sp.m_20186_(),
                    (int) Math.floor(sp.m_20189_()) + r.m_188503_(3) - 1, 3);
            // Without a standable spot, the body falls back to the player's own block. It does not
            // vanish when seen and adds no dread.
            apparition(level, HauntKind.NIGHT_VISITOR, sp,
                    at != null ? at : sp.m_20183_(), 100, false, false,
                    0, "type:minecraft:phantom");
        }
        // The dust takes the Night Visitor's colour at scale 1.5.
        HauntFx.particles(sp, HauntFx.dust(HauntKind.NIGHT_VISITOR.color, 1.5F),
                sp.m_20182_().m_82520_(0, 0.6, 0), 30, 1.2, 0);
        sp.m_213846_(Component.m_237115_("haunt.shadowslave.night_visitor.nightmare")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    // ---- the Listener ------------------------------------------------------

    /** Events loud enough for the Listener to hear; steps count only while
     * sprinting. */
    static boolean loud(GameEvent e, ServerPlayer sp) {
        if (e == GameEvent.f_157785_) {
            // A step event counts only when m_20142_ is true.
            return sp.m_20142_();
        }
        // Only this fixed set of events counts; any other event gives false.
        return e == GameEvent.f_157794_ || e == GameEvent.f_157796_
                || e == GameEvent.f_157793_ || e == GameEvent.f_223706_
                || e == GameEvent.f_157778_ || e == GameEvent.f_157812_
                || e == GameEvent.f_223699_
                || e == GameEvent.f_223696_;
    }

    static void answer(ServerLevel level, ServerPlayer sp, GameEvent e) {
        RandomSource r = sp.m_217043_();
        Vec3 from = around(sp, 16 + r.m_188500_() * 10);
        // Three event groups map to their own reply sound, and every other loud event gets the
        // last one.
        SoundEvent back = e == GameEvent.f_157794_
                ? SoundEvents.f_12442_
                : e == GameEvent.f_157796_ || e == GameEvent.f_157793_
                ? SoundEvents.f_12626_
                : e == GameEvent.f_157785_ ? SoundEvents.f_144112_
                : SoundEvents.f_215762_;
        HauntFx.sound(sp, from, back, 1.5F, 0.5F);
        // Dread is added before the threshold is read, so the answer itself can reach it: 49.5
        // plus 1 gives 50.5.
        HauntDread.add(sp, LISTENER_ANSWER_DREAD);
        if (HauntDread.get(sp) >= 50 && r.m_188503_(3) == 0) {
            // This sighting uses a fixed distance of 18 and lasts 80 ticks.
            edgeOfView(level, HauntKind.LISTENER, sp, 18, 80, "");
        }
    }
}
