// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A kind of entity: how to make one, its box, category; vanilla kinds register under their vanilla ids. */
public class EntityType<T extends Entity> {
    /**
     * The builder default of 3 ticks stays here as the update interval; Minecraft gives the area
     * effect cloud Integer.MAX_VALUE.
     */
    public static final EntityType<AreaEffectCloud> f_20476_ = register("area_effect_cloud", Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20719_().m_20699_(6.0F, 0.5F).m_20702_(10));
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20702_(10));
    /**
     * No update interval is set here, so arrows keep the default 3, while Minecraft updates arrows
     * and tridents every 20 ticks.
     */
    public static final EntityType<Arrow> f_20548_ = register("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4));
    public static final EntityType<Blaze> f_20551_ = register("blaze", Builder.<Blaze>m_20704_(Blaze::new, MobCategory.MONSTER).m_20719_().m_20699_(0.6F, 1.8F).m_20702_(8));
    public static final EntityType<CaveSpider> f_20554_ = register("cave_spider", Builder.<CaveSpider>m_20704_(CaveSpider::new, MobCategory.MONSTER).m_20699_(0.7F, 0.5F).m_20702_(8));
    public static final EntityType<Creeper> f_20558_ = register("creeper", Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F).m_20702_(8));
    public static final EntityType<Drowned> f_20562_ = register("drowned", Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    /**
     * Minecraft updates eggs, ender pearls, snowballs and small fireballs every 10 ticks; here
     * they keep the default 3.
     */
    public static final EntityType<ThrownEgg> f_20483_ = register("egg", Builder.<ThrownEgg>m_20704_(ThrownEgg::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4));
    public static final EntityType<ThrownEnderpearl> f_20484_ = register("ender_pearl", Builder.<ThrownEnderpearl>m_20704_(ThrownEnderpearl::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4));
    public static final EntityType<Endermite> f_20567_ = register("endermite", Builder.<Endermite>m_20704_(Endermite::new, MobCategory.MONSTER).m_20699_(0.4F, 0.3F).m_20702_(8));
    public static final EntityType<Evoker> f_20568_ = register("evoker", Builder.<Evoker>m_20704_(Evoker::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    /**
     * Minecraft updates evoker fangs every 2 ticks; here they keep the default 3.
     */
    public static final EntityType<EvokerFangs> f_20569_ = register("evoker_fangs", Builder.<EvokerFangs>m_20704_(EvokerFangs::new, MobCategory.MISC).m_20699_(0.5F, 0.8F).m_20702_(6));
    public static final EntityType<Hoglin> f_20456_ = register("hoglin", Builder.<Hoglin>m_20704_(Hoglin::new, MobCategory.MONSTER).m_20699_(1.3964844F, 1.4F).m_20702_(8));
    public static final EntityType<Illusioner> f_20459_ = register("illusioner", Builder.<Illusioner>m_20704_(Illusioner::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    public static final EntityType<IronGolem> f_20460_ = register("iron_golem", Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F).m_20702_(10));
    /**
     * Minecraft updates items every 20 ticks, not the default 3 kept here.
     */
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(6));
    /**
     * Minecraft also marks the lightning bolt noSave and gives it an update interval of
     * Integer.MAX_VALUE; this builder has no noSave, and the bolt keeps the default 3.
     */
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20702_(16));
    public static final EntityType<Phantom> f_20509_ = register("phantom", Builder.<Phantom>m_20704_(Phantom::new, MobCategory.MONSTER).m_20699_(0.9F, 0.5F).m_20702_(8));
    public static final EntityType<Pig> f_20510_ = register("pig", Builder.<Pig>m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F).m_20702_(10));
    public static final EntityType<PiglinBrute> f_20512_ = register("piglin_brute", Builder.<PiglinBrute>m_20704_(PiglinBrute::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    /**
     * Minecraft makes polar bears, snow golems and strays immune to powder snow (immuneTo); that
     * builder step does not exist here.
     */
    public static final EntityType<PolarBear> f_20514_ = register("polar_bear", Builder.<PolarBear>m_20704_(PolarBear::new, MobCategory.CREATURE).m_20699_(1.4F, 1.4F).m_20702_(10));
    public static final EntityType<Ravager> f_20518_ = register("ravager", Builder.<Ravager>m_20704_(Ravager::new, MobCategory.MONSTER).m_20699_(1.95F, 2.2F).m_20702_(10));
    public static final EntityType<Skeleton> f_20524_ = register("skeleton", Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F).m_20702_(8));
    public static final EntityType<SmallFireball> f_20527_ = register("small_fireball", Builder.<SmallFireball>m_20704_(SmallFireball::new, MobCategory.MISC).m_20699_(0.3125F, 0.3125F).m_20702_(4));
    public static final EntityType<SnowGolem> f_20528_ = register("snow_golem", Builder.<SnowGolem>m_20704_(SnowGolem::new, MobCategory.MISC).m_20699_(0.7F, 1.9F).m_20702_(8));
    public static final EntityType<Snowball> f_20477_ = register("snowball", Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4));
    public static final EntityType<Spider> f_20479_ = register("spider", Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(1.4F, 0.9F).m_20702_(8));
    public static final EntityType<ThrownTrident> f_20487_ = register("trident", Builder.<ThrownTrident>m_20704_(ThrownTrident::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4));
    public static final EntityType<Vex> f_20491_ = register("vex", Builder.<Vex>m_20704_(Vex::new, MobCategory.MONSTER).m_20719_().m_20699_(0.4F, 0.8F).m_20702_(8));
    public static final EntityType<Villager> f_20492_ = register("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20702_(10));
    public static final EntityType<Vindicator> f_20493_ = register("vindicator", Builder.<Vindicator>m_20704_(Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    public static final EntityType<WanderingTrader> f_20494_ = register("wandering_trader", Builder.<WanderingTrader>m_20704_(WanderingTrader::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F).m_20702_(10));
    /**
     * Minecraft also makes the wither and the wither skeleton immune to wither roses; there is no
     * block immunity here.
     */
    public static final EntityType<WitherBoss> f_20496_ = register("wither", Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MONSTER).m_20719_().m_20699_(0.9F, 3.5F).m_20702_(10));
    public static final EntityType<WitherSkeleton> f_20497_ = register("wither_skeleton", Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20719_().m_20699_(0.7F, 2.4F).m_20702_(8));
    public static final EntityType<Wolf> f_20499_ = register("wolf", Builder.<Wolf>m_20704_(Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F).m_20702_(10));
    public static final EntityType<Zombie> f_20501_ = register("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
    public static final EntityType<ZombifiedPiglin> f_20531_ = register("zombified_piglin", Builder.<ZombifiedPiglin>m_20704_(ZombifiedPiglin::new, MobCategory.MONSTER).m_20719_().m_20699_(0.6F, 1.95F).m_20702_(8));
    // Players are made by the server on log-in, never through their type.
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(32));
    // Kinds the mod names only by id (clan hunts, feats, kill essence, memories, mounts): registered, no constant.
    static {
        register("elder_guardian", Builder.<ElderGuardian>m_20704_(ElderGuardian::new, MobCategory.MONSTER).m_20699_(1.9975F, 1.9975F).m_20702_(10));
        register("ender_dragon", Builder.<net.minecraft.world.entity.boss.enderdragon.EnderDragon>m_20704_(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, MobCategory.MONSTER).m_20719_().m_20699_(16.0F, 8.0F).m_20702_(10));
        register("enderman", Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F).m_20702_(8));
        register("ghast", Builder.<Ghast>m_20704_(Ghast::new, MobCategory.MONSTER).m_20719_().m_20699_(4.0F, 4.0F).m_20702_(10));
        register("guardian", Builder.<Guardian>m_20704_(Guardian::new, MobCategory.MONSTER).m_20699_(0.85F, 0.85F).m_20702_(8));
        register("husk", Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
        register("pillager", Builder.<Pillager>m_20704_(Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
        // Minecraft adds canSpawnFarFromPlayer for the shulker; here the flag comes only from the
        // category, so it is false.
        register("shulker", Builder.<Shulker>m_20704_(Shulker::new, MobCategory.MONSTER).m_20719_().m_20699_(1.0F, 1.0F).m_20702_(10));
        register("slime", Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(2.04F, 2.04F).m_20702_(10));
        register("stray", Builder.<Stray>m_20704_(Stray::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F).m_20702_(8));
        register("warden", Builder.<net.minecraft.world.entity.monster.warden.Warden>m_20704_(net.minecraft.world.entity.monster.warden.Warden::new, MobCategory.MONSTER).m_20719_().m_20699_(0.9F, 2.9F).m_20702_(16));
        register("witch", Builder.<Witch>m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
        register("zoglin", Builder.<Zoglin>m_20704_(Zoglin::new, MobCategory.MONSTER).m_20719_().m_20699_(1.3964844F, 1.4F).m_20702_(8));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean fireImmune, canSpawnFarFromPlayer;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange, updateInterval;
    @Nullable private String descriptionId;
    @Nullable private Component description;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean fireImmune, boolean canSpawnFarFromPlayer,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.fireImmune = fireImmune;
        this.canSpawnFarFromPlayer = canSpawnFarFromPlayer;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.m_20712_(id));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.m_7981_(type); } // getKey

    public static Optional<EntityType<?>> m_20632_(String id) {                 // byString
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.m_6612_(rl);
    }

    /** A new entity of this type in the level, or null when the type cannot be made that way. */
    @Nullable public T m_20615_(Level level) { return factory.m_20721_(this, level); } // create
    /** create(tag, level): a new entity of the type the tag's id names, loaded from the tag; empty for an unknown type. */
    public static Optional<Entity> m_20642_(net.minecraft.nbt.CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> (Entity) type.m_20615_(level)).map(e -> { e.m_20258_(tag); return e; });
    }

    public MobCategory m_20674_() { return category; }                           // getCategory
    public int m_20681_() { return clientTrackingRange; }                        // clientTrackingRange, in chunks
    public boolean m_20672_() { return fireImmune; }                             // fireImmune
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return tag.contains(this); } // is(tag)
    public EntityDimensions m_20680_() { return dimensions; }                    // getDimensions
    public AABB m_20585_(double x, double y, double z) { return dimensions.m_20384_(x, y, z); } // getAABB

    public String getDescriptionId() { return m_20675_(); }
    public String m_20675_() {                                                   // getDescriptionId
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(this);
            descriptionId = id == null ? "entity.unregistered_sadface" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() {                                                // getDescription
        if (description == null) description = Component.m_237115_(m_20675_());
        return description;
    }
    public Component getDescription() { return m_20676_(); }

    public ResourceLocation m_20677_() {                                         // getDefaultLootTable
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(this);
        return new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    @Override public String toString() { return m_20675_(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean fireImmune, canSpawnFarFromPlayer;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); } // of
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>((type, level) -> null, category); } // createNothing

        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; } // sized
        public Builder<T> m_20719_() { fireImmune = true; return this; }         // fireImmune
        public Builder<T> m_20716_() { canSpawnFarFromPlayer = true; return this; } // canSpawnFarFromPlayer
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; } // clientTrackingRange
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; } // updateInterval

        public EntityType<T> m_20712_(String id) {                               // build
            // The id is ignored here; Minecraft's build uses it to look up a data fixer type for
            // saving, and it also passes noSave, noSummon and block immunities, which this builder
            // lacks.
            return new EntityType<>(factory, category, fireImmune, canSpawnFarFromPlayer, dimensions, clientTrackingRange, updateInterval);
        }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T m_20721_(EntityType<T> type, Level level);                   // create
    }
}
