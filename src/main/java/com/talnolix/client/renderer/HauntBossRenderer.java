package com.talnolix.client.renderer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.TalnoLix;
import com.talnolix.entity.HauntBoss;
import com.talnolix.worldboss.HauntKind;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Draws a haunting as the thing it imitates — a player's own model or the
 * mob it copied — and only falls back to its own geo when that can't be
 * built (logging a warning when building fails).
 *
 * The Night Visitor fades in over {@link #FADE_TICKS} from its spawn.
 */
public class HauntBossRenderer extends GeoEntityRenderer<HauntBoss> {

    /** Ticks the Night Visitor takes to fade in fully. */
    private static final int FADE_TICKS = 40;

    /** What each boss last wore, so the body is rebuilt only when the boss
     *  copies somebody else — not every frame. */
    private final Map<Integer, Worn> worn = new HashMap<>();

    /**
     * Body may be null: a failed build is cached too, so a bad shape is not retried or logged
     * again until the shape changes.
     */
    private record Worn(String shape, Entity body) {}

    private static final class Model extends GeoModel<HauntBoss> {
        private final Map<HauntKind, ResourceLocation> geo = new EnumMap<>(HauntKind.class);
        private final Map<HauntKind, ResourceLocation> anim = new EnumMap<>(HauntKind.class);
        private final Map<HauntKind, ResourceLocation> tex = new EnumMap<>(HauntKind.class);

        Model() {
            for (HauntKind k : HauntKind.values()) {
                geo.put(k, TalnoLix.id("geo/entity/haunt_" + k.id + ".geo.json"));
                anim.put(k, TalnoLix.id("animations/entity/haunt_" + k.id + ".animation.json"));
                tex.put(k, TalnoLix.id("textures/entity/haunt_" + k.id + ".png"));
            }
        }

        /**
         * Each kind loads "haunt_<id>" geo, animation and texture, so every HauntKind needs all
         * three files.
         */
        @Override public ResourceLocation getModelResource(HauntBoss b) { return geo.get(b.kind()); }
        @Override public ResourceLocation getTextureResource(HauntBoss b) { return tex.get(b.kind()); }
        @Override public ResourceLocation getAnimationResource(HauntBoss b) { return anim.get(b.kind()); }

        @Override
        public void setCustomAnimations(HauntBoss b, long instanceId, AnimationState<HauntBoss> anim) {
            CoreGeoBone head = getAnimationProcessor().getBone("head");
            EntityModelData data = anim.getData(DataTickets.ENTITY_MODEL_DATA);
            // Skips the head turn when the model has no "head" bone or the frame carries no entity
            // data.
            if (head == null || data == null) return;
            // degrees to radians
            head.setRotX(head.getRotX() + data.headPitch() * 0.017453292F);
            head.setRotY(head.getRotY() + data.netHeadYaw() * 0.017453292F);
        }
    }

    public HauntBossRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.f_114477_ = 0.6F;
    }

    @Override
    public void m_7392_(HauntBoss boss, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        String shape = boss.shape();
        // An empty shape means nothing is copied, and the boss draws as its own geo.
        if (!shape.isEmpty()) {
            Entity body = bodyFor(boss, shape);
            // A null body means the shape could not be built, so it falls through to the own geo
            // below.
            if (body != null) {
                // The pose must be copied before dispatching, or the body draws at its stale spawn
                // spot and angles.
                copyPose(boss, body);
                // The vanilla dispatcher draws the copied body with its own renderer.
                f_114476_.m_114384_(body, 0.0, 0.0, 0.0, yaw, partialTick, pose, buffers, light);
                // Returning here skips the boss's own model, glow layer and fade entirely.
                return;
            }
        }
        super.m_7392_(boss, yaw, partialTick, pose, buffers, light);
    }

    /** No death roll. */
    @Override
    protected float getDeathMaxRotation(HauntBoss boss) {
        return 0.0F;
    }

    /** Never shows a name tag. */
    @Override
    public boolean m_6512_(HauntBoss boss) {
        return false;
    }

    private static float fade(HauntBoss boss, float partialTick) {
        if (boss.kind() != HauntKind.NIGHT_VISITOR) return 1.0F;
        // Age plus the partial tick over 40, e.g. tick 10 gives 0.25; it never drops below 0.05,
        // so the visitor is never fully invisible.
        return Mth.m_14036_((boss.f_19797_ + partialTick) / FADE_TICKS, 0.05F, 1.0F);
    }

    @Override
    public Color getRenderColor(HauntBoss boss, float partialTick, int packedLight) {
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, fade(boss, partialTick));
    }

    /** A fading model needs the translucent pass. */
    @Override
    public RenderType getRenderType(HauntBoss boss, ResourceLocation texture,
                                    @Nullable MultiBufferSource buffers, float partialTick) {
        // Every kind but the Night Visitor has a fade of 1 and keeps the default render type.
        return fade(boss, partialTick) < 1.0F ? RenderType.m_110473_(texture)
                : super.getRenderType(boss, texture, buffers, partialTick);
    }

    private Entity bodyFor(HauntBoss boss, String shape) {
        // Keyed by entity id, so two bosses wearing the same shape still get separate bodies.
        Worn have = worn.get(boss.m_19879_());
        if (have != null && have.shape().equals(shape)) return have.body();
        // Past 16 entries the whole cache is dropped, and every boss rebuilds its body on next
        // draw.
        if (worn.size() > 16) worn.clear();   // keeps the cache from growing
        Entity body = null;
        try {
            body = create(shape);
        } catch (RuntimeException e) {
            // An unreadable shape or an unknown type: fall back to the own geo.
            TalnoLix.LOGGER.warn("Shadow Slave: couldn't draw a haunting in the shape {}: {}",
                    shape, e.toString());
        }
        worn.put(boss.m_19879_(), new Worn(shape, body));
        return body;
    }

    private static Entity create(String shape) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded there is nothing to spawn into, so the own geo is used.
        if (mc.f_91073_ == null) return null;
        if (shape.startsWith("player:") && mc.m_91403_() != null) {
            // A malformed UUID throws here, and bodyFor catches it and falls back.
            UUID id = UUID.fromString(shape.substring("player:".length()));
            // Prefer the client's player list profile, which carries name and skin.
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            // A player absent from the list still gets a body, with the placeholder name "?".
            GameProfile profile = info != null ? info.m_105312_() : new GameProfile(id, "?");
            return new RemotePlayer(mc.f_91073_, profile);
        }
        if (shape.startsWith("type:")) {
            ResourceLocation id = ResourceLocation.m_135820_(shape.substring("type:".length()));
            // An unparseable id or an unregistered type both yield null rather than an error.
            return id == null ? null : EntityType.m_20632_(id.toString())
                    .map(t -> t.m_20615_(mc.f_91073_)).orElse(null);
        }
        return null;
    }

    /** Enough state for the draw functions to pick their pose — the body
     *  never ticks, it is copied from the boss this frame. */
    private static void copyPose(HauntBoss from, Entity to) {
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        // Previous-position and previous-rotation fields are copied too, so interpolation between
        // frames uses the boss's motion rather than a jump.
        to.f_19854_ = from.f_19854_;
        to.f_19855_ = from.f_19855_;
        to.f_19856_ = from.f_19856_;
        to.m_146922_(from.m_146908_());
        to.f_19859_ = from.f_19859_;
        to.m_146926_(from.m_146909_());
        to.f_19860_ = from.f_19860_;
        // Tick count drives age-based animation in the copied body's renderer.
        to.f_19797_ = from.f_19797_;
        if (to instanceof LivingEntity living) {
            // Body and head rotations plus limb swing, since the copy never
            // ticks to compute them itself.
            living.f_20883_ = from.f_20883_; living.f_20884_ = from.f_20884_;
            living.f_20885_ = from.f_20885_; living.f_20886_ = from.f_20886_;
            // Limb swing is copied through its position only.
            living.f_267362_.m_267771_(from.f_267362_.m_267731_());
        }
    }
}
