/*
 * Keeps one server-side servant mob beside each untethered player while servants are enabled in
 * the config. The servant's entity type depends on the player's patron, and its strength grows
 * with the player's rank. Its UUID, return time and gear live in the player's untethered record. A
 * once-a-second server tick summons, rescales, teleports or walks each servant back to its owner,
 * and event handlers deal with its death, drops, reloads, logouts, right clicks and the /servant
 * command. Gear moves between the mob, a chest screen and the record, so only one of them holds it
 * at a time.
 */
package com.talnolix.untethered;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.hope.OldGods;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Its handlers are static and registered on the Forge event bus, so all state lives in player
 * records and entity data rather than in fields.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Servants {

    public static final String TAG = "shadowslave_servant";
    public static final String BELOW_TAG = "shadowslave_servant_below";

    /**
     * Record key holding the UUID of the live servant; every check that a mob is the current
     * servant compares against it.
     */
    private static final String KEY = "servant";
    /**
     * Record key holding the game time at which a fallen servant may be summoned again.
     */
    private static final String BACK = "servantBack";
    /**
     * Record key holding the saved gear list, each entry carrying a "Slot" index into GEAR_SLOTS.
     */
    private static final String GEAR = "servantGear";
    /**
     * Boolean in the mob's persistent data; true means the servant holds its place instead of
     * following.
     */
    private static final String STAY = TAG + "_stay";
    /**
     * Fixed modifier ids, so scale can remove its earlier modifier before adding a new one instead
     * of stacking them.
     */
    private static final UUID HEALTH = UUID.fromString("5a1e7f02-8c3d-4b9e-a6f1-2d3c4b5a6e11");
    private static final UUID DAMAGE = UUID.fromString("5a1e7f02-8c3d-4b9e-a6f1-2d3c4b5a6e12");
    /**
     * Added to the current game time when a servant dies: 20 ticks a second times 300 seconds
     * gives 6000 ticks.
     */
    static final int RETURN_TICKS = 20 * 60 * 5; // five minutes

    private Servants() {
    }

    /**
     * The switch has no default, so adding a Patron constant will not compile until it is given a
     * type here.
     */
    public static EntityType<? extends Mob> kind(OldGods.Patron patron) {
        return switch (patron) {
            case SUN -> EntityType.f_20551_;
            case WAR -> EntityType.f_20493_;
            case STORM -> EntityType.f_20491_;
            case HEART -> EntityType.f_20456_;
            case BEAST -> EntityType.f_20499_;
            case SHADOW -> EntityType.f_20497_;
            case WEAVER -> EntityType.f_20479_;
            case NETHER -> EntityType.f_20512_;
            case HOPE -> EntityType.f_20460_;
            case OBLIVION -> EntityType.f_20568_;
            case ARIEL -> EntityType.f_20518_;
            case MIRAGE -> EntityType.f_20459_;
            case RIME -> EntityType.f_20514_;
        };
    }

    /** Ranks past Sleeper, 0 to 5. */
    public static int steps(ServerPlayer sp) {
        // Players without soul data count as Sleeper. A rank three places after Sleeper gives 3,
        // and anything below Sleeper gives 0.
        Rank rank = SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.SLEEPER);
        return Math.max(0, Math.min(5, rank.ordinal() - Rank.SLEEPER.ordinal()));
    }

    /**
     * Searches every server level for the recorded UUID and returns a living Mob. It returns null
     * when the record has no key or no living mob is found, and it leaves a stale key in place.
     */
    public static @Nullable Mob of(ServerPlayer sp) {
        CompoundTag record = Untethered.record(sp);
        if (!record.m_128403_(KEY)) {
            return null;
        }
        UUID id = record.m_128342_(KEY);
        for (ServerLevel level : sp.f_8924_.m_129785_()) {
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_()) {
                return mob;
            }
        }
        return null;
    }

    /**
     * All four must hold: untethered, alive, the m_5833_ check false, and servants enabled in the
     * config.
     */
    static boolean wanted(ServerPlayer sp) {
        return Untethered.is(sp) && sp.m_6084_() && !sp.m_5833_()
                && SoulConfig.UNTETHERED_SERVANTS.get();
    }

    /**
     * Returns null without spawning when there is no patron, when the patron's type is a monster
     * on Peaceful, or when creation fails.
     */
    static @Nullable Mob summon(ServerPlayer sp) {
        OldGods.Patron patron = Untethered.patron(sp);
        if (patron == null) {
            return null;
        }
        ServerLevel level = sp.m_284548_();
        if (level.m_46791_() == Difficulty.PEACEFUL
                && kind(patron).m_20674_() == MobCategory.MONSTER) {
            return null;
        }
        Mob mob = kind(patron).m_20615_(level);
        if (mob == null) {
            return null;
        }
        BlockPos at = near(level, sp.m_20183_());
        // Centres the mob on the chosen block and faces it the way the player looks.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sp.m_146908_(), 0);
        mob.m_6593_(Component.m_237110_("servant.shadowslave.name",
                patron.title()).m_130940_(ChatFormatting.DARK_AQUA));
        mob.m_20340_(true);
        mob.m_20049_(TAG);
        mob.m_21530_();
        if (mob instanceof Wolf wolf) {
            wolf.m_21828_(sp);
        }
        if (mob instanceof AbstractPiglin piglin) {
            piglin.m_34670_(true);
        }
        if (mob instanceof Hoglin hoglin) {
            hoglin.m_34564_(true);
        }
        // Binding, tag and gear are set before the mob enters the level, so it joins already owned
        // and equipped.
        Allies.bind(mob, sp);
        wear(mob, Untethered.record(sp));
        level.m_7967_(mob);
        scale(mob, steps(sp));
        // Overwrites any older key, so an earlier servant no longer matches the record and is
        // refused on reload.
        Untethered.record(sp).m_128362_(KEY, mob.m_20148_());
        level.m_8767_(ParticleTypes.f_123789_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 30, 0.4, 0.6, 0.4, 0.05);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11868_, SoundSource.NEUTRAL, 0.8F, 1.2F);
        return mob;
    }

    /** Grow the servant with your rank: half its base health and two damage more per step. */
    public static void scale(Mob m, int steps) {
        var health = m.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22120_(HEALTH);
            double base = health.m_22115_();
            if (steps > 0) { // capped so max health never passes 1024
                health.m_22125_(new AttributeModifier(HEALTH, "Servant's rank",
                        Math.min(1024 - base, base * 0.5 * steps),
                        AttributeModifier.Operation.ADDITION));
            }
            // Health is set to the new max, so callers who want to keep the current fraction must
            // restore it afterwards.
            m.m_21153_(m.m_21233_());
        }
        var damage = m.m_21051_(Attributes.f_22281_);
        if (damage != null) {
            damage.m_22120_(DAMAGE);
            if (steps > 0) {
                damage.m_22125_(new AttributeModifier(DAMAGE, "Servant's rank",
                        2.0 * steps, AttributeModifier.Operation.ADDITION));
            }
        }
        // Records the steps applied so the tick handler can tell when the owner's rank has
        // changed.
        m.getPersistentData().m_128405_(TAG + "_steps", steps);
    }

    /**
     * Tries up to eight random spots within two blocks on x and z at the same height. A spot is
     * taken when it and the block above pass m_60795_ and the block below does not; otherwise the
     * player's own position is used.
     */
    private static BlockPos near(ServerLevel level, BlockPos pos) {
        for (int attempt = 0; attempt < 8; attempt++) {
            int x = pos.m_123341_() + level.f_46441_.m_188503_(5) - 2;
            int z = pos.m_123343_() + level.f_46441_.m_188503_(5) - 2;
            BlockPos candidate = new BlockPos(x, pos.m_123342_(), z);
            if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_()
                    && !level.m_8055_(candidate.m_7495_()).m_60795_()) {
                return candidate;
            }
        }
        return pos;
    }

    /** Move the servant next to you, across dimensions when it must. */
    static void bringTo(Mob m, ServerPlayer sp) {
        // The spot is picked in the player's level before any move, so it is valid at the
        // destination.
        BlockPos at = near(sp.m_284548_(), sp.m_20183_());
        if (m.m_9236_() != sp.m_9236_()) {
            var moved = m.changeDimension(sp.m_284548_(), new ITeleporter() {
                @Override
                public Entity placeEntity(Entity entity, ServerLevel current, ServerLevel dest, float yaw,
                                          Function<Boolean, Entity> reposition) {
                    // The entity returned here may be a new instance with a new UUID, which is why
                    // the record is updated after the move.
                    Entity e = reposition.apply(false);
                    e.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    return e;
                }
            });
            if (moved != null) {
                Untethered.record(sp).m_128362_(KEY, moved.m_20148_());
            }
        } else {
            // Same level: teleport, then stop its current path so it does not walk back toward an
            // old goal.
            m.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            m.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once a second, at the end of ticks whose count leaves 7 when divided by 20, for
        // example ticks 27 and 47.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 7) {
            return;
        }
        var server = event.getServer();
        // Death also reads its time from this same level, so BACK and now are compared on one
        // clock.
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Quest flags are updated for every untethered player, even when servants are
            // disabled.
            if (Untethered.is(sp)) {
                questFlags(sp);
            }
            if (!wanted(sp)) {
                continue;
            }
            Mob m = of(sp);
            CompoundTag record = Untethered.record(sp);
            if (m == null) {
                // Summon again once the return cooldown has passed.
                if (now >= record.m_128454_(BACK)) {
                    summon(sp);
                }
                continue;
            }
            int steps = steps(sp);
            // Example: 10 of 20 health, and a rank-up that raises the max to 30, leaves it at 15
            // rather than full.
            if (m.getPersistentData().m_128451_(TAG + "_steps") != steps) {
                float frac = m.m_21223_() / m.m_21233_();
                scale(m, steps);
                m.m_21153_(m.m_21233_() * frac);
            }
            // Squared distance; a different dimension counts as infinitely far, so it is always
            // teleported and staying is ignored.
            double distance = m.m_9236_() == sp.m_9236_() ? m.m_20280_(sp) : Double.MAX_VALUE;
            // A staying servant keeps its place only within 64 blocks; farther away it is fetched
            // like any other.
            if (m.getPersistentData().m_128471_(STAY) && distance < 64 * 64.0) {
                continue;
            }
            if (distance > 32 * 32.0) {
                bringTo(m, sp);
            } else if (distance > 10 * 10.0 && (m.m_5448_() == null || !m.m_5448_().m_6084_())) {
                m.m_21573_().m_5624_(sp, 1.2);
            }
        }
    }

    /** Death is not over. It gets 5 minutes and comes back. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only tagged mobs on a server matter, and nothing is recorded if the owner is offline.
        if (!(event.getEntity() instanceof Mob m) || !m.m_19880_().contains(TAG) || m.m_20194_() == null) {
            return;
        }
        UUID owner = Allies.allyOf(m);
        ServerPlayer sp = owner == null ? null : m.m_20194_().m_6846_().m_11259_(owner);
        if (sp == null) {
            return;
        }
        CompoundTag record = Untethered.record(sp);
        // Acts only when the dying mob is the one the record names, so an older copy cannot start
        // a cooldown.
        if (record.m_128403_(KEY) && record.m_128342_(KEY).equals(m.m_20148_())) {
            record.m_128473_(KEY);
            record.m_128356_(BACK, m.m_20194_().m_129783_().m_46467_() + RETURN_TICKS);
            // Gear goes back to the player because the next summon starts with an empty GEAR list.
            giveBackGear(sp, record);
            sp.m_213846_(Component.m_237115_("servant.shadowslave.fallen")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Servants leave no drops behind. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Cancels the whole drop list, including any gear the mob wears; that gear has already
        // been returned or still sits in the record.
        if (event.getEntity().m_19880_().contains(TAG) || event.getEntity().m_19880_().contains(BELOW_TAG)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (event.getEntity().m_19880_().contains(TAG) || event.getEntity().m_19880_().contains(BELOW_TAG)) {
            event.setCanceled(true);
        }
    }

    /** A servant loaded from disk is refused unless its online owner's record still names it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!event.loadedFromDisk() || !e.m_19880_().contains(TAG)) {
            return;
        }
        UUID owner = Allies.allyOf(e);
        ServerPlayer sp = owner == null ? null : e.m_20194_().m_6846_().m_11259_(owner);
        CompoundTag record = sp == null ? null : Untethered.record(sp);
        if (record == null || !record.m_128403_(KEY) || !record.m_128342_(KEY).equals(e.m_20148_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // An open gear chest is closed first, so its items reach the record before it is saved.
            sp.m_6915_();
            dismiss(sp);
        }
    }

    /** Remove the servant from the world and forget it. */
    static void dismiss(ServerPlayer sp) {
        Mob m = of(sp);
        if (m != null) {
            m.m_146870_();
        }
        Untethered.record(sp).m_128473_(KEY);
    }

    /** Marks the claim and every trial already passed. */
    static void questFlags(ServerPlayer sp) {
        CompoundTag record = Untethered.record(sp);
        record.m_128379_("q_claimed", true);
        int n = Trials.state(sp).m_128451_("n");
        for (int k = 1; k <= 5; k++) {
            if (n > k || Trials.next(sp) > k) {
                record.m_128379_("q_trial" + k, true);
            }
        }
    }

    /**
     * Index order is shared by the saved "Slot" values and the first six chest slots; indexes 0
     * and 1 are the hands, which take any item.
     */
    private static final EquipmentSlot[] GEAR_SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    static void wear(Mob m, CompoundTag record) {
        // Type 10 selects compound entries; entries whose slot lies outside the array are skipped.
        ListTag list = record.m_128437_(GEAR, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < GEAR_SLOTS.length) {
                m.m_8061_(GEAR_SLOTS[slot], ItemStack.m_41712_(entry));
                m.m_21409_(GEAR_SLOTS[slot], 0);
            }
        }
    }

    private static void giveBackGear(ServerPlayer sp, CompoundTag record) {
        ListTag list = record.m_128437_(GEAR, 10);
        for (int i = 0; i < list.size(); i++) {
            give(sp, ItemStack.m_41712_(list.m_128728_(i)));
        }
        record.m_128473_(GEAR);
    }

    /**
     * Empty stacks are ignored; what does not fit in the inventory is dropped at the player.
     */
    private static void give(ServerPlayer sp, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        if (!sp.m_150109_().m_36054_(stack)) {
            sp.m_36176_(stack, false);
        }
    }

    /** Right click toggles stay and follow, sneaking opens the gear chest. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Mob m) || !m.m_19880_().contains(TAG)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Cancelled for either hand and for any player, so no vanilla interaction happens with a
        // servant; only the main hand then goes on.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return; // only the main hand answers
        }
        UUID owner = Allies.allyOf(m);
        if (owner == null || !owner.equals(sp.m_20148_())) {
            sp.m_5661_(Component.m_237115_("servant.shadowslave.not_yours"), true);
            return;
        }
        if (sp.m_6144_()) {
            openGear(sp, m);
            return;
        }
        Untethered.record(sp).m_128379_("q_servant", true);
        // Flips the stored flag; a missing flag reads as false, so the first click sets stay.
        boolean stay = !m.getPersistentData().m_128471_(STAY);
        m.getPersistentData().m_128379_(STAY, stay);
        if (stay) {
            m.m_21573_().m_26573_();
        }
        // Picks one of six talk lines, numbered 0 to 5.
        int line = sp.m_217043_().m_188503_(6);
        sp.m_213846_(Component.m_237113_("<").m_7220_(m.m_5446_()).m_130946_("> ")
                .m_7220_(Component.m_237115_("servant.shadowslave.talk." + line)
                        .m_130940_(ChatFormatting.ITALIC)));
        sp.m_5661_(Component.m_237115_(stay
                ? "servant.shadowslave.stay" : "servant.shadowslave.follow")
                .m_130940_(ChatFormatting.DARK_AQUA), true);
        m.m_8032_();
    }

    private static void openGear(ServerPlayer sp, Mob m) {
        // A nine-slot box shown as a one-row chest; closing it by any path, including logout, runs
        // closeGear.
        var box = new SimpleContainer(9) {
            @Override
            public void m_5785_(Player player) {
                super.m_5785_(player);
                Servants.closeGear(sp, m, this);
            }
        };
        for (int i = 0; i < GEAR_SLOTS.length; i++) {
            box.m_6836_(i, m.m_6844_(GEAR_SLOTS[i]).m_41777_());
        }
        for (EquipmentSlot slot : GEAR_SLOTS) {
            m.m_8061_(slot, ItemStack.f_41583_);
        }
        Untethered.record(sp).m_128473_(GEAR);
        sp.m_5893_(new SimpleMenuProvider((id, inv, p) ->
                new ChestMenu(MenuType.f_39957_,
                        id, inv, box, 1) {
                    @Override
                    public boolean m_6875_(Player viewer) {
                        // The screen stays open only while the servant lives and the viewer is
                        // within 8 blocks (64 squared).
                        return m.m_6084_() && viewer.m_20280_(m) < 64;
                    }
                }, Component.m_237115_("servant.shadowslave.gear")));
    }

    private static void closeGear(ServerPlayer sp, Mob m, SimpleContainer box) {
        ListTag list = new ListTag();
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack stack = box.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            // Slots 6 to 8, armour in the wrong slot, or a dead servant send the stack back to the
            // player. This is how gear reaches the owner if the servant dies with the chest open.
            boolean fits = i < GEAR_SLOTS.length
                    && (i < 2 || Mob.m_147233_(stack) == GEAR_SLOTS[i]);
            if (fits && m.m_6084_()) {
                m.m_8061_(GEAR_SLOTS[i], stack.m_41777_());
                m.m_21409_(GEAR_SLOTS[i], 0);
                CompoundTag t = stack.m_41739_(new CompoundTag());
                t.m_128405_("Slot", i);
                list.add(t);
            } else {
                give(sp, stack);
            }
        }
        // Clearing the box after copying keeps items from existing twice.
        box.m_6211_();
        // With nothing fitted, GEAR stays removed, so the next summon starts bare.
        if (!list.isEmpty()) {
            Untethered.record(sp).m_128365_(GEAR, list);
        }
    }

    /** /servant calls your servant to you. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("servant")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    if (!Untethered.is(sp)) {
                        sp.m_213846_(Component.m_237115_("servant.shadowslave.none")
                                .m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    Mob m = of(sp);
                    if (m == null) {
                        // Example: 1250 ticks left shows 62 seconds; a past or missing return time
                        // shows at least 1.
                        long left = Untethered.record(sp).m_128454_(BACK)
                                - sp.f_8924_.m_129783_().m_46467_();
                        sp.m_213846_(Component.m_237110_("servant.shadowslave.away",
                                Math.max(1L, left / 20L)).m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    // Calling the servant, like right-clicking it, marks the q_servant quest flag.
                    Untethered.record(sp).m_128379_("q_servant", true);
                    bringTo(m, sp);
                    sp.m_213846_(Component.m_237115_("servant.shadowslave.called")
                            .m_130940_(ChatFormatting.DARK_AQUA));
                    return 1;
                }));
    }
}
