package com.talnolix.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.talnolix.network.AbilityFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Client-side runtime for ability effects.
 *
 * <h3>Animation</h3>
 * An active animation clip is kept per player along with the tick it started. {@link RenderPlayerEvent.Pre}
 * offsets and rotates the whole player model by the clip's root channel (popped again on Post), so it shows
 * on any player, not just the local one. {@link ViewportEvent.ComputeCameraAngles} shakes the local camera,
 * scaled by how close the caster is. Vanilla's swing is reused via {@link Player#swing} for the arm motion.
 *
 * <h3>Particles</h3>
 * Each active emitter schedules per-tick spawns; positions are derived from a per-cast anchor so a
 * beam can track a live target. Counts are scaled by the user's particle setting.
 *
 * All of this is cosmetic: a cap on concurrent emitters stops one bad abilities json from flooding the
 * level.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FxPlayer {

    private FxPlayer() {
    }

    /**
     * The shapes we implement. Every shape named here has its own implementation in {@link #fire}.
     */
    public static final Set<String> SHAPES = Set.of("burst", "ring", "shockwave", "sphere", "dome", "column",
            "spiral", "orbit", "line", "cone", "arc", "rain", "converge", "point", "wall", "rays");


    /** Upper bound on simultaneously running emitters, across all players. */
    private static final int MAX_EMITTERS = 400;

    /** An active animation clip on this client, and when its keyframe timeline starts. */
    public record ActiveClip(FxClip clip, int startTick) {
        public float time(float age) {
            return age - startTick;
        }
    }

    /** Per player uuid: the clip currently playing on them, and when it started. */
    private static final Map<UUID, ActiveClip> CLIPS = new HashMap<>();

    /** Running emitters, ticked on the client END phase. */
    private static final List<Running> EMITTERS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Camera shake strength for the local viewer, decaying each tick. */
    private static float shake;
    private static int shakeTick;
    /** Distance (blocks) over which a cast's shake fades to nothing for the local viewer. */
    private static final double SHAKE_RANGE = 32.0;

    // --- network entry ------------------------------------------------------

    public static void onPacket(AbilityFxPacket msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        if (!(level.m_6815_(msg.playerId()) instanceof AbstractClientPlayer player)) {
            return;
        }
        play(player, msg.aspect(), msg.entry(), new Cast(msg.playerId(), msg.origin(), player.m_20182_(),
                msg.target(), msg.targetId(), msg.look(), msg.duration()));
    }

    /**
     * Plays an entry in place, for previewing. Returns false if it doesn't exist.
     * Aims the preview at the player's crosshair (raycast): the emitters only read {@code target} when
     * they ask for the {@code target} anchor.
     */
    public static boolean preview(AbstractClientPlayer player, ResourceLocation aspect, String entry) {
        if (FxLibrary.entry(aspect, entry) == null) {
            return false;
        }
        Vec3 look = player.m_20154_();
        Vec3 eye = player.m_146892_();
        HitResult hit = player.m_19907_(40.0, 1.0F, false);
        Vec3 target = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : eye.m_82549_(look.m_82490_(40.0));
        // Target id -1: no target entity, so the "target" anchor uses the raycast point. Duration 0: aura
        // emitters fall back to their own tick count.
        play(player, aspect, entry, new Cast(player.m_19879_(),
                player.m_20182_().m_82546_(look.m_82542_(8.0, 0.0, 8.0)), player.m_20182_(), target, -1, look, 0));
        return true;
    }

    private static void play(AbstractClientPlayer player, ResourceLocation aspect, String key, Cast cast) {
        FxEntry entry = FxLibrary.entry(aspect, key);
        if (entry == null) {
            return;
        }

        if (!entry.anim().isEmpty()) {
            FxClip clip = FxLibrary.clip(entry.anim());
            if (clip != null) {
                CLIPS.put(player.m_20148_(), new ActiveClip(clip, player.f_19797_));
            }
        }
        if (entry.swing()) {
            player.m_21011_(InteractionHand.MAIN_HAND, false);
        }
        if (entry.shake() > 0.0F) {
            Player me = Minecraft.m_91087_().f_91074_;
            if (me != null) {
                // Full strength at the caster, fading to nothing over SHAKE_RANGE blocks.
                float falloff = 1.0F - (float) Math.min(1.0, me.m_20270_(player) / SHAKE_RANGE);
                // Taking the max instead of adding keeps overlapping casts from stacking shake
                // past the strongest one.
                shake = Math.max(shake, entry.shake() * falloff);
            }
        }
        for (FxEntry.Emitter spec : entry.fx()) {
            // Emitters past the cap are dropped silently, even if that leaves a cast with only
            // some of its emitters.
            if (EMITTERS.size() < MAX_EMITTERS) {
                EMITTERS.add(new Running(spec, cast));
            }
        }
    }

    /** The clip playing on this player right now, or null. Finished clips are cleared. */
    @Nullable
    public static ActiveClip clipFor(AbstractClientPlayer player) {
        ActiveClip active = CLIPS.get(player.m_20148_());
        if (active == null) {
            return null;
        }
        // The clip is kept for one tick past its length to let the last keyframe blend out, and
        // dropped if the player's tick count went below the start, as when the entity was
        // recreated and its tick count reset.
        if (player.f_19797_ - active.startTick() > active.clip().length() + 1.0F
                || player.f_19797_ < active.startTick()) {
            CLIPS.remove(player.m_20148_());
            return null;
        }
        return active;
    }

    // --- model pose + camera hooks ------------------------------------------

    /** Players we pushed a pose onto this frame, so Post pops the matching matrix. */
    private static final Set<UUID> PUSHED = new HashSet<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        ActiveClip active = clipFor(player);
        if (active == null) {
            return;
        }
        // Age plus partial tick minus the start tick gives a fractional clip time, so a clip
        // started at tick 100 reads 2.5 at tick 102 with partial 0.5.
        float t = active.time(player.f_19797_ + event.getPartialTick());
        float[] root = active.clip().sample("root", t);
        if (root == null) {
            return;
        }
        float w = active.clip().weight(t);
        boolean mirror = player.m_5737_() == HumanoidArm.LEFT;
        PoseStack pose = event.getPoseStack();
        // Every push here must be popped in Post, which is why the uuid goes into PUSHED straight
        // after; an early return after this line would leave the pose stack unbalanced.
        pose.m_85836_();
        PUSHED.add(player.m_20148_());

        // Turn into the body's frame so the clip's offsets are relative to where the player faces.
        float facing = 180.0F - Mth.m_14189_(event.getPartialTick(), player.f_20884_, player.f_20883_);
        pose.m_252781_(Axis.f_252436_.m_252977_(facing));
        // Root translation (channels 3-5), then rotation in degrees (channels 0-2) about a pivot 0.9 up,
        // mirrored for left-handed players and scaled by the clip's blend weight.
        pose.m_252880_((mirror ? -root[3] : root[3]) * w, root[4] * w, -root[5] * w);
        // The pivot 0.9 up is lifted before the rotations and lowered after, so the player tilts
        // about the waist rather than the feet.
        pose.m_85837_(0.0, 0.9, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_((mirror ? -root[1] : root[1]) * w));
        pose.m_252781_(Axis.f_252529_.m_252977_(-root[0] * w));
        pose.m_252781_(Axis.f_252403_.m_252977_((mirror ? -root[2] : root[2]) * w));
        pose.m_85837_(0.0, -0.9, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing));
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Post pops only when this handler pushed for the same player, so frames where Pre
        // returned early leave the stack alone.
        if (PUSHED.remove(event.getEntity().m_20148_())) {
            event.getPoseStack().m_85849_();
        }
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Shake decays by 0.86 a tick, so a strength of 1 falls below this 0.01 cut-off after
        // about 31 ticks and the hook stops touching the camera.
        if (shake <= 0.01F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The user's screen-effect scale option multiplies the shake, so setting it to 0 turns
        // shake off entirely.
        float scale = mc.f_91066_.m_231924_().m_231551_().floatValue();
        double t = shakeTick + event.getPartialTick();
        float amount = shake * scale * 2.2F;
        // The three axes use different frequencies and phase offsets so the wobble does not repeat
        // as a single straight-line oscillation.
        event.setPitch(event.getPitch() + (float) Math.sin(t * 2.1) * amount);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 1.7 + 1.0) * amount * 0.7F);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 2.6 + 2.0) * amount * 0.5F);
    }

    // --- emitters -----------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // While the game is paused, emitter ages, shake decay and the shake clock all stay put.
        if (mc.m_91104_()) {
            return;
        }
        ClientLevel level = mc.f_91073_;
        // Leaving the level drops all running emitters, clips and shake so nothing from the old
        // world carries into the next one.
        if (level == null) {
            EMITTERS.clear();
            CLIPS.clear();
            shake = 0.0F;
            return;
        }

        shakeTick++;
        shake *= 0.86F;

        Iterator<Running> it = EMITTERS.iterator();
        while (it.hasNext()) {
            Running run = it.next();
            // local is the emitter's tick counted from after its delay: delay 5 gives local -5 on
            // the first tick, so it fires first on the sixth. Age advances before the skip so
            // delayed emitters still count down.
            int local = run.age - run.spec.delay();
            run.age++;
            if (local < 0) {
                continue;
            }
            Entity caster = level.m_6815_(run.cast.playerId());
            boolean gone = caster == null || !caster.m_6084_();
            // The gone test lets a non-following emitter fire only at local 0 once its caster has
            // left; a following one is removed the moment the caster disappears. An emitter whose
            // span is 10 fires for local 0 through 10, eleven ticks.
            if (local > run.span || (gone && (run.spec.follow() || local > 0))) {
                // Past its span, or the caster is gone: a following emitter stops at once, any other one
                // only gets its first tick.
                it.remove();
                continue;
            }
            // every() is used as a divisor, so an emitter spec with every 0 throws here; every 1
            // fires on each tick, every 3 on ticks 0, 3, 6 and so on.
            if (local % run.spec.every() != 0) {
                continue;
            }
            // Only player casters are handled; an emitter whose id now resolves to a non-player
            // entity stays in the list until its span runs out but draws nothing.
            Player player = caster instanceof Player p ? p : null;
            if (player == null) {
                continue;
            }
            fire(mc, level, run, player, local);
        }
    }

    private static Vec3 anchor(Minecraft mc, ClientLevel level, Running run, Player player, String name) {
        Cast cast = run.cast;
        return switch (name) {
            case "feet" -> player.m_20182_().m_82520_(0, 0.1, 0);
            case "eye" -> player.m_146892_();
            case "hand" -> hand(mc, player, 1);
            case "off_hand" -> hand(mc, player, -1);
            case "target" -> {
                Entity e = cast.targetId() >= 0 ? level.m_6815_(cast.targetId()) : null;
                // Follow the LIVE entity if it is still around, so a beam tracks a mover.
                yield e != null ? e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0) : cast.target();
            }
            case "origin" -> cast.origin().m_82520_(0, 1.0, 0);
            default -> player.m_20182_().m_82520_(0, 1.0, 0); // "body"
        };
    }

    private static Vec3 hand(Minecraft mc, Player player, int side) {
        // Left-handed players swap which side is the main hand.
        if (player.m_5737_() == HumanoidArm.LEFT) side = -side;

        if (player == mc.f_91074_ && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            // Out in front of the eyes, biased to the chosen side of the screen, dropped a touch below centre.
            Vec3 look = player.m_20154_();
            Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            return player.m_146892_()
                    .m_82549_(look.m_82490_(0.7))
                    .m_82549_(right.m_82490_(0.4 * side))
                    .m_82520_(0, -0.25, 0);
        }
        // Third person (and everyone else): roughly where the arm is, from the body's yaw.
        float yaw = player.f_20883_ * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 sideways = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        return player.m_20182_().m_82520_(0, 1.2, 0).m_82549_(forward.m_82490_(0.45)).m_82549_(sideways.m_82490_(0.38 * side));
    }

    private static void fire(Minecraft mc, ClientLevel level, Running run, Player player, int local) {
        FxEntry.Emitter s = run.spec;

        Vec3 here;
        if (s.follow()) {
            // `anchor` looks up the live entity each burst, so the emitter clings to a mover.
            here = anchor(mc, level, run, player, s.from());
        } else {
            // A non-following emitter stays where it first fired.
            if (run.pinned == null) {
                run.pinned = anchor(mc, level, run, player, s.from());
            }
            here = run.pinned;
        }
        String shape = s.shape();
        // u is the emitter's progress from 0 to 1; a span of 20 gives u 0.5 at local 10. A span of
        // 0 or less counts as already finished.
        float u = run.span <= 0 ? 1.0F : Math.min(1.0F, (float) local / (float) run.span);
        Vec3 look = run.cast.look();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down has no horizontal part, so flat falls back to +Z instead of
        // normalising a near-zero vector.
        flat = flat.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
        // A count of 12 becomes 6 on decreased particles and 2 on minimal; never below 1.
        int n = count(mc, s.n());
        // w reads as turns per second here: w 1 sweeps 2π radians every 20 ticks.
        float time = (local / 20.0F) * (float) (Math.PI * 2.0) * s.w();
        double a;

        switch (shape) {
            case "point" -> {
                for (int i = 0; i < n; i++) {
                    emit(level, s, here.m_82549_(jitter(s.r() * 0.2)), jitter(s.v()));
                }
            }
            case "burst" -> {
                for (int i = 0; i < n; i++) {
                    Vec3 dir = unit();
                    emit(level, s, here.m_82549_(dir.m_82490_(s.r() * RANDOM.m_188501_() * 0.5)),
                            dir.m_82490_(s.v() * (0.5 + RANDOM.m_188501_())));
                }
            }
            case "ring", "shockwave" -> {
                // shockwave: the radius grows with the burst; ring holds its radius.
                float radius = shape.equals("shockwave") ? s.r() * Math.max(0.15F, u) : s.r();
                for (int i = 0; i < n; i++) {
                    a = (float) (Math.PI * 2.0) * i / n + RANDOM.m_188501_() * 0.1;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // A height of exactly 2 is treated as unset and placed at ground level, the
                    // same rule orbit uses.
                    emit(level, s, here.m_82549_(out.m_82490_(radius)).m_82520_(0, (s.h() == 2.0F ? 0.0F : s.h()) + s.size() * 0.7, 0),
                            out.m_82490_(s.v()));
                }
            }
            case "sphere", "dome" -> {
                for (int i = 0; i < n; i++) {
                    Vec3 dir = unit();
                    if (shape.equals("dome")) {
                        dir = new Vec3(dir.f_82479_, Math.abs(dir.f_82480_), dir.f_82481_); // upper hemisphere only
                    }
                    emit(level, s, here.m_82549_(dir.m_82490_(s.r())), dir.m_82490_(s.v()));
                }
            }
            case "column" -> {
                for (int i = 0; i < n; i++) {
                    a = RANDOM.m_188501_() * (float) (Math.PI * 2.0);
                    // The square root spreads points evenly over the disc area instead of bunching
                    // them in the middle.
                    double rad = s.r() * Math.sqrt(RANDOM.m_188501_());
                    emit(level, s, here.m_82520_(Math.cos(a) * rad, RANDOM.m_188501_() * s.h(), Math.sin(a) * rad),
                            new Vec3(0, s.v(), 0));
                }
            }
            case "spiral" -> {
                for (int i = 0; i < n; i++) {
                    a = time + (float) (Math.PI * 2.0) * i / n;
                    double y = run.span > 0 ? s.h() * u : RANDOM.m_188501_() * s.h();
                    emit(level, s, here.m_82520_(Math.cos(a) * s.r(), y, Math.sin(a) * s.r()),
                            new Vec3(0, s.v(), 0));
                }
            }
            case "orbit" -> {
                for (int i = 0; i < n; i++) {
                    a = time + (float) (Math.PI * 2.0) * i / n;
                    emit(level, s, here.m_82520_(Math.cos(a) * s.r(), s.h() == 2.0F ? 0.0 : s.h(), Math.sin(a) * s.r()),
                            Vec3.f_82478_);
                }
            }
            case "line" -> {
                Vec3 end = anchor(mc, level, run, player, s.to());
                Vec3 span = end.m_82546_(here);
                float reach = run.span > 0 ? u : 1.0F;
                int steps = Math.max(1, n);
                // The loop runs steps + 1 times so both ends of the line get a particle.
                for (int i = 0; i <= steps; i++) {
                    Vec3 at = here.m_82549_(span.m_82490_(reach * i / steps));
                    emit(level, s, at.m_82549_(jitter(s.r() * 0.15)), jitter(s.v()));
                }
            }
            case "cone" -> {
                Vec3 aim = look.m_82541_();
                float spread = (float) Math.tan(s.w() * (float) (Math.PI / 180.0));
                for (int i = 0; i < n; i++) {
                    Vec3 dir = aim.m_82549_(unit().m_82490_(spread * RANDOM.m_188501_())).m_82541_();
                    emit(level, s, here, dir.m_82490_(s.v() * (0.7 + RANDOM.m_188501_() * 0.6)));
                }
            }
            case "arc" -> {
                float half = s.w() * (float) (Math.PI / 180.0) / 2.0F;
                for (int i = 0; i < n; i++) {
                    float pos = run.span > 0 ? u : (float) i / Math.max(1, n - 1);
                    // With a span the whole arc sweeps from -half to +half over time, and each
                    // particle is offset by up to 0.25 radians to give a short streak.
                    a = -half + 2.0F * half * pos + (run.span > 0 ? ((float) i / n) * 0.25 : 0.0);
                    Vec3 out = flat.m_82490_(Math.cos(a)).m_82549_(side.m_82490_(Math.sin(a)));
                    emit(level, s, here.m_82549_(out.m_82490_(s.r())), out.m_82490_(s.v()));
                }
            }
            case "rain" -> {
                for (int i = 0; i < n; i++) {
                    a = RANDOM.m_188501_() * (float) (Math.PI * 2.0);
                    double rad = s.r() * Math.sqrt(RANDOM.m_188501_());
                    emit(level, s, here.m_82520_(Math.cos(a) * rad, s.h(), Math.sin(a) * rad),
                            new Vec3(0, -s.v(), 0));
                }
            }
            case "converge" -> {
                for (int i = 0; i < n; i++) {
                    Vec3 dir = unit();
                    // Inward speed is radius over life so particles reach the centre about when
                    // they expire; life 0 is clamped to 1 to avoid dividing by zero.
                    emit(level, s, here.m_82549_(dir.m_82490_(s.r())), dir.m_82490_(-s.r() / Math.max(1, s.life())));
                }
            }
            case "wall" -> {
                Vec3 centre = here.m_82549_(flat.m_82490_(s.len() * u));
                for (int i = 0; i < n; i++) {
                    double along = (RANDOM.m_188501_() - 0.5) * 2.0 * s.r();
                    emit(level, s, centre.m_82549_(side.m_82490_(along)).m_82520_(0, RANDOM.m_188501_() * s.h(), 0),
                            flat.m_82490_(s.v()));
                }
            }
            case "rays" -> {
                // w above 1 sets the arm count, rounded and at least 3; otherwise 8 arms.
                int arms = Math.max(3, Math.round(s.w() <= 1.0F ? 8.0F : s.w()));
                for (int armIdx = 0; armIdx < arms; armIdx++) {
                    a = (float) (Math.PI * 2.0) * armIdx / arms;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    for (int i = 1; i <= n; i++) {
                        emit(level, s, here.m_82549_(out.m_82490_(s.r() * i / n)).m_82520_(0, 0.2, 0), out.m_82490_(s.v()));
                    }
                }
            }
            default -> {
            }
        }
    }

    private static int count(Minecraft mc, int n) {
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        if (status == ParticleStatus.MINIMAL) {
            return Math.max(1, n / 6);
        }
        if (status == ParticleStatus.DECREASED) {
            return Math.max(1, n / 2);
        }
        return n;
    }

    private static Vec3 unit() {
        // Uniform height with a uniform angle gives directions spread evenly over the sphere.
        double y = RANDOM.m_188501_() * 2.0F - 1.0F;
        double a = RANDOM.m_188501_() * (float) (Math.PI * 2.0);
        double r = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    private static Vec3 jitter(double amount) {
        return amount <= 0.0 ? Vec3.f_82478_ : unit().m_82490_(amount * RANDOM.m_188501_());
    }

    /** One particle. Unknown particle names are skipped rather than crashing. */
    private static void emit(ClientLevel level, FxEntry.Emitter s, Vec3 at, Vec3 vel) {
        // A single colour skips the random pick; an empty colour array throws here.
        int color = s.c()[s.c().length == 1 ? 0 : RANDOM.m_188503_(s.c().length)];
        String p = s.p();

        if (p.startsWith("fx:")) {
            // The mod's own tinted sprite particle.
            SpriteSet sprites = FxParticles.Client.sprites(p.substring(3));
            if (sprites == null) {
                return; // unknown sprite name
            }
            Minecraft.m_91087_().f_91061_.m_107344_(new FxParticle(level,
                    at.f_82479_, at.f_82480_, at.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_, sprites, color,
                    s.size() * (0.8F + RANDOM.m_188501_() * 0.4F), s.life() + RANDOM.m_188503_(1 + s.life() / 3),
                    s.g(), 0.94F, s.spin() * (RANDOM.m_188499_() ? 1 : -1)));
            return;
        }

        ParticleOptions options;
        if (p.equals("dust")) {
            int r = (color >> 16) & 0xFF;
            int gr = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // Dust size is scaled by 6 and floored at 0.4 so small sprite sizes still show as
            // dust.
            options = new DustParticleOptions(new Vector3f(r / 255.0F, gr / 255.0F, b / 255.0F), Math.max(0.4F, s.size() * 6.0F));
        } else {
            options = vanillaParticle(p);
            if (options == null) {
                return;
            }
        }
        level.m_7106_(options, at.f_82479_, at.f_82480_, at.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_);
    }

    /**
     * Resolves a particle id to its options. Null when the id is invalid, isn't registered, or the
     * particle type isn't itself a {@link ParticleOptions} (i.e. it needs parameters).
     */
    @Nullable
    public static ParticleOptions vanillaParticle(String id) {
        // A malformed id parses to null here instead of throwing, so bad json entries are skipped.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) {
            return null;
        }
        return BuiltInRegistries.f_257034_.m_6612_(rl).orElse(null) instanceof ParticleOptions o ? o : null;
    }

    // --- small records ------------------------------------------------------

    private record Cast(int playerId, Vec3 origin, Vec3 castPos, Vec3 target, int targetId, Vec3 look, int duration) {
    }

    /** Per-cast state for one emitter. */
    private static final class Running {
        final FxEntry.Emitter spec;
        final Cast cast;
        final int span;
        int age;
        @Nullable
        Vec3 pinned;

        Running(FxEntry.Emitter spec, Cast cast) {
            this.spec = spec;
            this.cast = cast;
            // Aura emitters last as long as the cast's duration when one is sent; otherwise, as in
            // the preview with duration 0, they use their own tick count.
            this.span = spec.aura() && cast.duration() > 0 ? cast.duration() : spec.ticks();
        }
    }
}
