package com.talnolix.client.wings;

import com.talnolix.network.WingsPacket;
import com.talnolix.wings.WingLook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side wing cache, keyed by entity id. Holds no {@code Player}; the cache is
 * cleared when logging out.
 * <p>
 * {@link #preview}, when set, overrides the cached look for the local player only.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class WingsClient {

    private static final Map<Integer, WingLook> LOOKS = new HashMap<>();
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    /** Non-null while a look is being previewed; see {@link #lookFor}. */
    @Nullable
    static WingLook preview;

    /** Eased per-player animation state; survives across renders of one player. */
    static final class Anim {
        /** 0 = wings folded, 1 = fully spread. */
        float spread;
        /**
         * NaN marks an Anim that has not yet been rendered, so the first frame snaps instead of
         * easing.
         */
        float lastAge = Float.NaN;
    }

    /**
     * A hidden message drops the animation state as well, so wings shown again start from a fresh
     * snap.
     */
    public static void onPacket(WingsPacket msg) {
        if (msg.shown()) {
            LOOKS.put(msg.entityId(), msg.look());
        } else {
            LOOKS.remove(msg.entityId());
            ANIMS.remove(msg.entityId());
        }
    }

    /**
     * The look to render for this player right now: the preview for the local player when
     * one is active, otherwise the cached look, otherwise none.
     */
    @Nullable
    static WingLook lookFor(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        // Compares entity ids, so the preview applies only to the local player and not to other
        // players.
        if (preview != null && mc.f_91074_ != null && p.m_19879_() == mc.f_91074_.m_19879_()) {
            return preview;
        }
        return LOOKS.get(p.m_19879_());
    }

    /** The local player's own look ({@link #preview} excluded); null if none. */
    @Nullable
    public static WingLook own() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : LOOKS.get(mc.f_91074_.m_19879_());
    }

    /**
     * Eased spread amount in [0,1]: wings spread while airborne (or previewing) and fold
     * otherwise, easing toward the target instead of snapping.
     */
    static float spread(Player p, float age) {
        Anim anim = ANIMS.computeIfAbsent(p.m_19879_(), id -> new Anim());
        // Compares object identity with the local player, unlike lookFor, which compares ids.
        boolean previewing = preview != null && Minecraft.m_91087_().f_91074_ == p;
        boolean airborne = previewing
                || !(p.m_20096_() || p.m_20069_() || p.m_20159_() || p.m_5803_());
        float target = airborne ? 1f : 0f;
        // The step is clamped to [0,5] ticks so a long gap or an age that goes backwards cannot
        // overshoot; the first call uses 100 to jump straight to the target.
        float dt = Float.isNaN(anim.lastAge) ? 100f : Math.max(0f, Math.min(5f, age - anim.lastAge));
        anim.lastAge = age;
        // Exponential easing: with dt=1 it closes about 20% of the gap, and with dt=5 about 67%.
        anim.spread += (target - anim.spread) * (1f - (float) Math.exp(-dt * 0.22f));
        return anim.spread;
    }

    /**
     * Whether the wings should beat: while airborne and not dropping faster than 0.2 blocks
     * per tick, and always while previewing.
     */
    static boolean beating(Player p) {
        if (preview != null && Minecraft.m_91087_().f_91074_ == p) return true;
        // Vertical motion since last tick; a value of -0.2 or below counts as falling and stops
        // the beat.
        return !p.m_20096_() && p.m_20186_() - p.f_19855_ > -0.2D;
    }

    /** Cache hygiene across worlds; old entries are wrong ids in a new world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids get reused in the next world, so all three pieces of state are dropped
        // together.
        LOOKS.clear();
        ANIMS.clear();
        preview = null;
    }

    private WingsClient() {
        // static utility
    }
}
