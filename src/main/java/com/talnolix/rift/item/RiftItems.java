/*
 * Registers the mod's items as static fields, each built lazily by a supplier handed to the shared
 * item register, and records every handle in an insertion-ordered catalog that the creative tab
 * iterates. Static fields initialize in declaration order when the class loads, so reg() fills ALL
 * in the same order the tab lists them, and anything passed to addExtra lands after whatever was
 * registered before that call. Weapon hit callbacks, ability actions and the enemy search are
 * lambdas or private helpers that run only when the game invokes them. Several of them cast the
 * player's level to ServerLevel, so they expect server-side calls. Calling init() only forces this
 * class to load, which runs all the registrations above.
 */
package com.talnolix.rift.item;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.eclipse.SecondAspects;
import com.talnolix.rift.eclipse.SecondRelic;
import com.talnolix.rift.weave.WeaveItem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The holder class. All mod items are registered here through DeferredRegister suppliers.
 */
public final class RiftItems {
    /**
     * A deferred register for creative tabs, using the same namespace string as the item ids; TAB
     * below is its only entry in this file.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "ssriftbound");
    // Every item registered through reg(), in order, for the creative inventory tab
    public static final Map<String, RegistryObject<Item>> ALL = new LinkedHashMap<>();

    /**
     * The supplier is handed on unchanged, so no Item is constructed here; it is built only when
     * the register fires.
     */
    private static RegistryObject<Item> reg(String id, Supplier<Item> item) {
        // The register returns a handle right away, and that handle is what the catalog stores.
        RegistryObject<Item> ro = RiftRegistry.ITEMS.register(id, item);
        // Keyed by id, so a repeated id replaces the earlier handle while keeping the original
        // position, because LinkedHashMap keeps the first insertion order on re-put.
        ALL.put(id, ro);
        return ro;
    }

    /** Adds an item registered elsewhere to the catalog. */
    public static void addExtra(String id, RegistryObject<Item> ro) {
        // This only adds the item to the catalog and does not register it with ITEMS, so ro must
        // come from a register that is fired elsewhere.
        ALL.put(id, ro);
    }

    /**
     * A new Properties is created on every call, so builder calls chained for one item never carry
     * over to another.
     */
    private static Item.Properties p() { return new Item.Properties(); }

    // Line 1 resources
    public static final RegistryObject<Item> RIFTSTEEL_INGOT = reg("riftsteel_ingot", () -> new Item(p()));
    /**
     * This is the same property call that armor() applies when its fire flag is true.
     */
    public static final RegistryObject<Item> CINDER_INGOT = reg("cinder_ingot", () -> new Item(p().m_41486_()));
    public static final RegistryObject<Item> WRAITH_THREAD = reg("wraith_thread", () -> new Item(p()));

    // Line 1 weapons
    public static final RegistryObject<Item> RIFTSTEEL_BLADE = reg("riftsteel_blade", () ->
            new RiftWeapon(RiftTier.RIFTSTEEL, 3, -2.4F, 0.0, (t, a) -> t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0)), p()));
    /**
     * The callback's arguments are target then attacker, the same order chainLightning takes. This
     * one hands the target an int of 3.
     */
    public static final RegistryObject<Item> CINDERFANG_DAGGER = reg("cinderfang_dagger", () ->
            new RiftWeapon(RiftTier.CINDER, 0, -1.6F, 0.0, (t, a) -> t.m_20254_(3), p().m_41486_()));
    /**
     * This is the only weapon here that passes null instead of a hit callback, and the only one
     * with a nonzero fourth argument (1.5).
     */
    public static final RegistryObject<Item> VOIDPIERCER_SPEAR = reg("voidpiercer_spear", () ->
            new RiftWeapon(RiftTier.RIFTSTEEL, 2, -2.6F, 1.5, null, p()));
    /**
     * A method reference used as the hit callback, so every landed hit runs the chain search in
     * chainLightning.
     */
    public static final RegistryObject<Item> THUNDERBRAND_AXE = reg("thunderbrand_axe", () ->
            new RiftWeapon(RiftTier.CINDER, 5, -3.0F, 0.0, RiftItems::chainLightning, p().m_41486_()));
    public static final RegistryObject<Item> EMBERBRAND_GREATSWORD = reg("emberbrand_greatsword", () ->
            new RiftWeapon(RiftTier.CINDER, 4, -3.0F, 0.0, (t, a) -> {
                t.m_20254_(5);
                // Passes strength 0.8 with the x and z offsets from target to attacker. For
                // example, an attacker at x=10 and a target at x=7 give 3. The mace uses the same
                // form with 1.2.
                t.m_147240_(0.8, a.m_20185_() - t.m_20185_(), a.m_20189_() - t.m_20189_());
            }, p().m_41486_()));
    public static final RegistryObject<Item> FROSTBITE_RAPIER = reg("frostbite_rapier", () ->
            new RiftWeapon(RiftTier.RIFTSTEEL, 1, -1.8F, 0.0, (t, a) -> {
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                // Adds 60 and caps the sum at 300. A current value of 280 becomes 300, not 340, so
                // repeated hits can't push it past the cap.
                t.m_146917_(Math.min(t.m_146888_() + 60, 300));
            }, p()));
    /**
     * A plain vanilla bow with no hit callback. The only custom setting is the 640 passed to
     * m_41503_.
     */
    public static final RegistryObject<Item> WRAITHBOW = reg("wraithbow", () -> new BowItem(p().m_41503_(640)));
    public static final RegistryObject<Item> GRAVEWARDEN_SCYTHE = reg("gravewarden_scythe", () ->
            new RiftWeapon(RiftTier.RIFTSTEEL, 2, -2.4F, 0.0, (t, a) -> t.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0)), p()));
    public static final RegistryObject<Item> BONECRUSHER_MACE = reg("bonecrusher_mace", () ->
            new RiftWeapon(RiftTier.RIFTSTEEL, 5, -3.2F, 0.0, (t, a) -> {
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
                t.m_147240_(1.2, a.m_20185_() - t.m_20185_(), a.m_20189_() - t.m_20189_());
            }, p()));
    /**
     * The scepter behaviour lives in RiftScepter. Here it gets 250 through m_41503_ plus the
     * fire-flag property.
     */
    public static final RegistryObject<Item> CINDER_SCEPTER = reg("cinder_scepter", () -> new RiftScepter(p().m_41503_(250).m_41486_()));

    // Line 1 tools
    public static final RegistryObject<Item> RIFTSTEEL_PICKAXE = reg("riftsteel_pickaxe", () -> new PickaxeItem(RiftTier.RIFTSTEEL, 1, -2.8F, p()));
    /**
     * The tool lines pass the RIFTSTEEL tier straight to vanilla constructors, and only the damage
     * and speed modifiers differ between them.
     */
    public static final RegistryObject<Item> RIFTSTEEL_AXE = reg("riftsteel_axe", () -> new AxeItem(RiftTier.RIFTSTEEL, 5.0F, -3.1F, p()));
    public static final RegistryObject<Item> RIFTSTEEL_SHOVEL = reg("riftsteel_shovel", () -> new ShovelItem(RiftTier.RIFTSTEEL, 1.5F, -3.0F, p()));
    public static final RegistryObject<Item> RIFTSTEEL_HOE = reg("riftsteel_hoe", () -> new HoeItem(RiftTier.RIFTSTEEL, -3, 0.0F, p()));
    public static final RegistryObject<Item> RIFTSTEEL_SHEARS = reg("riftsteel_shears", () -> new ShearsItem(p().m_41503_(600)));

    // Line 1 armor
    public static final RegistryObject<Item> RIFTSTEEL_HELMET = armor("riftsteel_helmet", RiftArmorMaterial.RIFTSTEEL, ArmorItem.Type.HELMET, false);
    public static final RegistryObject<Item> RIFTSTEEL_CHESTPLATE = armor("riftsteel_chestplate", RiftArmorMaterial.RIFTSTEEL, ArmorItem.Type.CHESTPLATE, false);
    public static final RegistryObject<Item> RIFTSTEEL_LEGGINGS = armor("riftsteel_leggings", RiftArmorMaterial.RIFTSTEEL, ArmorItem.Type.LEGGINGS, false);
    public static final RegistryObject<Item> RIFTSTEEL_BOOTS = armor("riftsteel_boots", RiftArmorMaterial.RIFTSTEEL, ArmorItem.Type.BOOTS, false);
    public static final RegistryObject<Item> CINDERPLATE_HELMET = armor("cinderplate_helmet", RiftArmorMaterial.CINDERPLATE, ArmorItem.Type.HELMET, true);
    public static final RegistryObject<Item> CINDERPLATE_CHESTPLATE = armor("cinderplate_chestplate", RiftArmorMaterial.CINDERPLATE, ArmorItem.Type.CHESTPLATE, true);
    public static final RegistryObject<Item> CINDERPLATE_LEGGINGS = armor("cinderplate_leggings", RiftArmorMaterial.CINDERPLATE, ArmorItem.Type.LEGGINGS, true);
    public static final RegistryObject<Item> CINDERPLATE_BOOTS = armor("cinderplate_boots", RiftArmorMaterial.CINDERPLATE, ArmorItem.Type.BOOTS, true);

    /**
     * With fire true, the piece gets the same extra property as the cinder items; the RIFTSTEEL
     * set passes false and CINDERPLATE passes true.
     */
    private static RegistryObject<Item> armor(String id, RiftArmorMaterial mat, ArmorItem.Type type, boolean fire) {
        return reg(id, () -> new ArmorItem(mat, type, fire ? p().m_41486_() : p()));
    }

    // Line 1 food and potions
    public static final RegistryObject<Item> EMBER_BREAD = reg("ember_bread", () -> new Item(p()
            .m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.8F)
                    .effect(() -> new MobEffectInstance(MobEffects.f_19607_, 600, 0), 1.0F).m_38767_())));
    /**
     * Each effect is given probability 1.0F, so both are applied whenever the apple is eaten.
     */
    public static final RegistryObject<Item> DREAMDEW_APPLE = reg("dreamdew_apple", () -> new Item(p().m_41497_(Rarity.UNCOMMON)
            .m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2F).m_38765_()
                    .effect(() -> new MobEffectInstance(MobEffects.f_19617_, 2400, 1), 1.0F)
                    .effect(() -> new MobEffectInstance(MobEffects.f_19605_, 100, 0), 1.0F).m_38767_())));
    /**
     * The effect list sits behind a supplier, so each call builds new MobEffectInstance objects
     * instead of sharing one list. Durations are in ticks, so 1200 is 60 seconds at 20 ticks per
     * second.
     */
    public static final RegistryObject<Item> RIFT_FLASK = reg("rift_flask", () -> new RiftDrink(p().m_41487_(16), () -> List.of(
            new MobEffectInstance(MobEffects.f_19605_, 200, 1),
            new MobEffectInstance(MobEffects.f_19617_, 1200, 1))));
    public static final RegistryObject<Item> STAMINA_DRAUGHT = reg("stamina_draught", () -> new RiftDrink(p().m_41487_(16), () -> List.of(
            new MobEffectInstance(MobEffects.f_19596_, 1200, 1),
            new MobEffectInstance(MobEffects.f_19598_, 1200, 0))));
    public static final RegistryObject<Item> NIGHTSIGHT_TONIC = reg("nightsight_tonic", () -> new RiftDrink(p().m_41487_(16),
            () -> List.of(new MobEffectInstance(MobEffects.f_19611_, 6000, 0))));

    // Line 1 consumables
    public static final RegistryObject<Item> SEAM_PEARL = reg("seam_pearl", () -> new RiftAbilityItem(p().m_41487_(16),
            40, RiftAbilityItem.Cost.CONSUME, RiftItems::seamStep));
    /**
     * Both DAMAGE-cost items (this charm with 8 and the plume with 3) are also the only ability
     * items given m_41503_.
     */
    public static final RegistryObject<Item> PHOENIX_CHARM = reg("phoenix_charm", () -> new RiftAbilityItem(p().m_41503_(8).m_41497_(Rarity.RARE).m_41486_(),
            2400, RiftAbilityItem.Cost.DAMAGE, (player, stack) -> {
                player.m_5634_(10.0F);
                player.m_20095_();
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 600, 0));
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123744_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.8, 0.5, 0.05);
                // Passing null as the player argument means the sound is not excluded for anyone,
                // including the user.
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0F, 1.2F);
                return true;
            }));
    public static final RegistryObject<Item> SMOKE_BOMB = reg("smoke_bomb", () -> new RiftAbilityItem(p().m_41487_(16),
            60, RiftAbilityItem.Cost.CONSUME, (player, stack) -> {
                // Each enemy within 8 blocks, as measured by nearbyEnemies, receives both effects
                // for 100 ticks.
                for (LivingEntity e : nearbyEnemies(player, 8.0)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                }
                // This self-effect is applied once after the loop, even when no enemies were
                // found.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100, 0));
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123755_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 80, 1.5, 1.0, 1.5, 0.02);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.2F, 0.6F);
                return true;
            }));

    // Line 2 relics
    private static RegistryObject<Item> relic(String id, SecondAspects.Def aspect) {
        // Relics have a stack size of 1 and forward only aspect.id(), not the whole Def.
        return reg(id, () -> new SecondRelic(p().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_(), aspect.id()));
    }
    public static final RegistryObject<Item> ECLIPSE_RELIC = relic("eclipse_relic", SecondAspects.ECLIPSE);

    /**
     * The item id and the aspect name need not match; the only link between them is the aspect
     * passed here.
     */
    public static final RegistryObject<Item> HEARTWOOD_RELIC = relic("heartwood_relic", SecondAspects.THORNWARDEN);
    public static final RegistryObject<Item> STORMGLASS_RELIC = relic("stormglass_relic", SecondAspects.TEMPEST);
    public static final RegistryObject<Item> DUNE_RELIC = relic("dune_relic", SecondAspects.DUNE);
    public static final RegistryObject<Item> CHOIR_RELIC = relic("choir_relic", SecondAspects.CHOIR);
    public static final RegistryObject<Item> ASHEN_RELIC = relic("ashen_relic", SecondAspects.ASHEN);
    public static final RegistryObject<Item> FORTUNE_RELIC = relic("fortune_relic", SecondAspects.FORTUNE);
    public static final RegistryObject<Item> OSSUARY_RELIC = relic("ossuary_relic", SecondAspects.OSSUARY);
    public static final RegistryObject<Item> STORMSCALE_RELIC = relic("stormscale_relic", SecondAspects.COIL);

    public static final RegistryObject<Item> VEILWING_RELIC = relic("veilwing_relic", SecondAspects.PREDATOR);
    public static final RegistryObject<Item> GRAVEMANTLE_RELIC = relic("gravemantle_relic", SecondAspects.GRAVEMANTLE);
    public static final RegistryObject<Item> BLIGHTBONE_RELIC = relic("blightbone_relic", SecondAspects.BLIGHTBONE);
    public static final RegistryObject<Item> SQUALL_RELIC = relic("squall_relic", SecondAspects.SQUALL);
    public static final RegistryObject<Item> REAPER_RELIC = relic("reaper_relic", SecondAspects.REAPER);
    /**
     * Uses the same stack size of 1 as the relics, but with RARE rarity, and it is not built
     * through relic().
     */
    public static final RegistryObject<Item> TRIAL_HORN = reg("trial_horn", () -> new TrialHorn(p().m_41487_(1).m_41497_(Rarity.RARE)));

    // Line 2 cross-cutting items
    public static final RegistryObject<Item> ECHO_BELL = reg("echo_bell", () -> new RiftAbilityItem(p().m_41487_(1),
            400, RiftAbilityItem.Cost.NONE, (player, stack) -> {
                // Reveals every enemy within range
                for (LivingEntity e : nearbyEnemies(player, 24.0))
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
                // Volume 2.0 is higher than the other ability sounds here, and it plays after the
                // reveal loop whether or not any enemy was found.
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0F, 0.8F);
                return true;
            }));
    public static final RegistryObject<Item> WARDING_SALT = reg("warding_salt", () -> new RiftAbilityItem(p(),
            100, RiftAbilityItem.Cost.CONSUME, (player, stack) -> {
                // Unlike the other consumables, this one changes only the user and plays no sound.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 0));
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123810_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.5, 0.8, 0.5, 0.03);
                return true;
            }));
    public static final RegistryObject<Item> FORTUNE_COIN = reg("fortune_coin", () -> new RiftAbilityItem(p().m_41497_(Rarity.UNCOMMON),
            200, RiftAbilityItem.Cost.CONSUME, (player, stack) -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 6000, 0));
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.6F);
                return true;
            }));
    public static final RegistryObject<Item> RIFT_COMPASS = reg("rift_compass", () -> new RiftAbilityItem(p().m_41487_(1),
            20, RiftAbilityItem.Cost.NONE, (player, stack) -> {
                // The four arguments fill the translation's placeholders in order: block x, y and
                // z, then the level key's location as a string. The true flag is passed along with
                // the message.
                player.m_5661_(Component.m_237110_("item.ssriftbound.rift_compass.msg",
                        player.m_20183_().m_123341_(), player.m_20183_().m_123342_(), player.m_20183_().m_123343_(),
                        player.m_9236_().m_46472_().m_135782_().toString()), true);
                return true;
            }));
    public static final RegistryObject<Item> FEATHERFALL_PLUME = reg("featherfall_plume", () -> new RiftAbilityItem(p().m_41503_(3),
            100, RiftAbilityItem.Cost.DAMAGE, (player, stack) -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 1200, 0));
                // This clears f_19789_, as seamStep does after its teleport, so the value
                // accumulated before use is dropped.
                player.f_19789_ = 0.0F;
                return true;
            }));
    /**
     * A plain Item with no behaviour in this file.
     */
    public static final RegistryObject<Item> SEAM_TOTEM = reg("seam_totem", () -> new Item(p().m_41487_(1).m_41497_(Rarity.RARE)));

    // Line 3 tools of the craft
    public static final RegistryObject<Item> POCKET_LOOM = reg("pocket_loom", () -> new WeaveItem(WeaveItem.Kind.LOOM, p().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> SPELLBOOK = reg("spellbook", () -> new WeaveItem(WeaveItem.Kind.BOOK, p().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> HALL_LOOM = reg("hall_loom", () -> new WeaveItem(WeaveItem.Kind.LOOM, p().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> UNWOVEN_THREAD = reg("unwoven_thread", () -> new WeaveItem(WeaveItem.Kind.UNWOVEN, p()));
    public static final RegistryObject<Item> RADIANT_THREAD = reg("radiant_thread", () -> new WeaveItem(WeaveItem.Kind.RADIANT, p().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> THREAD_SCROLL = reg("thread_scroll", () -> new WeaveItem(WeaveItem.Kind.SCROLL, p().m_41487_(16)));

    /** Creative tab listing every item in ALL. */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("riftbound", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.ssriftbound"))
            .m_257737_(() -> new ItemStack((ItemLike) RIFTSTEEL_BLADE.get()))
            .m_257501_((params, out) -> ALL.values().forEach(ro -> out.m_246326_((ItemLike) ro.get())))
            .m_257652_());

    private RiftItems() {}

    /** Plain holder; the static fields above are the registration. */
    public static void init() {}

    /**
     * The player's bounding box is grown by radius, then the filter removes the player, anything
     * not alive, and non-Enemy entities.
     */
    private static List<LivingEntity> nearbyEnemies(ServerPlayer player, double radius) {
        // The squared-distance check turns the box into a sphere. With radius 8, an entity offset
        // by 6 in x and 6 in z is inside the box, but its 72 exceeds 64, so it is dropped.
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_() && e instanceof Enemy && e.m_20280_(player) <= radius * radius);
    }

    private static void chainLightning(LivingEntity target, LivingEntity attacker) {
        // The box is grown by 4 around the target, with no distance check, so entities near the
        // box corners still qualify.
        Iterator<LivingEntity> it = target.m_9236_().m_6443_(LivingEntity.class,
                target.m_20191_().m_82400_(4.0),
                e -> e != target && e != attacker && e.m_6084_() && e instanceof Enemy).iterator();
        // Only the first match from the query is struck, so the chain never jumps more than once.
        // When nothing matches, the method does nothing.
        if (it.hasNext()) {
            LivingEntity next = it.next();
            // The damage source uses the attacker in both positions, and the damage is a fixed 4.0
            // whatever weapon triggered it.
            next.m_6469_(attacker.m_9236_().m_269111_().m_269104_(attacker, attacker), 4.0F);
            // Damage is dealt on either side, but the two particle columns (at the struck entity
            // and at the original target) appear only on a ServerLevel.
            if (attacker.m_9236_() instanceof ServerLevel s) {
                s.m_8767_(ParticleTypes.f_175830_, next.m_20185_(), next.m_20186_() + 1.0, next.m_20189_(), 15, 0.3, 0.5, 0.3, 0.2);
                s.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 15, 0.3, 0.5, 0.3, 0.2);
            }
        }
    }

    /** Blink: raycast up to 12 blocks, place the player just before what they hit. */
    private static boolean seamStep(ServerPlayer player, ItemStack stack) {
        // Eye position and look direction come first because both the ray and the landing offset
        // depend on them.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The ray end is 12 units along the look vector from the eye, so the jump can never exceed
        // 12 blocks.
        Vec3 end = eye.m_82549_(look.m_82490_(12.0));
        // Only block colliders stop the ray, and fluids are ignored, so the player can blink
        // through water.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a hit, the point is pulled back 0.6 along the look direction so the player doesn't
        // land inside the block. Looking along +x at a wall hit at x=10.0 gives x=9.4.
        Vec3 dest = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_().m_82546_(look.m_82490_(0.6));
        // The cast assumes a server-side call.
        ServerLevel s = (ServerLevel) player.m_9236_();
        // Departure particles are spawned before the teleport, while the player's position is
        // still the old one.
        s.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.3, 0.6, 0.3, 0.3);
        // dest is at eye level, so the eye height is subtracted to get the feet position; on a
        // block's top face it already is one.
        player.m_6021_(dest.f_82479_, hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP
                ? dest.f_82480_ : dest.f_82480_ - player.m_20192_(), dest.f_82481_);
        // Cleared after the move so the height difference from the blink isn't carried into the
        // arrival.
        player.f_19789_ = 0.0F;
        // Arrival particles and the sound read the player's position again, after the teleport.
        s.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.3, 0.6, 0.3, 0.3);
        s.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.2F);
        return true;
    }
}
