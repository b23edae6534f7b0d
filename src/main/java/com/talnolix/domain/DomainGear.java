/*
 * Supplies gear for the sword and song domains: names for each armour set, weapon and memory, an
 * armoury priced in corrupted soul shards and coins, combat effects for the two sets, and a
 * champion banner. offer lists entries carrying /domain buy commands. buy repeats offer's domain
 * and standing checks, adds a distance check to the sovereign NPC, and only then charges.
 * reachedStanding grants the memory at Champion. setBanner stores a slot that onPlayerTick later
 * summons as an echo at a home citadel.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The armour set and weapon for each of the two martial domains, the memory granted at
 * Champion, the set effects, and the champion's banner.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainGear {
    private DomainGear() {
    }

    /**
     * This order sets the armoury listing, and buy uses the list to accept piece names.
     */
    static final List<String> PIECES = List.of("helmet", "chestplate", "leggings", "boots");

    /**
     * Any domain other than "sword", even an empty one, maps to songweave.
     */
    static String set(String domain) {
        return "sword".equals(domain) ? "valorguard" : "songweave";
    }

    static String weapon(String domain) {
        return "sword".equals(domain) ? "valor_blade" : "song_lance";
    }

    /**
     * A domain that is neither sword nor song gets sovereigns_seal.
     */
    static String memory(String domain) {
        return "sword".equals(domain) ? "valor_oath"
                : "song".equals(domain) ? "song_of_the_wilds" : "sovereigns_seal";
    }

    /** A memory granted on reaching Champion. */
    static void reachedStanding(ServerPlayer sp, Domains.Standing st) {
        if (st != Domains.Standing.CHAMPION) return;
        // The message depends on grant's boolean result, so it only shows when grant returns true.
        if (com.talnolix.memory.Memories.grant(sp, com.talnolix.TalnoLix.id(memory(Domains.of(sp))), true)) {
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.memory_given").withStyle(ChatFormatting.GOLD));
        }
    }

    // ---- Armoury: buyable at Knight+, paid with corrupted shards + coins ----

    static void offer(ServerPlayer sp, String domain) {
        // Only the two martial domains have an armoury; any other domain gets no message at all.
        if (!"sword".equals(domain) && !"song".equals(domain)) return;
        // Standing is compared by ordinal, so every standing declared after KNIGHT also passes.
        if (Domains.standing(sp).ordinal() < Domains.Standing.KNIGHT.ordinal()) {
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.armoury_closed").withStyle(ChatFormatting.GRAY));
            return;
        }
        sp.sendSystemMessage(Component.translatable("domain.shadowslave.armoury").withStyle(ChatFormatting.YELLOW));
        for (String p : PIECES) {
            sp.sendSystemMessage(com.talnolix.npc.Npcs.button(
                    "item.shadowslave." + set(domain) + "_" + p,
                    "/domain buy " + p, ChatFormatting.AQUA));
        }
        sp.sendSystemMessage(com.talnolix.npc.Npcs.button(
                "item.shadowslave." + weapon(domain), "/domain buy weapon", ChatFormatting.AQUA));
    }

    public static int buy(ServerPlayer sp, String piece) {
        String d = Domains.of(sp);
        if (!"sword".equals(d) && !"song".equals(d)) {
            return Domains.fail(sp, "domain.shadowslave.armoury_none");
        }
        if (Domains.standing(sp).ordinal() < Domains.Standing.KNIGHT.ordinal()) {
            return Domains.fail(sp, "domain.shadowslave.armoury_closed");
        }
        // The player must be within 8 of the NPC id court_<domain>_sovereign, e.g.
        // court_sword_sovereign.
        if (!com.talnolix.npc.Npcs.near(sp, "court_" + d + "_sovereign", 8)) {
            return Domains.fail(sp, "domain.shadowslave.armoury_far");
        }
        boolean weaponBuy = piece.equals("weapon");
        // Accepted pieces are "weapon" and the four names in PIECES; anything else fails before
        // the registry lookup.
        if (!weaponBuy && !PIECES.contains(piece)) return Domains.fail(sp, "domain.shadowslave.armoury_none");
        // Ids join set and piece, e.g. sword with chestplate gives valorguard_chestplate, and a
        // song weapon gives song_lance.
        Item item = ForgeRegistries.ITEMS.getValue(com.talnolix.TalnoLix.id(
                weaponBuy ? weapon(d) : set(d) + "_" + piece));
        // An unregistered id returns 0 and sends no message.
        if (item == null) return 0;
        // The weapon costs 3 shards and 600 coins, and each armour piece costs 2 shards and 400
        // coins.
        int shards = weaponBuy ? 3 : 2;
        long coins = weaponBuy ? 600 : 400;
        int have = 0;
        // Counts only the main inventory list, not armour or off-hand slots.
        for (ItemStack s : sp.getInventory().items) {
            if (s.is(ModItems.CORRUPTED_SOUL_SHARD.get())) have += s.getCount();
        }
        // Both costs are checked before anything is deducted, so a shortfall in either leaves the
        // player untouched.
        if (have < shards || com.talnolix.economy.Wallet.balance(sp, com.talnolix.economy.Currency.COINS) < coins) {
            return Domains.fail(sp, "domain.shadowslave.armoury_poor");
        }
        com.talnolix.economy.Wallet.take(sp, com.talnolix.economy.Currency.COINS, coins);
        // have was at least shards and nothing changed in between, so this loop always removes the
        // full amount.
        int left = shards;
        for (ItemStack s : sp.getInventory().items) {
            if (left <= 0) break;
            if (!s.is(ModItems.CORRUPTED_SOUL_SHARD.get())) continue;
            int n = Math.min(left, s.getCount());
            s.shrink(n);
            left -= n;
        }
        com.talnolix.economy.Wallet.give(sp, new ItemStack(item));
        sp.sendSystemMessage(Component.translatable("domain.shadowslave.bought", new ItemStack(item).getHoverName())
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    // ---- set effects ----

    /** Valorguard: +20% damage dealt. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any attacker wearing the set deals 1.2 times the damage to any target, e.g. 10 becomes
        // 12.
        if (event.getSource().getEntity() instanceof ServerPlayer sp
                && com.talnolix.forge.FallenSet.VALORGUARD.level(sp) > 0) {
            event.setAmount(event.getAmount() * 1.2f);
        }
        // Songweave: being hit grants a short regeneration, unless one is already running.
        if (event.getEntity() instanceof ServerPlayer victim
                && com.talnolix.forge.FallenSet.SONGWEAVE.level(victim) > 0
                && !victim.hasEffect(MobEffects.REGENERATION)) {
            // 60 ticks is 3 seconds of Regeneration II, with ambient set, no particles and the
            // icon shown.
            victim.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, 60, 1, true, false, true));
        }
    }

    // ---- banner: champions only ----

    public static int setBanner(ServerPlayer sp, int slot) {
        if (Domains.standing(sp) != Domains.Standing.CHAMPION) {
            return Domains.fail(sp, "domain.shadowslave.banner_champion");
        }
        CompoundTag r = Domains.record(sp);
        // The slot is stored as given and shown one higher, e.g. 0 shows as 1.
        r.putInt("banner", slot);
        // bannerSet marks a real choice, since a missing "banner" also reads as 0.
        r.putBoolean("bannerSet", true);
        sp.sendSystemMessage(Component.translatable("domain.shadowslave.banner_set", slot + 1).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** While a Champion stands in a citadel they own that their domain holds, the echo in their
     *  banner slot is summoned once; leaving the citadel resets it. */
    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server counts, so each player is checked at most once per
        // tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)) return;
        // Only values of f_19797_ that leave 31 modulo 100 go on to the checks below.
        if (sp.f_19797_ % 100 != 31) return;
        CompoundTag r = Domains.record(sp);
        if (!r.getBoolean("bannerSet") || Domains.standing(sp) != Domains.Standing.CHAMPION) return;
        com.talnolix.dream.region.Region region = com.talnolix.dream.region.Regions.of(sp);
        // At home means three things hold: the player is in a region, they own a citadel with that
        // region's path, and that citadel's domain is their own.
        boolean atHome = region != null
                && com.talnolix.citadel.CitadelInfo.ownedBy(sp).contains(region.id().getPath())
                && Domains.of(sp).equals(Influence.citadelDomain(sp.server, region.id().getPath()));
        if (!atHome) {
            // Leaving clears the flag, so the next check back home summons again.
            r.putBoolean("bannerOut", false);
            return;
        }
        if (r.getBoolean("bannerOut")) return;
        // Set before summoning, so a summon that throws is not retried on every later check until
        // the player leaves.
        r.putBoolean("bannerOut", true);
        try {
            com.talnolix.memory.Echoes.summon(sp, r.getInt("banner"), true);
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.banner_stands").withStyle(ChatFormatting.GRAY));
        } catch (Exception e) {
            TalnoLix.LOGGER.warn("Shadow Slave: banner guard for {} failed: {}",
                    sp.getGameProfile().getName(), e.toString());
        }
    }
}
