// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Each living entity type's attribute supplier: the vanilla ones, built on first use, and those
 * the mod hands in through Forge's EntityAttributeCreationEvent (see {@link #put}).
 */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaBuilt;

    /**
     * Only the types added in buildVanilla or handed to put have a supplier here, so any other
     * living type gives null here and false from m_22301_. The game holds a supplier for every
     * vanilla living type.
     */
    public static synchronized AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        buildVanilla();
        return SUPPLIERS.get(type);
    }

    public static synchronized boolean m_22301_(EntityType<?> type) {
        buildVanilla();
        return SUPPLIERS.containsKey(type);
    }

    /** Host side of Forge's attribute events: sets (or replaces) the supplier of a type. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        // Forge's creation event throws IllegalStateException for a type that already has a
        // supplier, while this replaces the existing one.
        buildVanilla();
        SUPPLIERS.put(type, supplier);
    }

    /** Host side of Forge's modification event: every type that has a supplier. */
    public static synchronized java.util.Set<EntityType<? extends LivingEntity>> types() {
        buildVanilla();
        return java.util.Set.copyOf(SUPPLIERS.keySet());
    }

    private static AttributeSupplier.Builder mob() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    private static AttributeSupplier.Builder monster() { return mob().m_22266_(Attributes.f_22281_); }

    private static AttributeSupplier.Builder zombie() {
        return monster().m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0).m_22266_(Attributes.f_22287_);
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> byId(String id) { // a kind registered without a constant
        return (EntityType<? extends LivingEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.m_7745_(new net.minecraft.resources.ResourceLocation(id));
    }

    private static void add(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        SUPPLIERS.putIfAbsent(type, builder.m_22265_());
    }

    // Vanilla values of the living types the mod spawns or meets.
    private static void buildVanilla() {
        if (vanillaBuilt) return;
        vanillaBuilt = true;
        add(EntityType.f_20532_, Player.m_36340_());
        add(EntityType.f_20529_, LivingEntity.m_21183_());
        add(EntityType.f_20460_, mob().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22281_, 15.0));
        add(EntityType.f_20528_, mob().m_22268_(Attributes.f_22276_, 4.0).m_22268_(Attributes.f_22279_, 0.2));
        add(EntityType.f_20479_, monster().m_22268_(Attributes.f_22276_, 16.0).m_22268_(Attributes.f_22279_, 0.3));
        add(EntityType.f_20554_, monster().m_22268_(Attributes.f_22276_, 12.0).m_22268_(Attributes.f_22279_, 0.3));
        add(EntityType.f_20491_, monster().m_22268_(Attributes.f_22276_, 14.0).m_22268_(Attributes.f_22281_, 4.0));
        add(EntityType.f_20492_, mob().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 48.0));
        add(EntityType.f_20494_, mob());
        add(EntityType.f_20493_, monster().m_22268_(Attributes.f_22279_, 0.35).m_22268_(Attributes.f_22277_, 12.0)
                .m_22268_(Attributes.f_22276_, 24.0).m_22268_(Attributes.f_22281_, 5.0));
        add(EntityType.f_20568_, monster().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 12.0)
                .m_22268_(Attributes.f_22276_, 24.0));
        add(EntityType.f_20459_, monster().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 18.0)
                .m_22268_(Attributes.f_22276_, 32.0));
        add(EntityType.f_20518_, monster().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 0.75).m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22282_, 1.5).m_22268_(Attributes.f_22277_, 32.0));
        add(EntityType.f_20496_, monster().m_22268_(Attributes.f_22276_, 300.0).m_22268_(Attributes.f_22279_, 0.6)
                .m_22268_(Attributes.f_22280_, 0.6).m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22284_, 4.0));
        add(EntityType.f_20524_, monster().m_22268_(Attributes.f_22279_, 0.25));
        add(EntityType.f_20497_, monster().m_22268_(Attributes.f_22279_, 0.25));
        add(EntityType.f_20499_, mob().m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22276_, 8.0)
                .m_22268_(Attributes.f_22281_, 2.0));
        add(EntityType.f_20501_, zombie());
        add(EntityType.f_20558_, monster().m_22268_(Attributes.f_22279_, 0.25));
        add(EntityType.f_20562_, zombie());
        add(EntityType.f_20531_, zombie().m_22268_(Attributes.f_22287_, 0.0).m_22268_(Attributes.f_22281_, 5.0));
        add(EntityType.f_20509_, monster().m_22268_(Attributes.f_22281_, 6.0));
        add(EntityType.f_20510_, mob().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.25));
        add(EntityType.f_20512_, monster().m_22268_(Attributes.f_22276_, 50.0).m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22281_, 7.0));
        add(EntityType.f_20514_, mob().m_22268_(Attributes.f_22276_, 30.0).m_22268_(Attributes.f_22277_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 6.0));
        add(EntityType.f_20551_, monster().m_22268_(Attributes.f_22281_, 6.0).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 48.0));
        add(EntityType.f_20567_, monster().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 2.0));
        add(EntityType.f_20456_, monster().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 0.6).m_22268_(Attributes.f_22282_, 1.0).m_22268_(Attributes.f_22281_, 6.0));
        add(byId("elder_guardian"), monster().m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22276_, 80.0));
        add(byId("ender_dragon"), mob().m_22268_(Attributes.f_22276_, 200.0));
        add(byId("enderman"), monster().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 7.0).m_22268_(Attributes.f_22277_, 64.0));
        add(byId("ghast"), mob().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22277_, 100.0));
        add(byId("guardian"), monster().m_22268_(Attributes.f_22281_, 6.0).m_22268_(Attributes.f_22279_, 0.5)
                .m_22268_(Attributes.f_22276_, 30.0));
        add(byId("husk"), zombie());
        add(byId("pillager"), monster().m_22268_(Attributes.f_22279_, 0.35).m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22281_, 5.0).m_22268_(Attributes.f_22277_, 32.0));
        add(byId("shulker"), mob().m_22268_(Attributes.f_22276_, 30.0));
        // The game gives slimes the monster set, which includes attack damage. Here they get the
        // mob set without it, so their attack damage instance is null.
        add(byId("slime"), mob());
        add(byId("stray"), monster().m_22268_(Attributes.f_22279_, 0.25));
        add(byId("warden"), monster().m_22268_(Attributes.f_22276_, 500.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22282_, 1.5).m_22268_(Attributes.f_22281_, 30.0));
        add(byId("witch"), monster().m_22268_(Attributes.f_22276_, 26.0).m_22268_(Attributes.f_22279_, 0.25));
        add(byId("zoglin"), monster().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 0.6).m_22268_(Attributes.f_22282_, 1.0).m_22268_(Attributes.f_22281_, 6.0));
    }
}
