package com.talnolix.unknown;

/**
 * Facing the Unknown. Two pieces: compasses carried in the Dream Realm are given a lodestone
 * target at The Empty's centre, dimension Dream Realm, with no lodestone block required; and
 * now and then an idle dream creature near the player is turned to face that same point.
 *
 * Compasses are marked with shadowslave_facing. The lodestone tags are written only onto
 * compasses that have no lodestone of their own, and are removed again from marked compasses
 * outside the dream or when the feature is switched off.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "shadowslave")
public final class Facing {
    static final String MARK = "shadowslave_facing";
    public static final String STORY = "shadowslave_door_story";

    private Facing() {}

    public static net.minecraft.core.BlockPos target() {
        var e = com.talnolix.dream.region.Regions.THE_EMPTY;
        return new net.minecraft.core.BlockPos(e.centerX(), 80, e.centerZ());
    }

    // every 40 ticks: keep the compasses in step, then turn idle creatures nearby toward The Empty
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // The remainder 11 places this work at a fixed point in each 40-tick cycle, about every
        // two seconds per player.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof net.minecraft.server.level.ServerPlayer sp)
                || sp.f_19797_ % 40 != 11) return;
        boolean dream = sp.m_9236_().m_46472_()
                == com.talnolix.dream.DreamDimensions.DREAM_REALM;
        // Compasses are updated even outside the dream, so marked ones get their tags removed once
        // the player leaves.
        compasses(sp, dream);
        // idle, untargeted dream creatures near the player sometimes turn toward The Empty
        if (!dream || !com.talnolix.config.SoulConfig.FACING.get()) return;
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        net.minecraft.core.BlockPos t = target();
        for (net.minecraft.world.entity.Mob m : level.m_6443_(
                net.minecraft.world.entity.Mob.class,
                sp.m_20191_().m_82377_(40, 16, 40),
                candidate -> candidate.m_6084_() && candidate.m_5448_() == null
                        && com.talnolix.creature.Creatures.def(candidate) != null
                        && candidate.m_20184_().m_165925_() < 4.0E-4)) {
            // About one in three idle candidates turns on each pass.
            if (m.m_217043_().m_188503_(3) != 0) continue;
            // The atan2 of the offsets toward the block centre, converted to degrees, minus 90
            // gives the yaw that faces the target.
            float yaw = (float) (net.minecraft.util.Mth.m_14136_(
                    t.m_123343_() + 0.5 - m.m_20189_(), t.m_123341_() + 0.5 - m.m_20185_())
                    * (180D / Math.PI)) - 90.0F;
            m.m_146922_(yaw);
            m.m_5616_(yaw);
            m.f_20883_ = yaw;
            m.m_21573_().m_26573_(); // stop pathing so the new heading holds
        }
    }

    // write only where absent — a compass already carrying a lodestone is left alone
    static void compasses(net.minecraft.server.level.ServerPlayer sp, boolean dream) {
        for (net.minecraft.world.item.ItemStack s : sp.m_150109_().f_35974_) {
            if (!s.m_150930_(net.minecraft.world.item.Items.f_42522_)) continue;
            net.minecraft.nbt.CompoundTag tag = s.m_41783_();
            boolean ours = tag != null && tag.m_128471_(MARK);
            if (dream && com.talnolix.config.SoulConfig.FACING.get()) {
                // Our own mark is checked first so a compass we already pointed is not rewritten
                // every pass.
                if (!ours && (tag == null || !tag.m_128441_("LodestonePos"))) {
                    net.minecraft.nbt.CompoundTag t = s.m_41784_();
                    t.m_128379_(MARK, true);
                    t.m_128365_("LodestonePos", net.minecraft.nbt.NbtUtils
                            .m_129224_(target()));
                    net.minecraft.world.level.Level.f_46427_.encodeStart(
                                    net.minecraft.nbt.NbtOps.f_128958_,
                                    com.talnolix.dream.DreamDimensions.DREAM_REALM)
                            .result().ifPresent(d -> t.m_128365_("LodestoneDimension", d));
                    // Untracked means the compass does not need a real lodestone block at the
                    // target.
                    t.m_128379_("LodestoneTracked", false);
                }
            } else if (ours) {
                tag.m_128473_(MARK);
                tag.m_128473_("LodestonePos");
                tag.m_128473_("LodestoneDimension");
                tag.m_128473_("LodestoneTracked");
                // Dropping an emptied tag leaves the compass with no tag, like an untouched one.
                if (tag.m_128456_()) s.m_41751_(null);
            }
        }
    }

    /** Sets a flag in the player's persisted door-story tag. */
    public static void story(net.minecraft.server.level.ServerPlayer sp, String flag) {
        net.minecraft.nbt.CompoundTag per = Madness.persisted(sp);
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new net.minecraft.nbt.CompoundTag());
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    /** The door: marks it reached, tells the player how many keys they hold and brings on the
     *  likeness. Repeats within 6000 ticks of the last arrival are ignored. */
    public static void reachedDoor(net.minecraft.server.level.ServerPlayer sp,
                                   com.talnolix.dream.frontier.EmptyRegion r) {
        net.minecraft.nbt.CompoundTag per = Madness.persisted(sp);
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new net.minecraft.nbt.CompoundTag());
        net.minecraft.nbt.CompoundTag st = per.m_128469_(STORY);
        long now = sp.f_8924_.m_129783_().m_46467_();
        // The now >= last check means a stored time ahead of the current game time does not block
        // arrival.
        if (st.m_128441_("last") && now - st.m_128454_("last") < 6000 && now >= st.m_128454_("last"))
            return;
        // The time is stored before the message, so a second call inside the window returns early.
        st.m_128356_("last", now);
        st.m_128379_("door", true);
        int keys = com.talnolix.keys.Keys.count(sp);
        sp.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "door.shadowslave.reached", keys)
                .m_130940_(net.minecraft.ChatFormatting.WHITE));
        sp.m_6330_(net.minecraft.sounds.SoundEvents.f_11859_,
                net.minecraft.sounds.SoundSource.AMBIENT, 1.0F, 0.5F);
        com.talnolix.unknown.UnknownHaunt.likeness(sp);
    }
}
