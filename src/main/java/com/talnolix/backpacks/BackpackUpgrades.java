/*
 * Builds one deferred item register holding every upgrade item and, through the static block, the
 * backpack tier items, then attaches it and the tier block register to the mod bus in init. Each
 * upgrade item pairs a wrapper type with the shared one-per-backpack limit. Common setup then
 * queues main-thread work to add the tier blocks to the backpack block entity type, installs the
 * key ring lookup in Keys.RING and registers BagEvents on the Forge bus. Tough As Nails support is
 * loaded only when that mod is present. addCreative fills the backpack creative tab in a fixed
 * order.
 */
package com.talnolix.backpacks;

import com.talnolix.backpacks.client.ClientSetup;
import com.talnolix.backpacks.tier.BackpackTiers;
import com.talnolix.backpacks.upgrade.AdaptiveLiningTan;
import com.talnolix.backpacks.upgrade.AdaptiveLiningUpgradeWrapper;
import com.talnolix.backpacks.upgrade.BookTwoUpgrades;
import com.talnolix.backpacks.upgrade.EssenceWellUpgradeWrapper;
import com.talnolix.backpacks.upgrade.RiftKitUpgradeWrapper;
import com.talnolix.backpacks.upgrade.SeamWardUpgradeWrapper;
import com.talnolix.backpacks.upgrade.SimpleUpgradeItem;
import com.talnolix.backpacks.upgrade.SoulSiphonUpgradeWrapper;
import com.talnolix.backpacks.upgrade.WalletUpgradeWrapper;
import com.talnolix.keys.Keys;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeCountLimitConfig;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeGroup;

/* The module's wiring point: upgrade and tier items, the tier blocks, the creative
 * tab entries and the event registrations.
 */
public class BackpackUpgrades {
	/**
	 * Namespace for every entry in ITEMS, so a name such as "wallet_upgrade" is registered as
	 * "ssbackpackupgrades:wallet_upgrade".
	 */
	public static final String MODID = "ssbackpackupgrades";
	/**
	 * Holds both the upgrade items and the tier items, so every entry has to be added before init
	 * attaches it to the bus.
	 */
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
	/** At most one of each upgrade per backpack, with no limit per upgrade group. */
	private static final IUpgradeCountLimitConfig ONE_PER_BACKPACK = new IUpgradeCountLimitConfig() {
		// Returns 1 whatever the storage item or upgrade name, so every backpack type may hold one
		// copy of each upgrade.
		@Override
		public int getMaxUpgradesPerStorage(String itemRegistryName, @Nullable ResourceLocation upgradeName) {
			return 1;
		}

		@Override
		public int getMaxUpgradesInGroupPerStorage(String itemRegistryName, UpgradeGroup group) {
			// Integer.MAX_VALUE leaves groups effectively unbounded, so only the per-upgrade cap
			// of 1 applies.
			return Integer.MAX_VALUE;
		}
	};
	/**
	 * The supplier runs only when the register fires, so the wrapper TYPE and SimpleUpgradeItem
	 * are not built while this class initialises.
	 */
	public static final RegistryObject<Item> SOUL_SIPHON_UPGRADE = ITEMS.register("soul_siphon_upgrade", () -> new SimpleUpgradeItem<>(SoulSiphonUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> WALLET_UPGRADE = ITEMS.register("wallet_upgrade", () -> new SimpleUpgradeItem<>(WalletUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> SEAM_WARD_UPGRADE = ITEMS.register("seam_ward_upgrade", () -> new SimpleUpgradeItem<>(SeamWardUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> ADAPTIVE_LINING_UPGRADE = ITEMS.register("adaptive_lining_upgrade", () -> new SimpleUpgradeItem<>(AdaptiveLiningUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> RIFT_KIT_UPGRADE = ITEMS.register("rift_kit_upgrade", () -> new SimpleUpgradeItem<>(RiftKitUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> ESSENCE_WELL_UPGRADE = ITEMS.register("essence_well_upgrade", () -> new SimpleUpgradeItem<>(EssenceWellUpgradeWrapper.TYPE, ONE_PER_BACKPACK));
	// Book-2 utility upgrades (BookTwoUpgrades)
	public static final RegistryObject<Item> SOUL_TETHER_UPGRADE = ITEMS.register("soul_tether_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.SoulTether.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> KEY_RING_UPGRADE = ITEMS.register("key_ring_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.KeyRing.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> COIN_MAGNET_UPGRADE = ITEMS.register("coin_magnet_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.CoinMagnet.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> LANTERN_HOOK_UPGRADE = ITEMS.register("lantern_hook_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.LanternHook.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> MENDER_UPGRADE = ITEMS.register("mender_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.Mender.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> RECALL_UPGRADE = ITEMS.register("recall_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.Recall.TYPE, ONE_PER_BACKPACK));
	// greater variants of the essence well and soul siphon
	public static final RegistryObject<Item> GREATER_ESSENCE_WELL_UPGRADE = ITEMS.register("greater_essence_well_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.GreaterEssenceWell.TYPE, ONE_PER_BACKPACK));
	public static final RegistryObject<Item> GREATER_SOUL_SIPHON_UPGRADE = ITEMS.register("greater_soul_siphon_upgrade", () -> new SimpleUpgradeItem<>(BookTwoUpgrades.GreaterSoulSiphon.TYPE, ONE_PER_BACKPACK));
	// the backpack tier items go into the same register
	static {
		// Static blocks run after the field initialisers above, so the tier items are queued after
		// the upgrade items. This happens on first access to the class, which is before init's
		// body runs.
		BackpackTiers.registerItems(ITEMS);
	}

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private BackpackUpgrades() {
	}

	/**
	 * Expects the mod event bus during mod construction, since the registers must be on the bus
	 * before the registry events fire.
	 */
	public static void init(IEventBus modBus) {
		ITEMS.register(modBus);
		BackpackTiers.BLOCKS.register(modBus);
		// The nested supplier keeps ClientSetup from being loaded unless the physical side is the
		// client.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSetup.init(modBus));

		modBus.addListener(BackpackUpgrades::addCreative);
		modBus.addListener(BackpackUpgrades::setup);
		// upgrade-specific events on the FORGE bus
		MinecraftForge.EVENT_BUS.register(SeamWardUpgradeWrapper.Events.class);
	}

	/**
	 * Handles common setup, which runs after all registries have been filled.
	 */
	private static void setup(FMLCommonSetupEvent evt) {
		// enqueueWork defers the change to the main thread after the parallel setup phase, so the
		// shared block entity type is not changed concurrently.
		evt.enqueueWork(BackpackTiers::addToBackpackBlockEntityType);
		// This assignment runs directly in the setup handler rather than in queued work, so
		// anything that reads Keys.RING before common setup sees its earlier value.
		Keys.RING = BookTwoUpgrades.KeyRing::keysIn;
		// kept-bag give-back and the recall command
		MinecraftForge.EVENT_BUS.register(BagEvents.class);
		// Prevents AdaptiveLiningTan, and any Tough As Nails classes it refers to, from loading
		// when that mod is absent.
		if (ModList.get().isLoaded("toughasnails")) {
			evt.enqueueWork(AdaptiveLiningTan::register);
		}
	}

	private static void addCreative(BuildCreativeModeTabContentsEvent evt) {
		// Every other creative tab is left untouched.
		if (evt.getTabKey() == ModItems.CREATIVE_TAB.getKey()) {
			// book 1 first, book 2 after, tiers last
			evt.accept(SOUL_SIPHON_UPGRADE);
			evt.accept(WALLET_UPGRADE);
			evt.accept(SEAM_WARD_UPGRADE);
			evt.accept(ADAPTIVE_LINING_UPGRADE);
			evt.accept(RIFT_KIT_UPGRADE);
			evt.accept(ESSENCE_WELL_UPGRADE);
			// The order of accept calls sets the display order, so this list keeps the eight
			// book-2 upgrades in a fixed sequence.
			for (RegistryObject<Item> u : List.of(SOUL_TETHER_UPGRADE, KEY_RING_UPGRADE, COIN_MAGNET_UPGRADE, LANTERN_HOOK_UPGRADE, MENDER_UPGRADE, RECALL_UPGRADE, GREATER_ESSENCE_WELL_UPGRADE, GREATER_SOUL_SIPHON_UPGRADE)) {
				evt.accept(u);
			}
			// Three tier items are added one by one, then the four remaining tiers follow in the
			// loop below.
			evt.accept(BackpackTiers.RIFTSTEEL);
			evt.accept(BackpackTiers.CINDER);
			evt.accept(BackpackTiers.TRANSCENDENT);
			for (RegistryObject<Item> b : List.of(BackpackTiers.SUPREME, BackpackTiers.SACRED, BackpackTiers.DIVINE, BackpackTiers.GODSLAYER)) {
				evt.accept(b);
			}
		}
	}

}
