package com.talnolix.aspect;

import com.talnolix.aspect.behavior.Siphon;
import com.talnolix.entity.AzureEikon;
import com.talnolix.network.AbilityFxPacket;
import com.talnolix.network.ModNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Ships the visual effect of an ability: one payload, sent to the caster and everyone tracking
 * them, once the server has committed the cast.
 *
 * <p>{@link #capture} belongs BEFORE {@code behavior.use}, so the origin, the look ray and the
 * target are read before the effect acts. Riding an Azure Eikon marks the key {@code :primed}.
 */
public final class AbilityFx {

    /** Targeting reach for the cast's aim. */
    private static final double AIM_RANGE = 40.0;

    /** Where a cast aimed: a looked-at entity, else the looked-at block, else the end of the look ray. */
    public record Cast(Vec3 origin, Vec3 target, int targetId, Vec3 look) {}

    /**
     * A looked-at entity wins over a block; its target point is raised half its height to aim at
     * the body's middle.
     */
    public static Cast capture(ServerPlayer sp) {
        LivingEntity living = Targeting.lookTarget(sp, AIM_RANGE);
        if (living != null) {
            return new Cast(sp.m_20182_(),
                    living.m_20182_().m_82520_(0, living.m_20206_() / 2.0F, 0), living.m_19879_(), sp.m_20154_());
        }
        BlockHitResult hit = Targeting.lookBlock(sp, AIM_RANGE, ClipContext.Fluid.NONE);
        // With no block hit the target is the eye position plus the look vector scaled by 40, so
        // the ray ends at full range.
        Vec3 blockAim = hit != null ? hit.m_82450_() : sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(AIM_RANGE));
        // A target id of -1 marks that no entity was aimed at.
        return new Cast(sp.m_20182_(), blockAim, -1, sp.m_20154_());
    }

    /** Sends the planted cast, keyed by slot plus a suffix: {@code :primed} when riding an Azure
     *  Eikon, otherwise {@code :sneak} when sneaking. Siphon sends the aspect it wears instead of
     *  its own; with none worn and no suffix, it sends {@code :neon} while in the Neon State. */
    public static void ability(ServerPlayer sp, Cast cast, ResourceLocation aspect, int slot,
            AspectTuning.Ability ability) {
        // The Eikon check comes first, so riding while sneaking sends :primed, not :sneak.
        String key = sp.m_20202_() instanceof AzureEikon ? ":primed" : sp.m_6144_() ? ":sneak" : "";
        ResourceLocation send = aspect;
        if (aspect.equals(Aspects.SIPHON)) {
            ResourceLocation worn = Siphon.wornAspect(sp);
            if (worn != null) {
                send = worn;
            } else if (key.isEmpty() && Siphon.inNeon(sp)) {
                key = ":neon";
            }
        }
        // The slot number and suffix join into the key, so slot 2 while sneaking sends "2:sneak";
        // a missing duration sends 0.
        send(sp, cast, send, slot + key, ability.getInt("duration", 0));
    }

    /** Sends a named effect with no tuned slot, aimed at what the player currently looks at. */
    public static void event(ServerPlayer sp, ResourceLocation aspect, String feelKey) {
        send(sp, capture(sp), aspect, feelKey, 0);
    }

    /** Sends a named effect aimed at a fixed point instead of the player's gaze. */
    public static void eventAt(ServerPlayer sp, ResourceLocation aspect, String feelKey, Vec3 at) {
        send(sp, new Cast(sp.m_20182_(), at, -1, sp.m_20154_()), aspect, feelKey, 0);
    }

    private static void send(ServerPlayer sp, Cast cast, ResourceLocation aspect, String feelKey, int duration) {
        // Tracking players and the caster all receive the same payload, so every viewer renders
        // the same aim.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new AbilityFxPacket(
                        sp.m_19879_(), aspect, feelKey, duration, cast.origin(), cast.target(), cast.targetId(), cast.look()));
    }

    private AbilityFx() {}
}
