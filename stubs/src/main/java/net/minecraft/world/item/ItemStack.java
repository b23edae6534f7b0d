// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemStack extends net.minecraftforge.common.capabilities.CapabilityProvider<ItemStack> {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null); // EMPTY

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) { this(item, 1); }
    public ItemStack(@Nullable ItemLike item, int count) { this(item, count, null); }
    /**
     * The third argument becomes the stack's own tag here; in Forge this constructor takes
     * capability data, and the stack tag is set apart.
     */
    public ItemStack(@Nullable ItemLike item, int count, @Nullable CompoundTag tag) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (tag != null) m_41751_(tag);
        else if (this.item != null && this.item.m_41465_()) m_41721_(0); // damageable stacks carry Damage:0, as vanilla
    }

    // Reads a stack saved by m_41739_; an unknown id gives the empty stack.
    public static ItemStack m_41712_(CompoundTag t) {
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        return new ItemStack(item, t.m_128445_("Count"), t.m_128425_("tag", Tag.TAG_COMPOUND) ? t.m_128469_("tag").m_6426_() : null);
    }
    public static ItemStack of(CompoundTag t) { return m_41712_(t); }
    /**
     * Capability data is neither written here nor read back by m_41712_; Forge stores it under
     * ForgeCaps.
     */
    public CompoundTag m_41739_(CompoundTag t) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        t.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        t.m_128344_("Count", (byte) count);
        if (tag != null) t.m_128365_("tag", tag.m_6426_());
        return t;
    }
    public CompoundTag save(CompoundTag t) { return m_41739_(t); }

    // ---- item and count
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public boolean isEmpty() { return m_41619_(); }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public Item getItem() { return m_41720_(); }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public int getCount() { return m_41613_(); }
    public void m_41764_(int n) { count = n; }
    public void m_41769_(int n) { m_41764_(count + n); }
    public void m_41774_(int n) { m_41769_(-n); }
    public void shrink(int n) { m_41774_(n); }
    public ItemStack m_41620_(int n) { // split
        int k = Math.min(n, m_41613_());
        ItemStack out = m_255036_(k);
        m_41774_(k);
        return out;
    }
    public int m_41741_() { return m_41720_().getMaxStackSize(this); }
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    public boolean m_204117_(TagKey<Item> key) { return key.contains(m_41720_()); }
    public boolean is(Item other) { return m_150930_(other); }
    public Rarity m_41791_() { return m_41720_().m_41460_(this); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        // Capability data is not carried to the copy here; Forge's copy passes the serialized
        // capabilities on and keeps the pop time.
        return new ItemStack(item, count, tag == null ? null : tag.m_6426_());
    }
    public ItemStack m_255036_(int n) { // copy with count
        if (m_41619_()) return f_41583_;
        ItemStack c = m_41777_(); c.m_41764_(n); return c;
    }
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); } // same item
    public static boolean m_150942_(ItemStack a, ItemStack b) { // same item, same tags
        // Capabilities are not compared here; Forge also requires the two stacks' capabilities to
        // be compatible.
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || java.util.Objects.equals(a.tag, b.tag));
    }
    public static boolean m_41728_(ItemStack a, ItemStack b) { // matches
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    // ---- tag
    @Nullable public CompoundTag m_41783_() { return tag; }
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41784_() { if (tag == null) m_41751_(new CompoundTag()); return tag; }
    public void m_41751_(@Nullable CompoundTag t) {
        this.tag = t;
        if (item != null && item.m_41465_()) m_41721_(m_41773_());
    }
    public CompoundTag m_41698_(String key) { // get or create tag element
        if (tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND)) return tag.m_128469_(key);
        CompoundTag c = new CompoundTag();
        m_41700_(key, c);
        return c;
    }
    @Nullable public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null; }
    public void m_41700_(String key, Tag value) { m_41784_().m_128365_(key, value); }
    public void m_41749_(String key) { // remove tag key
        if (tag != null && tag.m_128441_(key)) { tag.m_128473_(key); if (tag.m_128456_()) tag = null; }
    }

    // ---- damage
    public boolean m_41763_() { return !m_41619_() && m_41720_().isDamageable(this) && (tag == null || !tag.m_128471_("Unbreakable")); }
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
    public int m_41776_() { return m_41720_().getMaxDamage(this); }
    // Adds damage (unbreaking may skip points); true when the stack broke.
    public boolean m_220157_(int amount, RandomSource random, @Nullable ServerPlayer player) {
        if (!m_41763_()) return false;
        if (amount > 0) {
            int unbreaking = EnchantmentHelper.m_44843_(Enchantments.f_44986_, this), skipped = 0;
            for (int i = 0; unbreaking > 0 && i < amount; i++)
                if (random.m_188503_(unbreaking + 1) > 0) skipped++;
            amount -= skipped;
            if (amount <= 0) return false;
        }
        int d = m_41773_() + amount;
        m_41721_(d);
        return d >= m_41776_();
    }
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_ || !m_41763_()) return;
        if (entity instanceof Player p && p.m_150110_().f_35937_) return;
        // Forge first lets the item's damageItem hook change the amount, and Minecraft awards the
        // item-broken stat; neither happens here.
        if (m_220157_(amount, entity.m_217043_(), entity instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- names
    public Component getHoverName() { return m_41786_(); }
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            try {
                Component c = Component.Serializer.m_130701_(display.m_128461_("Name"));
                // A Name that parses to null stays in the tag here; Minecraft removes it in that
                // case too.
                if (c != null) return c;
            } catch (Exception e) { display.m_128473_("Name"); }
        }
        return m_41720_().m_7626_(this);
    }
    public ItemStack m_41714_(@Nullable Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }
    public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128425_("Name", Tag.TAG_STRING); }
    public void m_41787_() { // reset hover name
        CompoundTag d = m_41737_("display");
        if (d != null) { d.m_128473_("Name"); if (d.m_128456_()) m_41749_("display"); }
        if (tag != null && tag.m_128456_()) tag = null;
    }
    public String m_41778_() { return m_41720_().m_5671_(this); } // description id
    @Override public String toString() { return m_41613_() + " " + m_41720_(); }

    // ---- enchantments (stored in the tag)
    public ListTag m_41785_() { return tag != null ? tag.m_128437_("Enchantments", Tag.TAG_COMPOUND) : new ListTag(); }
    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", Tag.TAG_LIST) && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty(); }
    public void m_41663_(Enchantment e, int level) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_("Enchantments", Tag.TAG_LIST)) t.m_128365_("Enchantments", new ListTag());
        ListTag list = t.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        list.add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(e), (byte) level));
    }
    public boolean m_41792_() { return m_41720_().m_8120_(this) && !m_41793_(); }
    public boolean m_41790_() { return m_41720_().m_5812_(this); } // has foil

    // ---- attribute modifiers
    // As Forge: what the tag or the item gives, then ItemAttributeModifierEvent, whose modifiers the stack answers.
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        net.minecraftforge.event.ItemAttributeModifierEvent ev = new net.minecraftforge.event.ItemAttributeModifierEvent(this, slot, ownModifiers(slot));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev);
        return ev.getModifiers();
    }
    private Multimap<Attribute, AttributeModifier> ownModifiers(EquipmentSlot slot) {
        if (tag != null && tag.m_128425_("AttributeModifiers", Tag.TAG_LIST)) {
            Multimap<Attribute, AttributeModifier> out = HashMultimap.create();
            for (Tag x : tag.m_128437_("AttributeModifiers", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) x;
                if (c.m_128425_("Slot", Tag.TAG_STRING) && !c.m_128461_("Slot").equals(slot.m_20751_())) continue;
                ResourceLocation id = ResourceLocation.m_135820_(c.m_128461_("AttributeName"));
                Attribute a = id == null ? null : BuiltInRegistries.f_256951_.m_7745_(id);
                if (a == null || !c.m_128403_("UUID")) continue;
                out.put(a, new AttributeModifier(c.m_128342_("UUID"), c.m_128461_("Name"), c.m_128459_("Amount"),
                        AttributeModifier.Operation.m_22236_(c.m_128451_("Operation"))));
            }
            return out;
        }
        return m_41720_().getAttributeModifiers(slot, this);
    }
    public void m_41643_(Attribute attribute, AttributeModifier modifier, @Nullable EquipmentSlot slot) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_("AttributeModifiers", Tag.TAG_LIST)) t.m_128365_("AttributeModifiers", new ListTag());
        CompoundTag c = new CompoundTag();
        c.m_128359_("Name", modifier.m_22214_());
        c.m_128347_("Amount", modifier.m_22218_());
        c.m_128405_("Operation", modifier.m_22217_().m_22235_());
        c.m_128362_("UUID", modifier.m_22209_());
        c.m_128359_("AttributeName", String.valueOf(BuiltInRegistries.f_256951_.m_7981_(attribute)));
        if (slot != null) c.m_128359_("Slot", slot.m_20751_());
        t.m_128437_("AttributeModifiers", Tag.TAG_COMPOUND).add(c);
    }

    // ---- use, forwarded to the item
    public InteractionResult m_41661_(UseOnContext ctx) { return m_41720_().m_6225_(ctx); }
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }
    public int m_41779_() { return m_41720_().m_8105_(this); }
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
    public boolean m_41614_() { return m_41720_().m_41472_(); } // edible
    /**
     * The amount is unused here; Minecraft adds that many to the item-crafted stat before calling
     * the item.
     */
    public void m_41678_(Level level, Player player, int amount) { m_41720_().m_7836_(this, level, player); }
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) { if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected); }
    /**
     * Minecraft awards the item-used stat when the item reports a hit; none is awarded here.
     */
    public boolean m_41640_(LivingEntity target, Player attacker) { return m_41720_().m_7579_(this, target, attacker); }

    // ---- Forge capabilities: the item's own provider, then those attached by AttachCapabilitiesEvent (gathered on first query)
    @Nullable private net.minecraftforge.common.capabilities.ICapabilityProvider itemCaps;
    private boolean capsGathered;
    @Override public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, @Nullable net.minecraft.core.Direction side) {
        if (!capsGathered) {
            capsGathered = true;
            // initCapabilities gets null here and no saved capability data is restored; Forge
            // passes the stored capability tag.
            if (!m_41619_()) { itemCaps = item.initCapabilities(this, null); gatherCapabilities(); }
        }
        if (itemCaps != null) {
            net.minecraftforge.common.util.LazyOptional<T> r = itemCaps.getCapability(cap, side);
            if (r.isPresent()) return r;
        }
        return super.getCapability(cap, side);
    }

    // ---- Forge stack extensions
    @Nullable public FoodProperties getFoodProperties(@Nullable LivingEntity entity) { return m_41720_().getFoodProperties(this, entity); }
    public boolean hasCraftingRemainingItem() { return m_41720_().hasCraftingRemainingItem(this); }
    public ItemStack getCraftingRemainingItem() { return m_41720_().getCraftingRemainingItem(this); }
    public boolean m_41735_(BlockState state) { return m_41720_().m_8096_(state); } // vanilla correct tool
    public float m_41691_(BlockState state) { return m_41720_().m_8102_(this, state); } // vanilla destroy speed
    public boolean isCorrectToolForDrops(BlockState state) { return m_41720_().isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(BlockState state) { return m_41720_().getDestroySpeed(this, state); }
    public int getEntityLifespan(Level level) { return m_41720_().getEntityLifespan(this, level); }
}
