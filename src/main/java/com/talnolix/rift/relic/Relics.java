/*
 * Registers seven relic items indexed by season, plus an awakened form of each and two extra
 * items; init must run before award or tick can find anything in RELICS or IDS. The arrays KEYS,
 * AMOUNT, ATTR, OP and IDS are parallel by that same index. award records each season's relic in
 * the player's persisted NBT and hands over the item. Every 40 ticks per player, tick ranks the
 * relics the player holds, activates up to the cap, and syncs one attribute modifier per relic.
 */
package com.talnolix.rift.relic;

import com.talnolix.compat.CuriosCompat;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.Seasons;
import com.talnolix.rift.item.RiftItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/**
 * The seven season relics and their awakened forms. Each relic grants an attribute bonus while
 * carried, worn or equipped as a curio; only three relics are active at once, four during season 6.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Relics {
    private Relics() {
    }

    /**
     * Number of relics active at once; season 6 adds one more slot.
     */
    public static final int MAX_ACTIVE = 3;

    /**
     * Index i is both the season number accepted by award and the slot in every parallel array.
     */
    public static final String[] KEYS =
            {"carding", "spinning", "dyeing", "warping", "weaving", "fulling", "unravelling"};

    /** Bonus per relic level; an awakened relic grants twice this. */
    private static final double[] AMOUNT = {1.0, 0.05, 0.05, 1.0, 2.0, 2.0, 1.0};
    /**
     * Suppliers defer reading the Attributes fields until tick calls get().
     */
    private static final Supplier<Attribute>[] ATTR = attrs();
    /**
     * Entries 1 and 2 use MULTIPLY_BASE, so 0.05 means +5% of base (10% when awakened); all others
     * add flat amounts.
     */
    private static final AttributeModifier.Operation[] OP = {
            AttributeModifier.Operation.ADDITION, AttributeModifier.Operation.MULTIPLY_BASE,
            AttributeModifier.Operation.MULTIPLY_BASE, AttributeModifier.Operation.ADDITION,
            AttributeModifier.Operation.ADDITION, AttributeModifier.Operation.ADDITION,
            AttributeModifier.Operation.ADDITION};

    @SuppressWarnings("unchecked")
    private static Supplier<Attribute>[] attrs() {
        return new Supplier[]{
                () -> Attributes.f_22286_, () -> Attributes.f_22279_, () -> Attributes.f_22283_,
                () -> Attributes.f_22285_, () -> Attributes.f_22284_, () -> Attributes.f_22276_,
                () -> Attributes.f_22281_};
    }

    public static RegistryObject<Item> MYTHIC_SHARD;
    public static RegistryObject<Item> RELIC_CORE;

    public static final List<RegistryObject<Item>> RELICS = new ArrayList<>();
    /** The awakened form of each relic. */
    public static final List<RegistryObject<Item>> AWAKENED = new ArrayList<>();
    /** Attribute modifier id per relic. */
    private static final UUID[] IDS = new UUID[7];

    public static void init() {
        MYTHIC_SHARD = add("mythic_shard", new Item.Properties().m_41497_(Rarity.EPIC));
        RELIC_CORE = add("relic_core", new Item.Properties().m_41497_(Rarity.RARE));
        for (int i = 0; i < 7; i++) {
            // The index is formatted as two hex digits, giving ids ending a000 through a006, one
            // per relic.
            IDS[i] = UUID.fromString("7a3c1d00-5e11-4c2a-9a00-00000000a0" + String.format("%02x", i));
            RELICS.add(add("relic_" + KEYS[i], new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
            AWAKENED.add(add("relic_" + KEYS[i] + "_awakened",
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));
        }
    }

    private static RegistryObject<Item> add(String id, Item.Properties p) {
        // Every item made here shows a gray tooltip line from the key item.ssriftbound.<id>.desc.
        RegistryObject<Item> ro = RiftRegistry.ITEMS.register(id, () -> new Item(p) {
            @Override
            public void m_7373_(ItemStack s, Level l, List<Component> tip, TooltipFlag f) {
                tip.add(Component.m_237115_("item.ssriftbound." + id + ".desc")
                        .m_130940_(ChatFormatting.GRAY));
            }
        });
        RiftItems.addExtra(id, ro);
        return ro;
    }

    /** Give a player a season's relic. */
    public static boolean award(ServerPlayer p, int season) {
        // Rejects seasons outside 0..6, since KEYS and RELICS hold only seven entries.
        if (season < 0 || season > 6) return false;
        // Each relic is granted at most once per player; the record survives death.
        var data = p.getPersistentData();
        // Tag type 10 is a compound; the persisted compound and the ssr_relics compound are
        // created if missing, before they are read.
        if (!data.m_128425_(Player.PERSISTED_NBT_TAG, 10))
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        var persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128425_("ssr_relics", 10)) persisted.m_128365_("ssr_relics", new CompoundTag());
        var got = persisted.m_128469_("ssr_relics");
        if (got.m_128471_(KEYS[season])) return false;
        // The flag is set before the item is given, so a second call for the same season returns
        // false even if the first item was lost.
        got.m_128379_(KEYS[season], true);
        p.m_150109_().m_150079_(new ItemStack(RELICS.get(season).get()));
        p.m_213846_(Component.m_237110_("ssriftbound.relic.earned",
                Component.m_237115_("item.ssriftbound.relic_" + KEYS[season]))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Best wielded state of relic {@code i}: 0 = not held, 1 = held, 2 = awakened. */
    private static int level(Player p, int i) {
        int best = 0;
        // Scans the two inventory lists and then the Curios relic slot; an awakened match returns
        // 2 at once, while a plain match only raises best to 1 and the scan goes on.
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (s.m_41619_()) continue;
            if (s.m_150930_(AWAKENED.get(i).get())) return 2;
            if (s.m_150930_(RELICS.get(i).get())) best = 1;
        }
        for (ItemStack s : p.m_150109_().f_35976_) {
            if (s.m_150930_(AWAKENED.get(i).get())) return 2;
            if (s.m_150930_(RELICS.get(i).get())) best = 1;
        }
        // Relics worn in the Curios "relic" slot
        for (ItemStack s : CuriosCompat.stacksIn(p, "relic")) {
            if (s.m_150930_(AWAKENED.get(i).get())) return 2;
            if (s.m_150930_(RELICS.get(i).get())) best = 1;
        }
        return best;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.f_19797_ % 40 != 0 || RELICS.isEmpty()) return;
        // Activate up to the cap; relics beyond it grant nothing.
        int[] lv = new int[7];
        int active = 0;
        // Three slots normally, four when Seasons.now reports season 6.
        int cap = MAX_ACTIVE + (Seasons.now(p.f_8924_) == 6 ? 1 : 0);
        for (int pass = 2; pass >= 1; pass--) // awakened relics claim slots first
            for (int i = 0; i < 7; i++) {
                // Within a pass, lower indices claim slots first. Example with cap 3, relics 4 and
                // 5 awakened and 0 and 1 held: pass 2 takes 4 and 5, pass 1 takes 0, and relic 1
                // stays at level 0.
                int l = level(p, i);
                if (l == pass && active < cap) {
                    lv[i] = l;
                    active++;
                }
            }
        for (int i = 0; i < 7; i++) {
            AttributeInstance a = p.m_21051_(ATTR[i].get());
            if (a == null) continue;
            AttributeModifier old = a.m_22111_(IDS[i]);
            // Level 0 gives want 0, so the old modifier is removed and nothing new is added; relic
            // 3 awakened gives 2.0.
            double want = AMOUNT[i] * lv[i];
            // An unchanged amount (within 1e-6) leaves the modifier alone, so steady state does
            // not remove and re-add modifiers every 40 ticks.
            if (old != null && Math.abs(old.m_22218_() - want) < 1.0E-6) continue;
            if (old != null) a.m_22120_(IDS[i]);
            if (want > 0) a.m_22118_(new AttributeModifier(IDS[i], "Relic " + KEYS[i], want, OP[i]));
        }
    }
}
