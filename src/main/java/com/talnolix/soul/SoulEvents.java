package com.talnolix.soul;

import com.talnolix.TalnoLix;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.AttachCapabilitiesEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives every player their SoulData, carries it over to the new entity on death or return from
 * the End, and re-applies attributes and syncs the client whenever a fresh player entity appears.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SoulEvents {

    private SoulEvents() {
    }

    /** Holds one player's SoulData and saves it with the player. */
    private static final class Provider implements ICapabilityProvider, INBTSerializable<CompoundTag> {
        private final SoulData data = new SoulData();
        /**
         * One LazyOptional per player is handed out for every query of the soul capability.
         */
        private final LazyOptional<SoulData> holder = LazyOptional.of(() -> data);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Any other capability asked of this provider comes back empty.
            return ModCapabilities.SOUL_DATA.orEmpty(cap, holder);
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            data.deserializeNBT(tag);
        }
    }

    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            // The id also keys the saved data, so changing it would leave what was saved under the
            // old id unread.
            event.addCapability(TalnoLix.id("soul_data"), new Provider());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The old entity's capabilities are invalidated by then, so they are revived just long
        // enough to copy from.
        event.getOriginal().reviveCaps();
        // Clone fires both on death and on return from the End, so SoulData survives both. Nothing
        // is copied unless both entities carry it.
        SoulDataHelper.get(event.getOriginal()).ifPresent(old ->
                SoulDataHelper.get(event.getEntity()).ifPresent(data -> data.copyFrom(old)));
        // The old entity's capabilities were revived only for the copy, so they are invalidated
        // again.
        event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Login, respawn and dimension change each bring a new player entity or a new client
            // view, so attributes and the client copy are rebuilt every time.
            SoulDataHelper.refresh(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            SoulDataHelper.refresh(sp);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            SoulDataHelper.refresh(sp);
        }
    }
}
