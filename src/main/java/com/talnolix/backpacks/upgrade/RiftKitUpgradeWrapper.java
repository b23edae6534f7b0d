package com.talnolix.backpacks.upgrade;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * Emergency kits used automatically from the backpack: one for long falls,
 * one for low health, one for warding at low health.
 */
public class RiftKitUpgradeWrapper extends UpgradeWrapperBase<RiftKitUpgradeWrapper, SimpleUpgradeItem<RiftKitUpgradeWrapper>> implements ITickableUpgrade {

    public static final UpgradeType<RiftKitUpgradeWrapper> TYPE = new UpgradeType<>(RiftKitUpgradeWrapper::new);

    public static final TagKey<Item> HEALING =
            Backpacks.tag("rift_kit/healing");
    public static final TagKey<Item> FALLING =
            Backpacks.tag("rift_kit/falling");
    public static final TagKey<Item> WARDING =
            Backpacks.tag("rift_kit/warding");

    public RiftKitUpgradeWrapper(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
        super(w, upgrade, save);
    }

    @Override
    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        // Runs on the server every other tick, for a living player only.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)
                || level.m_46467_() % 2 != 0 || !player.m_6084_()) {
            return;
        }

        IItemHandler inv = Backpacks.inventory(storageWrapper);

        float hp = player.m_21223_();
        float max = player.m_21233_();

        // falling: a long fall in progress, not gliding or flying
        if (player.f_19789_ > 5.0f && !player.m_20096_() && !player.m_21255_()
                && !player.m_150110_().f_35935_
                && !player.m_21023_(MobEffects.f_19591_)
                && use(player, inv, FALLING, 100)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 20 * 60, 0));
            // Clearing fall distance means the fall that triggered the kit deals no damage.
            player.f_19789_ = 0;
            return;
        }

        // healing: low health, or burning at half health
        if ((hp <= max * 0.30f || (player.m_6060_() && hp <= max * 0.50f))
                && use(player, inv, HEALING, 20 * 120)) {
            player.m_5634_(10.0f);
            player.m_20095_(); // put out the fire
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 30, 0));
            player.m_284548_().m_8767_(ParticleTypes.f_123744_,
                    player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 40, 0.5, 0.8, 0.5, 0.05);
            player.m_9236_().m_5594_((Player) null, player.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.PLAYERS, 1.0f, 1.2f);
            return;
        }

        // warding: low health without the effect already active
        if (hp <= max * 0.40f && !player.m_21023_(MobEffects.f_19606_) && use(player, inv, WARDING, 20 * 5)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 30, 0));
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                    25, 0.5, 0.8, 0.5, 0.03);
        }
    }

    /**
     * Uses one kit matching the tag that is not on cooldown: wears a damageable
     * kit by one point and puts it back, consumes any other. True on success.
     */
    private static boolean use(ServerPlayer player, IItemHandler inv,
            TagKey<Item> tag, int cooldown) {
        // The item cooldown is per item type, so another kit type under the same tag can still be
        // used.
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.m_41619_() || !stack.m_204117_(tag) || player.m_36335_().m_41519_(stack.m_41720_())) {
                continue;
            }
            ItemStack out = inv.extractItem(i, 1, false);
            if (out.m_41619_()) {
                continue;
            }
            Item item = out.m_41720_();
            // A damageable kit is worn by one point. One that reaches its max damage is dropped
            // from play instead of returned.
            if (out.m_41776_() > 0) {
                int dmg = out.m_41773_() + 1;
                // on its last use the kit breaks and is not put back
                if (dmg < out.m_41776_()) {
                    out.m_41721_(dmg);
                    putBack(player, inv, i, out);
                }
            }
            // The cooldown is set even when the kit broke or was consumed.
            player.m_36335_().m_41524_(item, cooldown);
            return true;
        }
        return false;
    }

    /** Returns a worn kit to the backpack, else the player's inventory, else drops it. */
    private static void putBack(ServerPlayer player, IItemHandler inv, int slot, ItemStack stack) {
        // Tries the original slot first, then any slot in the backpack.
        ItemStack rest = inv.insertItem(slot, stack, false);
        for (int i = 0; i < inv.getSlots() && !rest.m_41619_(); i++) {
            rest = inv.insertItem(i, rest, false);
        }
        // Anything left over goes to the player's inventory, and what still does not fit is
        // dropped at the player.
        if (!rest.m_41619_() && !player.m_150109_().m_36054_(rest)) {
            player.m_36176_(rest, false);
        }
    }
}
