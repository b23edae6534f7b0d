// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/** A spawn egg whose entity type is supplied lazily (a RegistryObject). */
public class ForgeSpawnEggItem extends SpawnEggItem {
    private static final List<ForgeSpawnEggItem> MOD_EGGS = new ArrayList<>();
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
        // Eggs are only kept in this list here; Forge also gives each a dispenser behaviour and
        // item colours during setup.
        synchronized (MOD_EGGS) { MOD_EGGS.add(this); }
    }

    protected EntityType<?> getDefaultType() { return typeSupplier.get(); }
    /** The entity this egg spawns: what the base item reads from the tag, else the supplied type. */
    @Override public EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) {
        EntityType<?> t = super.m_43228_(tag);
        return t != null ? t : getDefaultType();
    }

    /** The egg of the entity type: a Forge egg first, else vanilla's. */
    public static SpawnEggItem fromEntityType(EntityType<?> type) {
        if (type == null) return null;
        synchronized (MOD_EGGS) { for (ForgeSpawnEggItem egg : MOD_EGGS) if (egg.getDefaultType() == type) return egg; }
        return SpawnEggItem.m_43213_(type);
    }
}
