/*
 * Gives a player a starter backpack item and possibly one random upgrade item when they log in or
 * change dimension. Both events lead to tryGive. It does nothing unless Sophisticated Backpacks is
 * loaded, the config toggle is on, the player is outside a Nightmare and the Dream Realm, and a
 * boolean flag in the player's "PlayerPersisted" data is still unset. It sets that flag before
 * handing anything out, then sends one chat line naming what was given. The upgrade is picked from
 * the configured id list or, if that list is empty, from upgrade-like items in the backpacks
 * namespace.
 */
package com.talnolix.compat;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamRealm;
import com.talnolix.nightmare.FirstNightmare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Optional Sophisticated Backpacks support: gives each player a starter
 * backpack, plus a random upgrade, once — outside Nightmares and the Dream
 * Realm. The toggle and item/upgrade lists are in the server config.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BackpacksCompat {

    /**
     * Used both for the mod-loaded check and to filter registry entries by namespace during
     * upgrade discovery.
     */
    public static final String MOD_ID = "sophisticatedbackpacks";

    /**
     * Boolean key in the "PlayerPersisted" compound; once true, tryGive returns early for that
     * player.
     */
    private static final String GIVEN_KEY = "shadowslave_starter_backpack";

    /**
     * Cached result of the mod check; null until isLoaded first runs.
     */
    private static Boolean loaded;

    public static boolean isLoaded() {
        if (loaded == null) {
            // The result is cached whichever way it comes out, so a false from a call made before
            // ModList exists is kept for the rest of the run.
            loaded = ModList.get() != null
                    && ModList.get().isLoaded(MOD_ID);
        }
        return loaded;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            tryGive(sp);
        }
    }

    /**
     * Lets a player who was skipped at login, for example while inside a Nightmare or the Dream
     * Realm, get the gift after moving to an allowed dimension.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            tryGive(sp);
        }
    }

    static void tryGive(ServerPlayer sp) {
        // Checked on every call, so turning the toggle off stops new gifts without clearing flags
        // that are already set.
        if (!isLoaded() || !SoulConfig.STARTER_BACKPACK.get()) return;
        if (FirstNightmare.isInNightmare(sp) || DreamRealm.isInDream(sp)) return;

        // A missing compound comes back as a new, detached tag, which is why the tag is put back
        // into the persistent data after the flag is set.
        CompoundTag t = sp.getPersistentData().m_128469_("PlayerPersisted");
        if (t.m_128471_(GIVEN_KEY)) return;

        // An unresolvable configured id makes the method log and return before the flag is set, so
        // the gift is tried again on the next login or dimension change.
        Item backpack = item(SoulConfig.STARTER_BACKPACK_ITEM.get());
        if (backpack == null) {
            TalnoLix.LOGGER.warn("Starter backpack: no item {}", SoulConfig.STARTER_BACKPACK_ITEM.get());
            return;
        }
        // The flag is written before any item is given, so nothing in the give steps can lead to a
        // second gift.
        t.m_128379_(GIVEN_KEY, true);
        sp.getPersistentData().m_128365_("PlayerPersisted", t);

        give(sp, new ItemStack(backpack));
        Item upgrade = randomUpgrade(sp);
        if (upgrade != null) give(sp, new ItemStack(upgrade));

        // With an upgrade, the message argument is the "...with" key filled with the backpack and
        // upgrade names; without one, it is only the backpack's translated name.
        Component what = upgrade == null
                ? Component.m_237115_(backpack.m_5524_())
                : Component.m_237110_(
                "message.shadowslave.starter_backpack.with",
                Component.m_237115_(backpack.m_5524_()),
                Component.m_237115_(upgrade.m_5524_()));
        sp.m_213846_(Component.m_237110_(
                "message.shadowslave.starter_backpack", what)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    @Nullable
    static Item randomUpgrade(ServerPlayer sp) {
        List<Item> pool = new ArrayList<>();
        // Configured ids that don't resolve to an item are skipped without a warning.
        for (String id : SoulConfig.STARTER_UPGRADES.get()) {
            Item i = item(id);
            if (i != null) pool.add(i);
        }
        // Empty config = discover from the item registry: every backpacks item
        // whose path looks like an upgrade.
        if (SoulConfig.STARTER_UPGRADES.get().isEmpty()) {
            // Discovery runs only when the configured list is empty. A list made up entirely of
            // bad ids leaves the pool empty, and the method returns null.
            for (Map.Entry<ResourceKey<Item>, Item> e :
                    ForgeRegistries.ITEMS.getEntries()) {
                ResourceLocation key = e.getKey().m_135782_();
                // A path must contain "upgrade" but not "upgrade_base"; for example, a path ending
                // in "_upgrade_base" is excluded.
                if (key.m_135827_().equals(MOD_ID)
                        && key.m_135815_().contains("upgrade")
                        && !key.m_135815_().contains("upgrade_base")) {
                    pool.add(e.getValue());
                }
            }
        }
        if (pool.isEmpty()) return null;
        // Uniform pick with the player's random source: with a pool of 4, the index is a bounded
        // random int from 0 to 3.
        return pool.get(sp.m_217043_().m_188503_(pool.size()));
    }

    @Nullable
    private static Item item(String id) {
        // Malformed ids yield null here instead of throwing, and that null is handled on the next
        // line.
        ResourceLocation rl =
                ResourceLocation.m_135820_(id);
        // containsKey is checked first so an unknown id is not resolved to a registry default
        // value.
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return null;
        Item i = ForgeRegistries.ITEMS.getValue(rl);
        // A lookup that returns Items.f_41852_ is treated as missing.
        return i == null || i == Items.f_41852_ ? null : i;
    }

    private static void give(ServerPlayer sp, ItemStack stack) {
        // If the inventory can't take the stack, it is dropped at the player instead.
        if (!sp.m_150109_().m_36054_(stack)) sp.m_36176_(stack, false);
    }

    private BackpacksCompat() {
    }
}
