package com.talnolix.untethered.paths;

import com.talnolix.aspect.Allies;
import com.talnolix.party.Parties;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Helpers shared by the path behaviours, plus the calm rule: a mob marked as
 * calmed by a player will not target that player until the mark expires.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PathKit {

    private PathKit() {}

    /** Persistent-data key marking a mob as calmed by a player. */
    static final String CALMED = "shadowslave_calmed";

    /* ---- Targeting ----------------------------------------------------------- */

    /** Living entities in range that the player may attack. */
    static List<LivingEntity> foes(ServerPlayer sp, double radius) {
        return sp.m_284548_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(radius),
                e -> e != sp && e.m_6084_() && Allies.isValidTarget(sp, e));
    }

    /** Living, non-spectating party members in range (and the player himself). */
    static List<ServerPlayer> friends(ServerPlayer sp, double radius) {
        return sp.m_284548_().m_6443_(ServerPlayer.class,
                sp.m_20191_().m_82400_(radius),
                p -> p.m_6084_() && !p.m_5833_()
                        && (p == sp || Parties.sameParty(sp.m_20148_(), p.m_20148_())));
    }

    /* ---- Feedback ------------------------------------------------------------ */

    static void ring(ServerLevel level, Vec3 at, double radius, Vector3f color, int count) {
        DustParticleOptions dust = new DustParticleOptions(color, 1.4f);
        for (int i = 0; i < count; i++) {
            // Spreads count points evenly around the full circle; 64 points gives steps of about
            // 5.6 degrees.
            double a = i * Math.PI * 2.0 / count;
            // Count 1 with zero horizontal spread puts each particle exactly on the ring, lifted
            // 0.2 above the centre.
            level.m_8767_(dust, at.f_82479_ + Math.cos(a) * radius, at.f_82480_ + 0.2,
                    at.f_82481_ + Math.sin(a) * radius, 1, 0, 0.05, 0, 0);
        }
    }

    static void puff(ServerLevel level, Vec3 at, Vector3f color, int count, double spread) {
        level.m_8767_(new DustParticleOptions(color, 1.2f),
                at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, 0);
    }

    static void sound(ServerPlayer sp, SoundEvent event, float pitch) {
        sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                event, SoundSource.PLAYERS, 1.0f, pitch);
    }

    /* ---- Stored scribblings -------------------------------------------------- */

    /** The player's persisted notes for one path. */
    static CompoundTag notes(Player player, String key) {
        // Lives under the persisted tag, which Forge carries across death and respawn.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(Player.PERSISTED_NBT_TAG)) {
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        // Creates missing compounds, so callers can write into the returned tag directly.
        if (!persisted.m_128441_(key)) {
            persisted.m_128365_(key, new CompoundTag());
        }
        return persisted.m_128469_(key);
    }

    /** Overworld game time, for stamping expiries. */
    static long now(ServerPlayer sp) {
        // Uses overworld time so expiry stamps compare consistently across dimensions.
        return sp.f_8924_.m_129783_().m_46467_();
    }

    /* ---- The calm ------------------------------------------------------------ */

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(event.getNewTarget() instanceof ServerPlayer sp)) {
            return;
        }
        // Reading a missing key yields an empty compound, which fails the hasUUID check below.
        CompoundTag calmed = mob.getPersistentData().m_128469_(CALMED);
        // Only the calming player is protected, and only while the stored game time lies in the
        // future.
        if (calmed.m_128403_("by") && calmed.m_128342_("by").equals(sp.m_20148_())
                && calmed.m_128454_("until") > now(sp)) {
            event.setCanceled(true); // a calmed mob does not target the player who calmed it
        }
    }
}
