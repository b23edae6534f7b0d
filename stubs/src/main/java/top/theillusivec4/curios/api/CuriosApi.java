// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.event.DropRulesEvent;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.api.type.util.CurioStacksHandler;

/**
 * Curio slot types and the entities that have them, read from data packs at server start (data/<ns>/curios/slots/<id>.json
 * and data/<ns>/curios/entities/*.json), validity predicates, and each wearer's worn curios (kept by wearer UUID).
 */
public class CuriosApi {
    private record SlotType(int size, List<ResourceLocation> validators) {}
    private static final Map<String, SlotType> SLOT_TYPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Set<String>> ENTITY_SLOTS = new HashMap<>();
    private static final Map<ResourceLocation, Predicate<SlotResult>> PREDICATES = new HashMap<>();
    /**
     * Worn curios are kept here by wearer UUID only for as long as the server runs, and each slot
     * or entity data reload clears them. Curios instead attaches the inventory to the entity as a
     * capability that is saved with it.
     */
    private static final Map<UUID, ICuriosItemHandler> INVENTORIES = new HashMap<>();
    static {
        registerCurioPredicate(new ResourceLocation("curios", "all"), r -> true);
        registerCurioPredicate(new ResourceLocation("curios", "none"), r -> false);
        // an item tagged curios:<slot id>
        registerCurioPredicate(new ResourceLocation("curios", "tag"), r -> r.stack().m_204117_(
                TagKey.m_203882_(Registries.ITEM, new ResourceLocation("curios", r.slotContext().identifier()))));
    }

    public static void registerCurioPredicate(ResourceLocation id, Predicate<SlotResult> predicate) { PREDICATES.put(id, predicate); }
    public static java.util.Optional<Predicate<SlotResult>> getCurioPredicate(ResourceLocation id) { return java.util.Optional.ofNullable(PREDICATES.get(id)); }

    /** getCuriosInventory: the wearer's slots, one handler per slot type its entity type has (none: no inventory). */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null || ENTITY_SLOTS.getOrDefault(EntityType.m_20613_(entity.m_6095_()), Set.of()).isEmpty()) return LazyOptional.empty();
        return LazyOptional.of(() -> INVENTORIES.computeIfAbsent(entity.m_20148_(), id -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            for (String type : ENTITY_SLOTS.get(EntityType.m_20613_(entity.m_6095_()))) {
                SlotType t = SLOT_TYPES.get(type);
                if (t != null) curios.put(type, new CurioStacksHandler(type, t.size(), (i, stack) -> isStackValid(new SlotContext(type, entity, i, false, true), stack)));
            }
            return new ICuriosItemHandler() {
                @Override public Map<String, ICurioStacksHandler> getCurios() { return Collections.unmodifiableMap(curios); }
                @Override public LivingEntity getWearer() { return entity; }
            };
        }));
    }

    /** A stack may go in a slot when any of its slot type's validators accepts it. */
    private static boolean isStackValid(SlotContext slot, ItemStack stack) {
        SlotType t = SLOT_TYPES.get(slot.identifier());
        if (t == null) return false;
        for (ResourceLocation v : t.validators()) if (PREDICATES.containsKey(v) && PREDICATES.get(v).test(new SlotResult(slot, stack))) return true;
        return false;
    }

    /**
     * Stand-in host: Curios's own handlers (death drops; worn curios' attributes; its slot and entity data read at server start;
     * its key, channel and menu that open the curio slots), registered when the host loads Curios.
     */
    public static void registerHandlers(net.minecraftforge.eventbus.api.IEventBus modBus) {
        top.theillusivec4.curios.common.inventory.container.CuriosContainer.MENUS.register(modBus);
        top.theillusivec4.curios.client.KeyRegistry.register(modBus);
        top.theillusivec4.curios.common.network.NetworkHandler.register();
        MinecraftForge.EVENT_BUS.addListener(CuriosApi::onDrops);
        MinecraftForge.EVENT_BUS.addListener(CuriosApi::onTick);
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent e) -> {
            e.addListener(new SimpleJsonResourceReloadListener(new Gson(), "curios/slots") {
                @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) { loadSlots(files); }
            });
            e.addListener(new SimpleJsonResourceReloadListener(new Gson(), "curios/entities") {
                @Override protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) { loadEntities(files); }
            });
        });
    }

    // Files of one slot id (from any namespace) merge: a later size sets it ("operation" ADD/REMOVE adjust it), validators add up;
    // "replace" drops what came before. No validators listed: curios:tag.
    private static void loadSlots(Map<ResourceLocation, JsonElement> files) {
        // Only size, operation, replace and validators are read here. Other keys that Curios reads
        // from slot files, such as order, icon, add_cosmetic or drop_rule, are ignored, so slots
        // here have no cosmetic stacks.
        SLOT_TYPES.clear();
        INVENTORIES.clear();
        Map<String, Integer> sizes = new LinkedHashMap<>();
        Map<String, Set<ResourceLocation>> validators = new HashMap<>();
        files.forEach((file, json) -> {
            String id = file.m_135815_();
            JsonObject o = json.getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) { sizes.remove(id); validators.remove(id); }
            int size = o.has("size") ? o.get("size").getAsInt() : 1;
            String op = o.has("operation") ? o.get("operation").getAsString() : "SET";
            sizes.merge(id, size, (a, b) -> op.equals("ADD") ? a + b : op.equals("REMOVE") ? Math.max(0, a - b) : b);
            Set<ResourceLocation> v = validators.computeIfAbsent(id, k -> new LinkedHashSet<>());
            if (o.has("validators")) o.getAsJsonArray("validators").forEach(e -> v.add(new ResourceLocation(e.getAsString())));
        });
        sizes.forEach((id, size) -> SLOT_TYPES.put(id, new SlotType(size,
                validators.get(id).isEmpty() ? List.of(new ResourceLocation("curios", "tag")) : new ArrayList<>(validators.get(id)))));
    }

    // Each file gives the slots it lists to the entity types it lists; "replace" drops those types' earlier slots.
    private static void loadEntities(Map<ResourceLocation, JsonElement> files) {
        ENTITY_SLOTS.clear();
        INVENTORIES.clear();
        files.values().forEach(json -> {
            JsonObject o = json.getAsJsonObject();
            for (JsonElement e : o.getAsJsonArray("entities")) {
                Set<String> slots = ENTITY_SLOTS.computeIfAbsent(new ResourceLocation(e.getAsString()), k -> new LinkedHashSet<>());
                if (o.has("replace") && o.get("replace").getAsBoolean()) slots.clear();
                o.getAsJsonArray("slots").forEach(s -> slots.add(s.getAsString()));
            }
        });
    }

    // Each wearer's tick: a curio that changed in its place takes its old modifiers off and puts the new one's on.
    private static final Map<UUID, Map<String, ItemStack>> WORN = new HashMap<>();
    /**
     * Only attribute modifiers are handled here. Curios also ticks each worn curio and fires
     * change events with equip and unequip callbacks when a slot's stack changes.
     */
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
                // The rule comes only from the first matching DropRulesEvent override. Unlike
                // Curios, this stub doesn't consult the curio's own drop rule, the keepInventory
                // game rule or Curse of Vanishing.
                for (var o : rules.getOverrides()) if (o.getKey().test(stack)) { rule = o.getValue(); break; }
                if (rule == ICurio.DropRule.ALWAYS_KEEP) continue;
                stacks.setStackInSlot(i, ItemStack.f_41583_);
                if (rule != ICurio.DropRule.DESTROY) event.getDrops().add(new ItemEntity(wearer.m_9236_(), wearer.m_20185_(), wearer.m_20186_(), wearer.m_20189_(), stack));
            }
        }
    }
}
