/*
 * Defines several backpack upgrade wrappers, each with a static TYPE whose factory is its
 * constructor. Most extend Ticking, whose tick keeps only ServerPlayer carriers and passes the
 * level's time value to playerTick. Subclasses then act only when that value hits their period,
 * and read backpack contents through inv(). KeyRing marks itself in a shared static Tracker on
 * each tick, and keysIn later scans the rings that the tracker reports as fresh for a player.
 * GreaterSoulSiphon forwards ticks to a wrapped SoulSiphonUpgradeWrapper, while GreaterEssenceWell
 * keeps its own per-instance cooldown.
 */
package com.talnolix.backpacks.upgrade;

import com.talnolix.aspect.behavior.MothKit;
import com.talnolix.keys.Keys;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

public final class BookTwoUpgrades {
    /**
     * Holder of nested types only; the private constructor prevents instances.
     */
    private BookTwoUpgrades() {}

    // -- shared ticking scaffolding ------------------------------------

    abstract static class Ticking<W extends Ticking<W>>
            extends UpgradeWrapperBase<W, SimpleUpgradeItem<W>> implements ITickableUpgrade {
        Ticking(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        /**
         * Looks up the item handler through Backpacks.inventory on each call; subclasses call it
         * once per active pass.
         */
        IItemHandler inv() {
            return Backpacks.inventory(storageWrapper);
        }

        @Override
        public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
            // Returns when the level's f_46443_ flag is set or the carrier is not a ServerPlayer,
            // which includes a null entity, so playerTick always gets a non-null server player.
            if (level.f_46443_ || !(entity instanceof ServerPlayer sp)) {
                return;
            }
            // The level's m_46467_ value becomes gameTime, which subclasses use both for modulo
            // gating and as the timestamp for trackers and cooldowns.
            playerTick(sp, level.m_46467_());
        }

        /**
         * Called at most once per tick; each implementation picks its own period.
         */
        abstract void playerTick(ServerPlayer player, long gameTime);
    }

    // -- soul_tether ----------------------------------------------------

    /** Has no per-tick behaviour. */
    public static class SoulTether extends Ticking<SoulTether> {
        public static final UpgradeType<SoulTether> TYPE = new UpgradeType<>(SoulTether::new);
        public SoulTether(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }
        @Override void playerTick(ServerPlayer player, long gameTime) { }
    }

    // -- key_ring -------------------------------------------------------

    /** Tracks which players currently carry a live key ring. */
    public static class KeyRing extends Ticking<KeyRing> {
        public static final UpgradeType<KeyRing> TYPE = new UpgradeType<>(KeyRing::new);
        /**
         * Shared by all KeyRing instances: playerTick marks each ring under its carrier's m_20148_
         * value with the current time, and keysIn reads back the rings still fresh for that time.
         */
        static final Backpacks.Tracker<KeyRing> TRACKER =
                new Backpacks.Tracker<>();

        public KeyRing(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        @Override
        void playerTick(ServerPlayer player, long gameTime) {
            // Re-marking on each tick is what lets keysIn find this ring; what counts as fresh is
            // decided by Backpacks.Tracker.
            TRACKER.mark(player.m_20148_(), this, gameTime);
        }

        /**
         * Bitmask of the keys held in this player's live rings; bit {@code n}
         * is set for key {@code n}. Only keys owned by this player count.
         */
        public static int keysIn(ServerPlayer player) {
            int mask = 0;
            // Only rings the tracker returns for this player's id at the current time are scanned,
            // so a ring counts only after its playerTick has marked it.
            for (KeyRing ring : TRACKER.fresh(player.m_20148_(),
                    player.m_9236_().m_46467_())) {
                IItemHandler inv = ring.inv();
                for (int i = 0; i < inv.getSlots(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    int key = Keys.keyOf(stack);
                    // Skips stacks whose key is 0, stacks with no m_41783_ tag, stacks without a
                    // SeventhOwner entry, and stacks whose SeventhOwner differs from the player's
                    // id; key 0 therefore never sets a bit.
                    if (key == 0 || stack.m_41783_() == null
                            || !stack.m_41783_().m_128403_("SeventhOwner")
                            || !player.m_20148_().equals(
                                stack.m_41783_().m_128342_("SeventhOwner"))) {
                        continue;
                    }
                    // Example: keys 2 and 5 give 4 | 32 = 36. A duplicate key sets the same bit
                    // again. Java masks int shift counts to five bits, so key 32 would land on bit
                    // 0.
                    mask |= 1 << key;
                }
            }
            return mask;
        }
    }

    // -- coin_magnet ----------------------------------------------------

    /** Pulls nearby fate-weave coins and clan marks to the wielder. */
    public static class CoinMagnet extends Ticking<CoinMagnet> {
        public static final UpgradeType<CoinMagnet> TYPE = new UpgradeType<>(CoinMagnet::new);
        public CoinMagnet(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        @Override
        void playerTick(ServerPlayer sp, long gameTime) {
            // Works only when gameTime is a multiple of 4.
            if (gameTime % 4 != 0) {
                return;
            }
            // Searches the carrier's m_20191_ box, grown by 8.0, for live item entities that hold
            // a fate-weave coin or a clan mark.
            AABB box = sp.m_20191_().m_82400_(8.0);
            for (ItemEntity e : sp.m_9236_().m_6443_(ItemEntity.class, box,
                    i -> i.m_6084_() && (i.m_32055_().m_150930_(ModItems.FATE_WEAVE_COIN.get())
                            || i.m_32055_().m_150930_(ModItems.CLAN_MARK.get())))) {
                // Vector from the item to a point 0.5 above the player's position.
                Vec3 to = sp.m_20182_().m_82520_(0, 0.5, 0).m_82546_(e.m_20182_());
                e.m_32010_(0); // allow immediate pickup
                // Squared lengths avoid a square root. Within 1.5 blocks (2.25 squared), the item
                // is handed to the player instead of moved.
                if (to.m_82556_() < 1.5 * 1.5) {
                    e.m_6123_(sp); // pickup is credited to the wielder
                    continue;
                }
                // Otherwise the item moves along the direction by min(1.2, distance). At distance
                // 6 it steps 1.2 per pass, so after four passes it is within 1.5 and is picked up
                // on the next.
                Vec3 step = to.m_82541_().m_82490_(Math.min(1.2, to.m_82553_()));
                e.m_6034_(e.m_20185_() + step.f_82479_, e.m_20186_() + step.f_82480_, e.m_20189_() + step.f_82481_);
                e.m_20256_(Vec3.f_82478_);
            }
        }
    }

    // -- lantern_hook ---------------------------------------------------

    /** Makes the wielder glow based on the brightest light source in the backpack. */
    public static class LanternHook extends Ticking<LanternHook> {
        public static final UpgradeType<LanternHook> TYPE = new UpgradeType<>(LanternHook::new);
        public LanternHook(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        @Override
        void playerTick(ServerPlayer sp, long gameTime) {
            // Works only when gameTime is a multiple of 5.
            if (gameTime % 5 != 0) {
                return;
            }
            IItemHandler inv = inv();
            int level = 0;
            // Keeps the highest value found: an f_42778_ stack gives 15 and an f_42779_ stack
            // gives 10, so one of each yields 15, and 0 means no light item is present.
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack stack = inv.getStackInSlot(i);
                if (stack.m_150930_(Items.f_42778_)) {
                    level = Math.max(level, 15);
                } else if (stack.m_150930_(Items.f_42779_)) {
                    level = Math.max(level, 10);
                }
            }
            // When no matching item is present, no glow call is made in this cycle.
            if (level > 0) {
                MothKit.glow(sp, level);
            }
        }
    }

    // -- mender ---------------------------------------------------------

    /** Repairs damaged items in the backpack by spending soul essence. */
    public static class Mender extends Ticking<Mender> {
        public static final UpgradeType<Mender> TYPE = new UpgradeType<>(Mender::new);
        public Mender(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        @Override
        void playerTick(ServerPlayer sp, long gameTime) {
            // Works only when gameTime is a multiple of 40.
            if (gameTime % 40 != 0) {
                return;
            }
            SoulData d = SoulDataHelper.get(sp).orElse(null);
            // Needs soul data and at least 1.0 essence; this floor also keeps buy within the
            // essence held.
            if (d == null || d.getEssence() < 1.0f) {
                return;
            }
            IItemHandler inv = inv();
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack stack = inv.getStackInSlot(i);
                // Skips empty stacks and any stack for which m_41763_ or m_41768_ is false. Only
                // the first stack that passes is handled in a cycle.
                if (stack.m_41619_() || !stack.m_41763_() || !stack.m_41768_()) {
                    continue;
                }
                // 1 essence = 1 durability, at most 5 per cycle
                int buy = Math.min(stack.m_41773_(), Math.max(1, (int) Math.min(5f, d.getEssence())));
                // Examples of buy: essence 3.7 with damage 10 gives min(10, max(1, 3)) = 3, and
                // essence 1.2 gives 1. The item is pulled out through the handler before it is
                // edited.
                ItemStack out = inv.extractItem(i, 1, false);
                if (out.m_41619_()) {
                    // If nothing could be extracted, the cycle ends without trying later slots.
                    return;
                }
                // buy never exceeds the current m_41773_ value, so the result stays at zero or
                // above.
                out.m_41721_(out.m_41773_() - buy);
                // Reinserts the edited item into the slot it came from.
                inv.insertItem(i, out, false);
                // Essence is deducted after the repair. Since buy is at most the floor of essence
                // and essence was at least 1.0, it does not exceed what d held at the check.
                SoulDataHelper.modify(sp, dd -> dd.setEssence(dd.getEssence() - buy));
                // Returns after one stack, so each cycle repairs at most one slot.
                return;
            }
        }
    }

    // -- recall ---------------------------------------------------------

    /** Has no per-tick behaviour. */
    public static class Recall extends Ticking<Recall> {
        public static final UpgradeType<Recall> TYPE = new UpgradeType<>(Recall::new);
        public Recall(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }
        @Override void playerTick(ServerPlayer player, long gameTime) { }
    }

    // -- greater_soul_siphon --------------------------------------------

    /** Runs the soul siphon, plus an extra off-beat pass every 40 ticks. */
    public static class GreaterSoulSiphon
            extends UpgradeWrapperBase<GreaterSoulSiphon, SimpleUpgradeItem<GreaterSoulSiphon>>
            implements ITickableUpgrade {
        public static final UpgradeType<GreaterSoulSiphon> TYPE = new UpgradeType<>(GreaterSoulSiphon::new);

        /**
         * Delegate built from the same wrapper, stack and save callback this object received.
         */
        private final SoulSiphonUpgradeWrapper inner;

        public GreaterSoulSiphon(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
            this.inner = new SoulSiphonUpgradeWrapper(w, upgrade, save);
        }

        @Override
        public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
            // Forwarded on every call, with no side check here.
            inner.tick(entity, level, pos);
            // Extra pass when the level's time is 20 modulo 40 (for example 20, 60 or 100), and
            // only when f_46443_ is false.
            if (!level.f_46443_ && level.m_46467_() % 40L == 20L) {
                inner.tickOffBeat(entity, level, pos);
            }
        }
    }

    // -- greater_essence_well -------------------------------------------

    /**
     * Like the essence well, but refills below half essence and with a
     * shorter cooldown.
     */
    public static class GreaterEssenceWell
            extends Ticking<GreaterEssenceWell> {
        public static final UpgradeType<GreaterEssenceWell> TYPE = new UpgradeType<>(GreaterEssenceWell::new);
        /**
         * Earliest gameTime for the next refill. It starts at 0, is held only in this object and
         * is set after each shard use.
         */
        private long nextUse;

        public GreaterEssenceWell(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
            super(w, upgrade, save);
        }

        @Override
        void playerTick(ServerPlayer sp, long gameTime) {
            // Checks once per 20 ticks and only after the cooldown. Because the cooldown is
            // gameTime + 60 and checks fall on multiples of 20, a second refill can come exactly
            // 60 ticks after the first.
            if (gameTime % 20 != 0 || gameTime < nextUse) {
                return;
            }

            SoulData d = SoulDataHelper.get(sp).orElse(null);
            if (d == null || !d.getRank().atLeast(Rank.SLEEPER)) {
                return;
            }
            float max = SoulStats.maxEssence(d.getRank(),
                    SoulStats.fill(d.getFragments(), SoulStats.capacity(d.getRank())));
            // Refills only below half of max; for example, max 200 triggers at essence under 100,
            // and a max of 0 or less never triggers.
            if (max <= 0 || d.getEssence() >= max * 0.5f) {
                return;
            }

            IItemHandler inv = inv();
            // Uses the same SHARDS tag as EssenceWellUpgradeWrapper.
            int slot = Backpacks.findSlot(inv, EssenceWellUpgradeWrapper.SHARDS);
            if (slot < 0) {
                return;
            }
            ItemStack shard = inv.extractItem(slot, 1, false);
            if (shard.m_41619_()) {
                return;
            }

            // A fallen shard restores the full max, an awakened shard half, and any other a
            // quarter. Example: max 200, essence 80, awakened shard gives min(200, 80 + 100) =
            // 180.
            float frac = shard.m_150930_(ModItems.FALLEN_SOUL_SHARD.get()) ? 1.0f
                    : shard.m_150930_(ModItems.AWAKENED_SOUL_SHARD.get()) ? 0.5f : 0.25f;
            float to = Math.min(max, d.getEssence() + max * frac);
            SoulDataHelper.modify(sp, dd -> dd.setEssence(to));
            sp.m_284548_().m_8767_(ParticleTypes.f_123746_,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.5f, 0.8f);
            // The cooldown starts only after a successful refill; checks that return early leave
            // nextUse unchanged.
            nextUse = gameTime + 60;
        }
    }
}
