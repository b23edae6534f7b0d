// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import top.theillusivec4.curios.api.event.DropRulesEvent;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.api.type.util.CurioStacksHandler;

/** Curio slot types, validity predicates and each wearer's worn curios (kept by wearer UUID). */
public class CuriosApi {
    private static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Predicate<SlotResult>> PREDICATES = new HashMap<>();
    private static final Map<UUID, ICuriosItemHandler> INVENTORIES = new HashMap<>();
    static {
        for (String s : new String[] {"head", "necklace", "back", "body", "bracelet", "hands", "belt", "charm", "curio"}) SLOT_TYPES.put(s, 1);
        SLOT_TYPES.put("ring", 2);
    }

    public static void registerCurioPredicate(ResourceLocation id, Predicate<SlotResult> predicate) { PREDICATES.put(id, predicate); }
    public static java.util.Optional<Predicate<SlotResult>> getCurioPredicate(ResourceLocation id) { return java.util.Optional.ofNullable(PREDICATES.get(id)); }

    /** getCuriosInventory: the wearer's slots, one handler per slot type. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        return LazyOptional.of(() -> INVENTORIES.computeIfAbsent(entity.m_20148_(), id -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            SLOT_TYPES.forEach((type, size) -> curios.put(type, new CurioStacksHandler(type, size)));
            return new ICuriosItemHandler() {
                @Override public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }
                @Override public LivingEntity getWearer() { return entity; }
            };
        }));
    }

    /** Stand-in host: a slot type (as a data pack would add), given to wearers made after this call. */
    public static void addSlotType(String identifier, int size) { SLOT_TYPES.put(identifier, size); }

    /** Stand-in host: Curios's own death handling, registered when the host loads Curios. */
    public static void registerHandlers() { MinecraftForge.EVENT_BUS.addListener(CuriosApi::onDrops); MinecraftForge.EVENT_BUS.addListener(CuriosApi::onTick); }

    // Each wearer's tick: a curio that changed in its place takes its old modifiers off and puts the new one's on.
    private static final Map<UUID, Map<String, ItemStack>> WORN = new HashMap<>();
    private static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity wearer = event.getEntity();
        ICuriosItemHandler handler = INVENTORIES.get(wearer.m_20148_());
        if (handler == null || wearer.m_9236_().f_46443_) return;
        Map<String, ItemStack> worn = WORN.computeIfAbsent(wearer.m_20148_(), k -> new HashMap<>());
        handler.getCurios().forEach((id, slots) -> {
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack now = slots.getStacks().getStackInSlot(i), last = worn.getOrDefault(id + i, ItemStack.f_41583_);
                if (ItemStack.m_41728_(now, last)) continue;
                SlotContext at = new SlotContext(id, wearer, i, false, true);
                if (!last.m_41619_()) wearer.m_21204_().m_22161_(modifiers(at, last));
                if (!now.m_41619_()) wearer.m_21204_().m_22178_(modifiers(at, now));
                worn.put(id + i, now.m_41777_());
            }
        });
    }
    // A curio's modifiers for its place: its CurioAttributeModifiers for that slot type, then CurioAttributeModifierEvent.
    private static Multimap<Attribute, AttributeModifier> modifiers(SlotContext at, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> mods = HashMultimap.create();
        if (stack.m_41782_()) for (Tag t : stack.m_41783_().m_128437_("CurioAttributeModifiers", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            String slot = c.m_128461_("Slot");
            ResourceLocation id = ResourceLocation.m_135820_(c.m_128461_("AttributeName"));
            Attribute a = id == null ? null : BuiltInRegistries.f_256951_.m_7745_(id);
            if (a == null || !c.m_128403_("UUID") || !slot.isEmpty() && !slot.equals(at.identifier())) continue;
            mods.put(a, new AttributeModifier(c.m_128342_("UUID"), c.m_128461_("Name"), c.m_128459_("Amount"), AttributeModifier.Operation.m_22236_(c.m_128451_("Operation"))));
        }
        CurioAttributeModifierEvent ev = new CurioAttributeModifierEvent(stack, at, UUID.nameUUIDFromBytes((at.identifier() + at.index()).getBytes()), mods);
        MinecraftForge.EVENT_BUS.post(ev);
        return ev.getModifiers();
    }

    // A wearer's death: listeners set drop rules; kept curios stay, destroyed ones vanish, the rest drop.
    private static void onDrops(LivingDropsEvent event) {
        LivingEntity wearer = event.getEntity();
        ICuriosItemHandler handler = INVENTORIES.get(wearer.m_20148_());
        if (handler == null) return;
        DropRulesEvent rules = new DropRulesEvent(wearer, handler, event.getSource(), event.getLootingLevel(), event.isRecentlyHit());
        MinecraftForge.EVENT_BUS.post(rules);
        for (ICurioStacksHandler slots : handler.getCurios().values()) {
            IDynamicStackHandler stacks = slots.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.m_41619_()) continue;
                ICurio.DropRule rule = ICurio.DropRule.DEFAULT;
                for (var o : rules.getOverrides()) if (o.getKey().test(stack)) { rule = o.getValue(); break; }
                if (rule == ICurio.DropRule.ALWAYS_KEEP) continue;
                stacks.setStackInSlot(i, ItemStack.f_41583_);
                if (rule != ICurio.DropRule.DESTROY) event.getDrops().add(new ItemEntity(wearer.m_9236_(), wearer.m_20185_(), wearer.m_20186_(), wearer.m_20189_(), stack));
            }
        }
    }
}
