package com.talnolix.client;

import com.talnolix.TalnoLix;
import com.talnolix.network.HorrorLookPacket;
import com.talnolix.network.HorrorStatePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client side of the horror effects: the state the server reports,
 * worn bodies and scaled players, fog, deafness and wall and ceiling
 * crawling.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HorrorClient {
    private HorrorClient() {}

    // --- State the server reports -------------------------------------------

    /** Ticks of full-screen static left. */
    public static int staticTicks;
    /** Seconds left on the Seven Days clock; 0 when not threatened. */
    public static int curseSeconds;
    /** Whether the haze veil is drawn. */
    public static boolean haze;
    /** Ticks of deafness left; all sounds are dropped meanwhile. */
    private static int deafTicks;
    /** Fog distance in blocks; 0 means no fog. */
    private static float fog;
    /** Whether wall and ceiling crawling is on. */
    private static boolean crawl;

    /** The body a player wears (null for none) and the scale to draw at. */
    private record Look(ResourceLocation body, float scale) {}

    private static final Map<UUID, Look> LOOKS = new HashMap<>();
    /** One ready-made body per player, kept between frames. */
    private static final Map<UUID, Entity> BODIES = new HashMap<>();
    /** Players whose PoseStack gained a matching push that must be popped. */
    private static final Set<UUID> SCALED = new HashSet<>();

    /** Takes the state the server sent. */
    public static void setState(HorrorStatePacket msg) {
        staticTicks = msg.staticTicks();
        deafTicks = msg.deafTicks();
        curseSeconds = msg.curseSeconds();
        fog = msg.fog();
        haze = msg.haze();
        crawl = msg.crawl();
    }

    /** Record (or forget) whose body a player is wearing. */
    public static void setLook(HorrorLookPacket msg) {
        // Any new look drops the cached body, so a changed body type is rebuilt on the next frame.
        BODIES.remove(msg.player());
        // No body at scale 1 is the plain player, so the entry is removed rather than stored.
        if (msg.body() == null && msg.scale() == 1) {
            LOOKS.remove(msg.player());
        } else {
            LOOKS.put(msg.player(), new Look(msg.body(), msg.scale()));
        }
    }

    /** Clears everything on leaving the world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        staticTicks = 0;
        curseSeconds = 0;
        haze = false;
        deafTicks = 0;
        fog = 0;
        crawl = false;
        LOOKS.clear();
        BODIES.clear();
        SCALED.clear();
    }

    // --- Worn bodies and scale ----------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        // Runs at LOW priority so that other handlers can cancel first.
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        Look look = LOOKS.get(player.m_20148_());
        if (look == null) return;

        if (look.body() != null) {
            // Draw the worn body instead of the player.
            Entity body = body(player, look.body());
            // The event is left uncancelled, and no push is made, so the normal player render goes
            // ahead.
            if (body == null) return; // unknown entity: draw the player as usual
            event.setCanceled(true);
            draw(event, player, body);
        } else {
            // A scaled player: rendering stays vanilla; only the scale changes.
            event.getPoseStack().m_85836_();
            event.getPoseStack().m_85841_(look.scale(), look.scale(), look.scale());
            SCALED.add(player.m_20148_());
        }
    }

    /** Pops the scaling push made in {@link #onRenderPre}, if any. */
    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Popped only for the players pushed in onRenderPre, which keeps the PoseStack balanced.
        if (SCALED.remove(event.getEntity().m_20148_())) {
            event.getPoseStack().m_85849_();
        }
    }

    /** The cached body, rebuilt when the player changed level. */
    private static Entity body(AbstractClientPlayer player, ResourceLocation id) {
        Entity body = BODIES.get(player.m_20148_());
        // A body made for another level is not reused, since it is tied to the level it was
        // created in.
        if (body != null && body.m_9236_() == player.m_9236_()) return body;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
        body = type == null ? null : type.m_20615_(player.m_9236_());
        if (body != null) BODIES.put(player.m_20148_(), body);
        return body;
    }

    /** Draws the worn body posed as the player is. */
    private static void draw(RenderPlayerEvent.Pre event, AbstractClientPlayer player,
                             Entity body) {
        float partial = event.getPartialTick();
        // Body yaw is eased by the partial tick between the old and the new value, as the player
        // renderer does it.
        float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        // Copy the player's position, rotation and animation state onto the body.
        body.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        // Current and previous positions are both set, so the body does not interpolate in from
        // elsewhere.
        body.f_19854_ = body.f_19790_ = player.f_19790_;
        body.f_19855_ = body.f_19791_ = player.f_19791_;
        body.f_19856_ = body.f_19792_ = player.f_19792_;
        body.m_146922_(player.m_146908_());
        body.f_19859_ = player.f_19859_;
        body.m_146926_(player.m_146909_());
        body.f_19860_ = player.f_19860_;
        body.f_19797_ = player.f_19797_;
        body.m_6853_(player.m_20096_());
        if (body instanceof LivingEntity living) {
            living.f_20883_ = player.f_20883_;
            living.f_20884_ = player.f_20884_;
            living.f_20885_ = player.f_20885_;
            living.f_20886_ = player.f_20886_;
            living.f_20921_ = player.f_20921_;
            living.f_20920_ = player.f_20920_;
            living.f_20916_ = player.f_20916_;
            // Carry the walking animation over so the legs swing in step: the position is brought
            // level with the player's, and the speed is copied as it is.
            float speed = player.f_267362_.m_267731_();
            living.f_267362_.m_267566_(player.f_267362_.m_267756_() - living.f_267362_.m_267756_() - speed, 1.0F);
            living.f_267362_.m_267771_(speed);
            living.f_267362_.m_267566_(speed, 1.0F);
        }
        try {
            Minecraft.m_91087_().m_91290_().m_114382_(body)
                    .m_7392_(body, yaw, partial, event.getPoseStack(),
                            event.getMultiBufferSource(), event.getPackedLight());
        } catch (RuntimeException broken) {
            // A body that cannot be drawn is dropped; the player is drawn as usual from then on.
            TalnoLix.LOGGER.warn("Couldn't draw a worn body of {}: {}",
                    BuiltInRegistries.f_256780_.m_7981_(body.m_6095_()), broken.toString());
            // Both entries are cleared, so the failure is logged once and not again every frame.
            LOOKS.remove(player.m_20148_());
            BODIES.remove(player.m_20148_());
        }
    }

    // --- Fog ----------------------------------------------------------------

    /** Pulls the fog in to the reported distance. */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (fog <= 0) return;
        // Cancelling is needed for the changed distances to take effect. The far plane only ever
        // shrinks, never grows past vanilla.
        event.setNearPlaneDistance(0);
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), fog));
        event.setCanceled(true);
    }

    /** Nearly black fog. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (fog <= 0) return;
        event.setRed(0.02f);
        event.setGreen(0.02f);
        event.setBlue(0.03f);
    }

    // --- Deafness -----------------------------------------------------------

    /** Drops every sound while deaf. */
    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        // A null sound means nothing is played.
        if (deafTicks > 0) event.setSound(null);
    }

    // --- Crawling -----------------------------------------------------------

    /** Climbing and sinking speeds on a wall. */
    private static final double CLIMB = 0.2d;
    private static final double DESCEND = -0.15d;
    /** Speed along a ceiling. */
    private static final double CEILING_SPEED = 0.12d;

    /**
     * While crawling is on: climb walls by walking into them, sink with
     * sneak, and cling to a ceiling by holding jump. Riding, flying, water
     * and elytra flight are left alone.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!crawl || event.phase != TickEvent.Phase.START
                || !(event.player instanceof LocalPlayer player)) return;
        // Riding, flying, swimming and elytra gliding are all left alone.
        if (player.m_20159_() || player.m_150110_().f_35935_ || player.m_20069_()
                || player.m_21255_()) return;
        AABB box = player.m_20191_();
        // The box is grown 0.08 sideways; a collision there means a wall is touching.
        boolean wall = !player.m_9236_().m_45756_(player, box.m_82377_(0.08, 0, 0.08));
        // The box is shifted up by CLIMB to find a ceiling within reach.
        boolean ceiling = !player.m_9236_().m_45756_(player, box.m_82386_(0, CLIMB, 0));
        Vec3 v = player.m_20184_();
        boolean forward = player.f_20902_ > 0;
        if (ceiling && player.f_108618_.f_108572_) {
            // Under a ceiling with jump held: cling to it and move along it.
            Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
            // When looking almost straight up or down, the flattened look vector has no usable
            // direction, so the player holds still.
            Vec3 along = look.m_82556_() < 1.0E-4d
                    ? Vec3.f_82478_ : look.m_82541_().m_82490_(player.f_20902_ * CEILING_SPEED);
            // A small upward speed is applied each tick, pressing the player against the ceiling.
            player.m_20334_(along.f_82479_, 0.09, along.f_82481_);
            // Fall distance is reset so that coming off the wall or ceiling does no harm.
            player.m_183634_();
        } else if (wall && !player.m_20096_()) {
            // Against the wall: hold still, rise with the key, or sink.
            double y = player.m_6144_() ? DESCEND : forward ? CLIMB : 0;
            player.m_20334_(v.f_82479_, y, v.f_82481_);
            player.m_183634_();
        } else if (wall && forward && player.f_19862_) {
            // On the ground against a wall: start the climb.
            player.m_20334_(v.f_82479_, CLIMB, v.f_82481_);
        }
    }
}
