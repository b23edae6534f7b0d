package com.talnolix.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.DreamState;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryGrowth;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.nightmare.ModDimensions;
import com.talnolix.nightmare.second.SecondNightmare;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Yamato — a growing, unbreakable sword. Right-click performs the current {@link YamatoArts}
 * art; the realm cut carries the wielder to another dimension, and sneak-right-click picks
 * the destination realm.
 */
public class YamatoItem extends SwordItem {
    public static final Tier TIER = new Tier() {
        @Override public int m_6609_() { return 6000; }
        @Override public float m_6624_() { return 12.0F; }
        @Override public float m_6631_() { return 7.0F; }
        @Override public int m_6604_() { return 4; }
        @Override public int m_6601_() { return 22; }
        @Override public Ingredient m_6282_() { return Ingredient.f_43901_; }
    };

    private static final String REALM = "Realm";  // NBT — remembered destination

    /** NBT keys for the owner and the bond level stamped by {@link #bound}. */
    static final String OWNER = "Owner";
    static final String BOND = "Bond";

    /** Base damage of the cut's slash, scaled by growth power. */
    private static final float SLASH_DAMAGE = 14.0F;

    public YamatoItem(Properties props) {
        // +3 attack, -2.2 speed; the tier takes the rest.
        super(TIER, 3, -2.2F, props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // All logic runs on the server only; the client just passes the stack through without
        // consuming the use.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        YamatoArts.Art art = YamatoArts.art(stack);
        if (sp.m_6144_()) {
            // Sneak-right-click cycles the destination — never spends the cut.
            choose(sp, stack);
        } else if (art == YamatoArts.Art.REALM_CUT ? cut(sp, stack) : YamatoArts.perform(sp, stack, art)) {
            // The cooldown is applied only when the art or the cut reports success; a failed
            // attempt leaves the blade ready to use again.
            sp.m_36335_().m_41524_(this, art.cooldown);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /** The realms the blade can name: overworld, nether, end, the Dream Realm while it's
     *  enabled, then every other loaded dimension except the Nightmare. */
    public static List<ResourceKey<Level>> realms(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        // Overworld, nether and end always come first, in that order, so they lead the cycle.
        // Sorting the extra dimensions by id keeps their order the same from call to call.
        List<ResourceKey<Level>> out = new ArrayList<>(List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_));
        if (DreamRealm.isEnabled(sp)) out.add(DreamDimensions.DREAM_REALM);
        server.m_129784_().stream()
                .sorted(Comparator.comparing(key -> key.m_135782_().toString())) // stable cycle order
                .filter(key -> !out.contains(key) && key != ModDimensions.NIGHTMARE
                        && key != DreamDimensions.DREAM_REALM)
                .forEach(out::add);
        // Dimensions that are listed but have no loaded level are dropped here, so the list that
        // choose() and destination() index never names an unreachable realm.
        out.removeIf(key -> server.m_129880_(key) == null); // drop keys without a loaded level
        return out;
    }

    /** The realm's display name: a lang key, falling back to the path capitalized, or to
     *  the raw id when the path is empty. */
    public static Component realmName(ResourceKey<Level> key) {
        ResourceLocation id = key.m_135782_();
        String path = id.m_135815_().replace('_', ' ');
        // Underscores become spaces and only the first letter is capitalized; for example
        // "the_nether" turns into "The nether".
        String fallback = path.isEmpty() ? id.toString() : Character.toUpperCase(path.charAt(0)) + path.substring(1);
        return Component.m_264568_("realm." + id.m_135827_() + "." + id.m_135815_(), fallback);
    }

    @Nullable
    private static ResourceKey<Level> chosen(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(REALM)) return null;
        // An id stored in a malformed form parses to null, which is treated the same as having no
        // choice.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(REALM));
        return id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    private static void choose(ServerPlayer sp, ItemStack stack) {
        List<ResourceKey<Level>> realms = realms(sp);
        ResourceKey<Level> current = chosen(stack);
        // With no remembered realm, or one no longer listed (indexOf gives -1), this starts at
        // index 0, so the first pick is the overworld.
        int i = (current == null ? -1 : realms.indexOf(current)) + 1;
        // Wrapping modulo the list size makes the cycle loop back to the start after the last
        // realm.
        ResourceKey<Level> next = realms.get(i % realms.size());
        stack.m_41784_().m_128359_(REALM, next.m_135782_().toString());
        sp.m_5661_(Component.m_237110_("item.shadowslave.yamato.chosen", realmName(next))
                .m_130940_(ChatFormatting.AQUA), true);
        sp.m_6330_(SoundEvents.f_11677_, SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    /**
     * Where the cut leads: the chosen realm, unless you're standing in it or it isn't
     * available — then the next one round the cycle from where you are.
     */
    private static ResourceKey<Level> destination(ServerPlayer sp, ItemStack stack) {
        List<ResourceKey<Level>> realms = realms(sp);
        ResourceKey<Level> here = sp.m_9236_().m_46472_();
        ResourceKey<Level> pick = chosen(stack);
        // A chosen realm that matches the current level is skipped, so the cut always moves the
        // player somewhere else.
        if (pick != null && pick != here && realms.contains(pick)) return pick;
        // If the current level is not in the list (the Nightmare, or a level that dropped out),
        // indexOf gives -1 and the cut leads to index 0, the overworld.
        int i = realms.indexOf(here);
        return realms.get((i + 1) % realms.size());
    }

    /**
     * The cut: slash first, then carry the player to the destination realm. Refused inside
     * a Nightmare; a failed attempt returns false so no cooldown is spent.
     */
    private static boolean cut(ServerPlayer sp, ItemStack stack) {
        // All three checks refuse before the slash runs, so a refused cut deals no damage and
        // spends no cooldown.
        if (sp.m_9236_().m_46472_() == ModDimensions.NIGHTMARE
                || FirstNightmare.isInNightmare(sp) || SecondNightmare.inRun(sp)) {
            Spell.whisper(sp, "item.shadowslave.yamato.nightmare");
            return false;
        }
        ResourceKey<Level> to = destination(sp, stack);
        boolean inDream = DreamRealm.isInDream(sp);
        DreamState st = DreamState.get(sp);

        // An active dream that isn't a visit holds the player, unless in creative.
        if (inDream && st.active && !st.visiting && !sp.m_7500_()) {
            Spell.whisper(sp, "item.shadowslave.yamato.held");
            return false;
        }

        // The slash runs in the origin level, before any dimension change.
        slash(sp, stack);
        // Cutting out of an active dream ends the visit first.
        if (inDream && st.active) {
            DreamRealm.endVisit(sp, true);
            // Ending the visit can itself move the player; when it already landed on the
            // destination, a second teleport would be redundant, so only the arrival effects play.
            if (sp.m_9236_().m_46472_() == to) {       // ending the visit already brought the player there
                arrive(sp, to);
                return true;
            }
        }
        // Entering the Dream Realm goes through a visit; a refused visit still spends the cut.
        if (to == DreamDimensions.DREAM_REALM) {
            // The slash has already landed when a visit is refused, so the cooldown is charged
            // all the same.
            if (!DreamRealm.visit(sp, true)) {
                Spell.whisper(sp, "item.shadowslave.yamato.dream_closed");
                return true;
            }
            arrive(sp, to);
            return true;
        }

        ServerLevel from = (ServerLevel) sp.m_9236_();
        ServerLevel level = sp.f_8924_.m_129880_(to);
        // A destination level that has vanished since realms() was built fails quietly, with no
        // cooldown.
        if (level == null) return false;

        Vec3 at;
        if (to == Level.f_46430_) {
            // The End: onto the obsidian platform.
            ServerLevel.m_8617_(level);
            BlockPos p = ServerLevel.f_8562_;
            at = new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        } else {
            // Rescale by the dimensions' coordinate ratio, clamped to the world border,
            // then find a landing in that column.
            double scale = from.m_6042_().f_63859_() / level.m_6042_().f_63859_();
            // Clamping keeps the landing column inside the destination's world border, even after
            // scaling takes it far out.
            BlockPos clamped = level.m_6857_().m_187569_(
                    sp.m_20185_() * scale, sp.m_20186_(), sp.m_20189_() * scale);
            BlockPos land = landing(level, clamped.m_123341_(), clamped.m_123343_());
            at = new Vec3(land.m_123341_() + 0.5, land.m_123342_(), land.m_123343_() + 0.5);
        }

        sp.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), sp.m_146909_());
        arrive(sp, to);
        return true;
    }

    private static void slash(ServerPlayer sp, ItemStack stack) {
        ServerLevel level = (ServerLevel) sp.m_9236_();
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        for (Entity e : level.m_45933_(sp, sp.m_20191_().m_82400_(4.5))) {
            if (e instanceof LivingEntity living && e instanceof Enemy && living.m_6084_()) {
                Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0).m_82546_(eye);
                // A target has to be within 4.5 blocks of the eye and about 63 degrees or less off
                // the look line, since cos 63° ≈ 0.45. The distance is measured to the target's
                // mid-height.
                if (to.m_82553_() > 4.5 || to.m_82541_().m_82526_(look) < 0.45) continue; // in reach + on the line
                // Damage is 14 times growth power; at power 1.5 that comes to 21.
                living.m_6469_(sp.m_269291_().m_269075_(sp), (float) (SLASH_DAMAGE * YamatoGrowth.power(stack)));
            }
        }
        // Particle line along the look direction.
        for (int i = 1; i <= 4; i++) {
            Vec3 p = eye.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_ - 0.3, p.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.4, 0.9, 0.4, 0.15);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    private static void arrive(ServerPlayer sp, ResourceKey<Level> to) {
        ServerLevel level = (ServerLevel) sp.m_9236_();
        level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, 0.5, 1.0, 0.5, 0.2);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.7F);
        sp.m_5661_(Component.m_237110_("item.shadowslave.yamato.cut", realmName(to))
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * A standable spot at (x, z): the heightmap top in open-sky dimensions, a downward scan
     * from below the ceiling otherwise; failing both, a small platform is built.
     */
    private static BlockPos landing(ServerLevel level, int x, int z) {
        // The chunk coordinate is the block coordinate shifted right by 4; the chunk has to be
        // loaded so the heightmap and block reads below find real terrain.
        level.m_6325_(x >> 4, z >> 4); // force the chunk to load
        int min = level.m_141937_();
        if (!level.m_6042_().f_63856_()) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // Columns with a heightmap top at min + 1 or lower count as empty, like a void column
            // in the End, and fall through to the platform.
            if (y > min + 1 && standable(level, p)) return p;
        } else {
            // Ceiling dimensions: scan down from just below the logical height.
            int top = Math.min(level.m_151558_(), min + level.m_143344_()) - 3;
            for (int y = top; y > min + 1; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (standable(level, p)) return p;
            }
        }
        // No spot found: lay a 3x3 floor and clear head room above it.
        int y = Mth.m_14045_(64, min + 2, level.m_151558_() - 4);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The floor is laid one below the feet; the loop below clears the feet block and two
            // more above it.
            level.m_46597_(new BlockPos(x + dx, y - 1, z + dz), Blocks.f_50080_.m_49966_());
            for (int dy = 0; dy < 3; dy++) {
                level.m_46597_(new BlockPos(x + dx, y + dy, z + dz), Blocks.f_50016_.m_49966_());
            }
        }
        return new BlockPos(x, y, z);
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        BlockState floor = level.m_8055_(feet.m_7495_());
        // A floor that has neither a sturdy top face nor any fluid is rejected; a fluid floor
        // passes this check.
        if (!floor.m_60783_(level, feet.m_7495_(), Direction.UP) && floor.m_60819_().m_76178_()) return false;
        // Floors of these blocks are never a landing.
        if (floor.m_60713_(Blocks.f_49991_) || floor.m_60713_(Blocks.f_50450_)
                || floor.m_60713_(Blocks.f_50083_) || floor.m_60713_(Blocks.f_50084_)) return false;
        // Both the feet block and the head block have to be free of collision, fluid and the
        // excluded blocks.
        return clear(level, feet) && clear(level, feet.m_7494_());
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return s.m_60812_(level, p).m_83281_() && s.m_60819_().m_76178_()
                && !s.m_60713_(Blocks.f_50083_) && !s.m_60713_(Blocks.f_50084_);
    }

    /** Stamps the sword with its owner and the bond level at that time. */
    public static ItemStack bound(ItemStack stack, UUID owner, int bondLevel) {
        stack.m_41784_().m_128362_(OWNER, owner);
        stack.m_41784_().m_128405_(BOND, bondLevel);
        return stack;
    }

    @Nullable
    public static UUID owner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    static int bond(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag gives bond 0; a missing key gives 0 as well, by the NBT default.
        return tag == null ? 0 : tag.m_128451_(BOND);
    }

    /** True when the bond stamped on the sword is behind its online owner's current bond. */
    static boolean stale(ItemStack stack, @Nullable MinecraftServer server) {
        UUID owner = owner(stack);
        if (owner == null || server == null) {
            return false;
        }
        ServerPlayer sp = server.m_6846_().m_11259_(owner);
        // The blade only goes stale while its owner is online and their bond has risen past the
        // level stamped on it; offline owners never cause it to be removed.
        return sp != null && bond(stack) < YamatoBond.bond(sp);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false; // never takes durability damage
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The staleness check runs once every 20 ticks, server side only.
        if (!level.m_5776_() && entity.f_19797_ % 20 == 0 && stale(stack, level.m_7654_())) {
            // Setting the count to zero empties the stack in place, wherever it is held.
            stack.m_41764_(0); // an outdated copy disappears
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // An outdated copy lying in the world is removed too.
        if (!entity.m_9236_().m_5776_() && entity.f_19797_ % 20 == 0 && stale(stack, entity.m_9236_().m_7654_())) {
            entity.m_146870_();
            // Returning true skips the entity's normal tick after it has been discarded.
            return true;
        }
        return false;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Bound blades never despawn as item entities.
        return owner(stack) != null ? Integer.MAX_VALUE : super.getEntityLifespan(stack, level);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        if (slot != EquipmentSlot.MAINHAND) return base;
        double power = YamatoGrowth.power(stack);
        MemoryGrowth.Plan plan = YamatoGrowth.plan(stack);
        // With neutral growth the base modifiers are returned unchanged, with nothing rebuilt.
        if (power == 1.0 && plan.buffs().isEmpty()) return base;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> out = ImmutableMultimap.builder();
        base.forEach((attribute, modifier) -> {
            if (modifier.m_22209_().equals(Item.f_41374_)) {
                // The tier's share of the damage scales with growth power; the rest is untouched.
                double amount = modifier.m_22218_() - TIER.m_6631_() + TIER.m_6631_() * power;
                out.put(attribute, new AttributeModifier(Item.f_41374_, "Weapon modifier", amount, modifier.m_22217_()));
            } else {
                out.put(attribute, modifier);
            }
        });
        // Growth buffs apply in the main hand.
        plan.buffs().forEach((b, n) -> out.put(b.attribute(),
                MemoryGrowth.modifier(YamatoGrowth.ID, b, plan.amount(b), "mainhand")));
        return out.build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int tier = YamatoGrowth.tier(stack);
        int lvl = YamatoGrowth.level(stack);
        tooltip.add(MemoryDef.tierLine(tier, lvl).m_130940_(ChatFormatting.LIGHT_PURPLE));
        Component key = Component.m_237117_("key.shadowslave.yamato_art");
        // Below level 5 the tooltip shows XP progress. At level 5, reforging to the next tier is
        // shown until the max tier is reached.
        if (lvl < 5) {
            tooltip.add(Component.m_237110_("item.shadowslave.yamato.growth.xp",
                    YamatoGrowth.xp(stack), YamatoGrowth.xpToNext(stack)).m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(MemoryGrowth.nextLine(tier, lvl).m_130940_(ChatFormatting.DARK_GREEN));
            tooltip.add(Component.m_237110_("item.shadowslave.yamato.growth.feed", key)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else if (tier < YamatoGrowth.maxTier()) {
            tooltip.add(MemoryGrowth.nextLine(tier, lvl).m_130940_(ChatFormatting.DARK_GREEN));
            tooltip.add(Component.m_237110_("item.shadowslave.yamato.growth.reforge",
                    key, YamatoGrowth.reforgeCost(tier),
                    Component.m_237115_(YamatoGrowth.reforgeItem(tier).m_5524_()),
                    Component.m_237115_(YamatoGrowth.reforgeRank(tier).translationKey())).m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237115_("memory.shadowslave.growth.complete").m_130940_(ChatFormatting.DARK_GREEN));
        }
        YamatoArts.Art art = YamatoArts.art(stack);
        tooltip.add(Component.m_237110_("item.shadowslave.yamato.art", art.title()).m_130940_(ChatFormatting.AQUA));
        tooltip.add(art.description().m_6881_().m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("item.shadowslave.yamato.tooltip.cycle",
                Component.m_237117_("key.shadowslave.yamato_art")).m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("item.shadowslave.yamato.tooltip.choose").m_130940_(ChatFormatting.DARK_GRAY));
        ResourceKey<Level> pick = chosen(stack);
        if (pick != null) {
            tooltip.add(Component.m_237110_("item.shadowslave.yamato.tooltip.realm", realmName(pick))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }
}
