// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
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
    public static void registerHandlers() { MinecraftForge.EVENT_BUS.addListener(CuriosApi::onDrops); }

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
