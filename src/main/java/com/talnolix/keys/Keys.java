/*
 * Tracks which of seven numbered Keys each player holds, as a bitmask in the player's persisted
 * NBT. It hands out owner-tagged key items and turns held keys and their power levels into
 * attribute modifiers. Keys arrive through grant, which sets the bit, gives the item and reapplies
 * buffs; it is called from sync for rank progress, from the Keeper of the Empty's death for
 * players within 48 blocks, and from the admin give command. sync runs on login, on respawn, every
 * 100 ticks and on /keys, matching the inventory to the mask by removing foreign or duplicate
 * stacks and restoring missing ones. Toss and death-drop handlers keep key stacks with their
 * holder.
 */
package com.talnolix.keys;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.unknown.Facing;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Seven Keys bound to their player. Keys 1-6 follow rank above SLEEPER;
 * the seventh comes from the death of the Keeper of the Empty.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Keys
{
    /**
     * Keys are numbered 1 to COUNT and key k uses bit 1 << k in the mask, so bit 0 stays unused
     * and bit 7 is the highest.
     */
    public static final int COUNT = 7;
    /**
     * The Keeper's key shares the top number, so key 7 is both the last of COUNT and the one with
     * the fixed name, glint and white item colour.
     */
    public static final int KEEPER = 7;

    /** NBT keys stored under PlayerPersisted. */
    static final String KEY = "shadowslave_keys";
    /**
     * Sub-compound mapping each key number, written as a string, to its power level, which powerUp
     * caps at 3.
     */
    static final String POWER = "shadowslave_key_power";

    /**
     * Stack tag entries: the key number read by keyOf, and the owner UUID that sync compares with
     * the holder.
     */
    public static final String TAG_KEY = "SeventhKey";
    public static final String TAG_OWNER = "SeventhOwner";

    /**
     * Fixed modifier ids, one per attribute, so set can find and replace this class's own modifier
     * instead of adding another on each call.
     */
    private static final UUID HEALTH = UUID.fromString("5e7e0001-4b3a-4c1e-9a30-7d0b8c3a1e01");
    private static final UUID DAMAGE = UUID.fromString("5e7e0001-4b3a-4c1e-9a30-7d0b8c3a1e02");
    private static final UUID RESIST = UUID.fromString("5e7e0001-4b3a-4c1e-9a30-7d0b8c3a1e03");

    private Keys() {}

    /** Injected hook: bitmask of keys already carried outside the inventory. */
    public static java.util.function.ToIntFunction<net.minecraft.server.level.ServerPlayer> RING = p -> 0;

    // =========================================================================
    //  State
    // =========================================================================

    public static CompoundTag persisted(Player p)
    {
        CompoundTag root = p.getPersistentData();
        // Creating the subtag when it is absent means the returned compound is the one stored in
        // the root, so writes through it persist.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * A missing entry reads as 0, so a new player holds no keys.
     */
    public static int mask(Player p) { return persisted(p).m_128451_(KEY); }

    public static boolean has(Player p, int key)
    {
        // Example: mask 0b1000_0110 holds keys 1, 2 and 7.
        return (mask(p) & (1 << key)) != 0;
    }

    /** The seven only -- key 0 is never counted. */
    public static int count(Player p)
    {
        // Masking with 0b1111_1110 keeps bits 1-7 only, so a stray bit 0 or any higher bit is not
        // counted; e.g. mask 0b1000_0111 counts 3.
        return Integer.bitCount(mask(p) & 0b1111_1110);
    }

    public static int power(Player p, int key)
    {
        // An absent power compound or entry yields 0.
        return persisted(p).m_128469_(POWER).m_128451_(String.valueOf(key));
    }

    public static void powerUp(ServerPlayer p, int key)
    {
        CompoundTag t = persisted(p).m_128469_(POWER);
        // Adds one to the stored level and clamps it at 3, so a level of 3 stays 3. Power can be
        // stored for a key that is not held, but applyBuffs only sums levels of held keys.
        int now = Math.min(3, t.m_128451_(String.valueOf(key)) + 1);
        t.m_128405_(String.valueOf(key), now);
        // Putting the compound back stores it even when the read above returned a fresh,
        // unattached compound.
        persisted(p).m_128365_(POWER, t);
        applyBuffs(p);
    }

    /** Ranks above SLEEPER map onto keys 1-6. */
    public static int earnedByRank(Rank r)
    {
        // Offset from SLEEPER, clamped to 0..6: SLEEPER and below earn 0, one rank above earns 1,
        // and six or more ranks above earn all six. The Keeper's key is never earned this way.
        return Math.max(0, Math.min(6, r.ordinal() - Rank.SLEEPER.ordinal()));
    }

    // =========================================================================
    //  Granting
    // =========================================================================

    public static boolean grant(ServerPlayer p, int key)
    {
        // Rejects numbers outside 1..COUNT and keys already held, so repeated syncs never give
        // duplicates. A false return tells the admin give command that nothing changed.
        if (key < 1 || key > COUNT || has(p, key)) return false;

        // The bit is set before the message is built, so count(p) in the message already includes
        // this key.
        persisted(p).m_128405_(KEY, mask(p) | (1 << key));
        give(p, key);

        p.m_213846_(Component.m_237110_("key.shadowslave.granted",
                name(p, key), count(p), COUNT).m_130940_(ChatFormatting.GOLD));
        p.m_6330_(net.minecraft.sounds.SoundEvents.f_11859_, net.minecraft.sounds.SoundSource.PLAYERS, 1, 1.2f);

        if (key == KEEPER) Facing.story(p, "keeper");
        // Buffs are recomputed after the mask changes, so the new key takes effect at once.
        applyBuffs(p);
        return true;
    }

    /** Display name; untethered players see the patron form. */
    public static Component name(net.minecraft.world.entity.player.Player p, int key)
    {
        // The Keeper's key has one fixed name, whoever the player is.
        if (key == KEEPER) return Component.m_237115_("key.shadowslave.keeper");

        // Other keys use the patron or nightmare template, filled with the ordinal translation for
        // the key number.
        String who = com.talnolix.untethered.Untethered.is(p)
                ? "key.shadowslave.patron"
                : "key.shadowslave.nightmare";
        return Component.m_237110_(who, Component.m_237115_("key.shadowslave.ordinal." + key));
    }

    // =========================================================================
    //  The item -- each Key stack carries its number and its owner
    // =========================================================================

    static ItemStack stack(Player p, int key)
    {
        ItemStack s = new ItemStack(ModItems.SEVENTH_KEY.get());
        // The number and the recipient's UUID are what keyOf and sync later read; the custom name
        // has italics turned off and is white for the Keeper's key, gold otherwise.
        s.m_41784_().m_128405_(TAG_KEY, key);
        s.m_41784_().m_128362_(TAG_OWNER, p.m_20148_());
        s.m_41714_(name(p,key).m_6881_().m_130940_(key == KEEPER ? ChatFormatting.WHITE : ChatFormatting.GOLD)
                .m_130938_(st -> st.m_131155_(false)));
        return s;
    }

    static void give(ServerPlayer p, int key)
    {
        ItemStack s = stack(p, key);
        // If the inventory cannot take the stack, it is dropped at the player rather than
        // discarded.
        if (!p.m_150109_().m_36054_(s)) p.m_7197_(s, false, true);
    }

    /** 0 if this stack is not a Key. */
    public static int keyOf(ItemStack s)
    {
        // Any other item, or a key stack with no tag, yields 0, which is why key numbers start at
        // 1; a tag without a number also reads 0.
        if (!s.m_150930_(ModItems.SEVENTH_KEY.get()) || s.m_41783_() == null) return 0;
        return s.m_41783_().m_128451_(TAG_KEY);
    }

    // =========================================================================
    //  Sync
    //     - grants keys for ranks reached
    //     - evicts foreign keys: a key only stays with the player it was made for
    //     - never duplicates
    // =========================================================================

    public static void sync(ServerPlayer p)
    {
        // Players without soul data are skipped entirely, including the inventory sweep and the
        // buffs.
        SoulData d = SoulDataHelper.get(p).orElse(null);
        if (d == null) return;

        // Grants every key up to the rank's count; grant ignores keys already held, so repeated
        // calls add only newly reached keys.
        for (int k = 1; k <= earnedByRank(d.getRank()); k++) grant(p, k);

        // Bits for keys carried through the RING hook start the carried set, so an inventory copy
        // of such a key counts as a duplicate and the key is not handed back.
        int extra = RING.applyAsInt(p);
        {
            // inventory sweep: evict foreign keys, drop duplicates in OUR possession
            int carried = extra;
            for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            {
                ItemStack s = p.m_150109_().m_8020_(i);
                int k = keyOf(s);
                if (k == 0) continue;

                // A stack without an owner tag gets a null owner, which never equals the player's
                // UUID, so that stack is removed.
                UUID owner = s.m_41783_().m_128403_(TAG_OWNER) ? s.m_41783_().m_128342_(TAG_OWNER) : null;
                // A stack is cleared if another player owns it, if the player does not hold that
                // key, or if the key was already counted. E.g. with key 3 in two slots, the first
                // sets bit 3 and the second is cleared.
                if (!p.m_20148_().equals(owner) || !has(p, k) || (carried & (1 << k)) != 0)
                {
                    p.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
                else
                {
                    carried |= (1 << k);
                }
            }

            // earned but not carried -> hand them back
            for (int k = 1; k <= COUNT; k++)
                if (has(p, k) && (carried & (1 << k)) == 0) p.m_150109_().m_36054_(stack(p, k));
        }

        // Runs on every sync, so the modifiers follow the current mask and power levels.
        applyBuffs(p);
    }

    public static void applyBuffs(ServerPlayer p)
    {
        int n = 0, lv = 0;
        // Sums over held keys only. E.g. 3 keys with powers 2, 1 and 0 give n=3 and lv=3, which
        // means health +9, damage +4.5 and resistance +12.
        for (int k = 1; k <= COUNT; k++) if (has(p, k)) { n++; lv += power(p, k); }

        set(p.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_), HEALTH, 2.0 * n + lv);
        set(p.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_), DAMAGE, 1.0 * n + 0.5 * lv);
        set(p.m_21051_(com.talnolix.registry.ModAttributes.UNKNOWN_RESISTANCE.get()), RESIST, 3.0 * n + lv);
    }

    private static void set(net.minecraft.world.entity.ai.attributes.AttributeInstance inst, UUID id, double value)
    {
        // Players without the attribute are skipped.
        if (inst == null) return;
        var m = inst.m_22111_(id);
        // An unchanged value returns early, so periodic syncs do not rebuild the modifier.
        if (m != null && m.m_22218_() == value) return;
        // Removing by id first lets a fresh modifier with the same id be added; a value of 0, as
        // with no keys held, leaves no modifier at all.
        inst.m_22120_(id);
        if (value > 0) inst.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                id, "Seventh keys", value, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
    }

    // =========================================================================
    //  Hooks
    // =========================================================================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent ev)
    {
        if (ev.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent ev)
    {
        if (ev.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent ev)
    {
        // Acting only in the END phase means each tick syncs at most once rather than twice.
        if (ev.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        // The tick count modulo 100 equals 37 once in every 100 ticks, so each player resyncs
        // periodically.
        if (ev.player instanceof ServerPlayer sp && sp.f_19797_ % 100 == 37) sync(sp);
    }

    /** Killing the Keeper grants the Seventh Key to every non-spectator within 48 blocks. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent ev)
    {
        // Client-side deaths are ignored; grant and the level cast below need the server.
        if (ev.getEntity().m_9236_().m_5776_()) return;
        if (ev.getEntity().m_6095_() != com.talnolix.dream.DreamRegistry.KEEPER_OF_THE_EMPTY.get()) return;

        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) ev.getEntity().m_9236_();
        // Distance is compared squared, against 48 * 48 = 2304, to match the squared-distance
        // result; spectators are excluded.
        level.m_6907_().stream().filter(p -> !p.m_5833_() && p.m_20280_(ev.getEntity()) < 48 * 48)
                .toList().forEach(p -> grant(p, KEEPER));
    }

    /** Keys cannot be tossed; they go back into the inventory. */
    @SubscribeEvent
    public static void onToss(net.minecraftforge.event.entity.item.ItemTossEvent ev)
    {
        ItemEntity e = ev.getEntity();
        if (keyOf(e.m_32055_()) == 0) return;
        // Cancelling keeps the item entity from being spawned, and the stack is added back to the
        // tosser's inventory.
        ev.setCanceled(true);
        ev.getPlayer().m_150109_().m_36054_(e.m_32055_());
    }

    /** Keys never drop from a dying player. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent ev)
    {
        // Only player deaths are filtered; LOWEST priority runs this after other handlers have
        // added their drops.
        if (!(ev.getEntity() instanceof ServerPlayer)) return;
        ev.getDrops().removeIf(e -> keyOf(e.m_32055_()) != 0);
    }

    // =========================================================================
    //  Commands
    // =========================================================================

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent ev)
    {
        // /keys syncs first, so the list reflects keys granted or restored for the player's
        // current rank.
        ev.getDispatcher().register(Commands.m_82127_("keys").executes(ctx -> {
            ServerPlayer p = ctx.getSource().m_81375_();
            sync(p);
            p.m_213846_(Component.m_237110_("key.shadowslave.list", count(p), COUNT)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            for (int k = 1; k <= COUNT; k++)
            {
                // Each key shows a tick or a cross, its name, and +level when its power is above
                // 0.
                p.m_213846_(Component.m_237113_(has(p, k) ? "  ✔ " : "  ✘ ")
                        .m_130940_(has(p, k) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                        .m_7220_(name(p, k))
                        .m_7220_(power(p, k) > 0
                                ? Component.m_237113_(" +" + power(p, k)).m_130940_(ChatFormatting.AQUA)
                                : Component.m_237119_()));
            }
            return 1;
        }));

        // The admin subtree needs permission level 2. give takes a key number from 1 to COUNT and
        // returns 1 only if grant added the key; clear wipes the mask and every key stack.
        AdminCommands.register(ev.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2)).then(
                Commands.m_82127_("keys")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("give")
                                        .then(Commands.m_82129_("key", IntegerArgumentType.integer(1, COUNT))
                                                .executes(ctx -> grant(EntityArgument.m_91474_(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "key")) ? 1 : 0)))
                                .then(Commands.m_82127_("clear").executes(ctx -> {
                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                    // Zeroing the mask leaves power levels stored, so keys granted
                                    // again keep their power.
                                    persisted(p).m_128405_(KEY, 0);
                                    // Removes every key stack from the inventory and the crafting
                                    // grid; -1 puts no limit on the count removed.
                                    p.m_150109_().m_36022_(s -> keyOf(s) != 0, -1, p.f_36095_.m_39730_());
                                    applyBuffs(p);
                                    return 1;
                                })))));
    }

}
