package com.talnolix.rift.active;

import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.Memories;
import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The keybound Memory actives: every summoned Memory the player carries has one, described by
 * {@link MemoryActiveData}. One is selected at a time; using it runs its archetype in
 * {@link Actives} and puts that Memory on cooldown. The retaliate archetype arms a reprisal: while
 * armed, whoever strikes the player takes the blow back.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MemoryActives {
    /**
     * All of this class's state lives in one compound under PlayerPersisted: the selection
     * ("sel"), one cooldown end per Memory ("cd_" + id) and the retaliation end ("retaliate").
     */
    private static final String TAG = "ssr_memact";

    private MemoryActives() {}

    /**
     * Creates the PlayerPersisted and actives subtags on first access, so reads and writes never
     * hit a missing compound. Type 10 is the NBT compound id.
     */
    private static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    /** The Memories whose actives are usable now: summoned and carried, in belt order. */
    public static List<ResourceLocation> equipped(Player p) {
        List<ResourceLocation> out = new ArrayList<>();
        // A player with no SoulData has no actives, and callers answer an empty list with the
        // "none" message.
        SoulData data = SoulDataHelper.get(p).orElse(null);
        if (data == null) return out;
        for (MemoryEntry e : data.getMemories()) {
            // A Memory listed twice gives one active, so the selection index counts distinct ids
            // only.
            if (Memories.isPresent(p, e) && !out.contains(e.id)) out.add(e.id);
        }
        return out;
    }

    /** The Memory's name with its active's archetype and element. */
    public static MutableComponent title(ResourceLocation id) {
        MemoryActiveData.Spec s = MemoryActiveData.spec(id);
        return Component.m_237115_(MemoryDef.nameKey(id))
                .m_130946_(" - ")
                .m_7220_(Component.m_237115_("ssriftbound.mactive.arch." + s.arch()))
                .m_130946_(" (")
                .m_7220_(Component.m_237115_("ssriftbound.mactive.elem." + s.elem()))
                .m_130946_(")");
    }

    /** Move the selection by dir and tell the player what is now selected. */
    public static void cycle(ServerPlayer p, int dir) {
        if (!RiftConfig.ACTIVES_ENABLED.get()) return;
        List<ResourceLocation> l = equipped(p);
        if (l.isEmpty()) { none(p); return; }
        // The index is wrapped before storing, so stepping past either end loops around.
        int i = Math.floorMod(tag(p).m_128451_("sel") + dir, l.size());
        // The wrapped value is what gets stored. With three Memories, sel 0 and dir -1 give
        // floorMod(-1, 3) = 2.
        tag(p).m_128405_("sel", i);
        ResourceLocation id = l.get(i);
        int left = secondsLeft(p, id);
        p.m_5661_(title(id).m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_7220_(Component.m_237110_(left > 0 ? "ssriftbound.mactive.cooldown" : "ssriftbound.mactive.ready",
                        left).m_130940_(ChatFormatting.DARK_GRAY)), true);
    }

    /** Fire the selected Memory's active, unless it is recharging. */
    public static void use(ServerPlayer p) {
        if (!RiftConfig.ACTIVES_ENABLED.get()) return;
        List<ResourceLocation> l = equipped(p);
        if (l.isEmpty()) { none(p); return; }
        // floorMod keeps a stale stored index inside the list, which changes as Memories come and go.
        ResourceLocation id = l.get(Math.floorMod(tag(p).m_128451_("sel"), l.size()));
        int left = secondsLeft(p, id);
        if (left > 0) {
            p.m_5661_(Component.m_237110_("ssriftbound.mactive.recharging", title(id), left)
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        MemoryActiveData.Spec s = MemoryActiveData.spec(id);
        // Power is scaled by the config percent. Power 2.0 at 150% gives k = 3.0.
        double k = s.power() * RiftConfig.ACTIVES_POWER_PERCENT.get() / 100.0;
        // An active with no valid target starts no cooldown.
        if (!Actives.run(p, s, k)) return;
        // The floor is 20 ticks, so even a 0% config leaves a one-second cooldown. Base 100 × cd
        // 0.5 × 10% = 5, which is raised to 20.
        long cd = Math.max(20L, Math.round(Actives.baseCooldown(s.arch()) * s.cd()
                * RiftConfig.ACTIVES_COOLDOWN_PERCENT.get() / 100.0));
        // Stored as the game time it ends, so a relog does not reset it.
        tag(p).m_128356_("cd_" + id, p.m_9236_().m_46467_() + cd);
        p.m_5661_(title(id).m_130940_(ChatFormatting.GOLD), true);
    }

    /** Arms retaliation for the next {@code ticks} ticks. */
    public static void markRetaliate(ServerPlayer p, int ticks) {
        // This overwrites any earlier arming, even with a shorter window.
        tag(p).m_128356_("retaliate", p.m_9236_().m_46467_() + ticks);
    }

    /** Set while a blow is being returned, so two armed players never trade it back and forth. */
    private static boolean returning;

    /** While armed, a living attacker takes the damage it deals back, as thorns from the player. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // A blow the player deals to themselves is never returned.
        if (returning || !(event.getEntity() instanceof ServerPlayer p)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == p) return;
        // The end tick is exclusive. Armed at tick T for 40 ticks, blows up to T + 39 are
        // returned.
        if (p.m_9236_().m_46467_() >= tag(p).m_128454_("retaliate")) return;
        // The flag is raised before the damage, so the hurt event the returned blow fires is
        // ignored. finally clears it even if the damage throws.
        returning = true;
        try { attacker.m_6469_(p.m_269291_().m_269374_(p), event.getAmount()); }
        finally { returning = false; }
    }

    /** Cooldown seconds left, rounded up: any remaining tick counts as a full second. */
    private static int secondsLeft(ServerPlayer p, ResourceLocation id) {
        long end = tag(p).m_128454_("cd_" + id);
        // Example: end 105 at now 100 gives (5 + 19) / 20 = 1, and end 100 gives 19 / 20 = 0. A
        // past end goes negative and is clamped to 0.
        return (int) Math.max(0, (end - p.m_9236_().m_46467_() + 19) / 20);
    }

    private static void none(ServerPlayer p) {
        p.m_5661_(Component.m_237115_("ssriftbound.mactive.none").m_130940_(ChatFormatting.GRAY), true);
    }
}
