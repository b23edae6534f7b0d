// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.event;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** On a wearer's death: listeners set what happens to matching curios. */
public class DropRulesEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final ICuriosItemHandler curioHandler;
    private final DamageSource source;
    private final int lootingLevel;
    private final boolean recentlyHit;
    private final List<Map.Entry<Predicate<ItemStack>, ICurio.DropRule>> overrides = new ArrayList<>();

    public DropRulesEvent(LivingEntity entity, ICuriosItemHandler handler, DamageSource source, int lootingLevel, boolean recentlyHit) {
        super(entity);
        this.curioHandler = handler; this.source = source; this.lootingLevel = lootingLevel; this.recentlyHit = recentlyHit;
    }
    public void addOverride(Predicate<ItemStack> predicate, ICurio.DropRule dropRule) { overrides.add(new AbstractMap.SimpleImmutableEntry<>(predicate, dropRule)); }
    public List<Map.Entry<Predicate<ItemStack>, ICurio.DropRule>> getOverrides() { return Collections.unmodifiableList(overrides); }
    public ICuriosItemHandler getCurioHandler() { return curioHandler; }
    public DamageSource getSource() { return source; }
    public int getLootingLevel() { return lootingLevel; }
    public boolean isRecentlyHit() { return recentlyHit; }
}
