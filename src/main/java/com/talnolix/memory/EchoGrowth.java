/*
 * Grows a player's echoes and evolves them. On each data reload, JSON entries under
 * echo_evolutions are parsed into a map from a source mob type to a variant type and stage. Kills
 * made by an echo, or by its owner, feed level xp into the matching EchoEntry in the owner's
 * SoulData through addXp. At MAX_LEVEL, evolve checks rank and shard cost, moves the entry up one
 * stage, and may swap its type along a loaded path. Each stat change goes through applyStats,
 * which replaces three fixed-id attribute modifiers rather than stacking them.
 */
package com.talnolix.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.booktwo.NameWords;
import com.talnolix.quest.Quests;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Echo growth. Echoes grow through stages 0-6 and levels 1-5: kills by the
 * echo (or a quarter share of its owner's kills) raise its level, and at max
 * level a rank-gated soul shard cost evolves it one stage. Evolution paths
 * from a mob type to a variant type are loaded from data.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoGrowth extends SimpleJsonResourceReloadListener {

    public static final int MAX_STAGE = 6;
    public static final int MAX_LEVEL = 5;

    // base stat multipliers and armor bonus per stage (scaled by the level multiplier)
    private static final double[] HEALTH = {1.0, 1.8, 3.0, 4.5, 6.5, 9.0, 12.5};
    /**
     * Indexed directly by entry.stage, so each table needs MAX_STAGE + 1 entries, and a stage
     * outside 0..6 would throw.
     */
    private static final double[] DAMAGE = {1.0, 1.4, 1.9, 2.5, 3.2, 4.2, 5.6};
    private static final double[] ARMOR = {0, 3, 6, 10, 14, 18, 22};
    private static final double PER_LEVEL = 0.06; // +6% per level above 1

    /**
     * These ids are fixed so that set can remove the previous echo-growth modifier before adding
     * the new one.
     */
    private static final UUID HEALTH_ID = UUID.fromString("3c9a1f52-6e0d-4b7a-8f21-9d4e5a6b7c01");
    private static final UUID DAMAGE_ID = UUID.fromString("3c9a1f52-6e0d-4b7a-8f21-9d4e5a6b7c02");
    private static final UUID ARMOR_ID = UUID.fromString("3c9a1f52-6e0d-4b7a-8f21-9d4e5a6b7c03");

    private static final Gson GSON = new GsonBuilder().create();
    /** source mob type -> evolution path, loaded from data. */
    private record Path(ResourceLocation to, int stage) {}
    /**
     * Swapped whole in apply and never mutated, so a reader sees either the old map or the new
     * one; it is empty until the first reload.
     */
    private static volatile Map<ResourceLocation, Path> paths = Map.of();

    public EchoGrowth() {
        super(GSON, "echo_evolutions");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new EchoGrowth());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager rm, ProfilerFiller p) {
        // Built in a local map and published only at the end, so a reload that is still running
        // never exposes a half-filled map.
        Map<ResourceLocation, Path> out = new java.util.HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : object.entrySet()) {
            try {
                JsonObject o = GsonHelper.m_13918_(e.getValue(), "echo evolution");
                // Keyed by the "from" field, not the file id, so two files naming the same source
                // overwrite each other and the last one iterated wins. "stage" defaults to 1 when
                // absent.
                out.put(new ResourceLocation(GsonHelper.m_13906_(o, "from")),
                        new Path(new ResourceLocation(GsonHelper.m_13906_(o, "to")),
                                GsonHelper.m_13824_(o, "stage", 1)));
            } catch (Exception ex) {
                // A malformed entry is logged and skipped, and the rest of the reload still
                // proceeds.
                TalnoLix.LOGGER.error("Skipping bad echo evolution {}: {}", e.getKey(), ex.getMessage());
            }
        }
        paths = Map.copyOf(out);
    }

    // ---- XP / growth curve ------------------------------------------------

    /** xp needed to go from {@code level} to the next level within the current stage. */
    public static int xpToNext(int stage, int level) {
        // Grows linearly in both stage and level: stage 0 level 1 needs 40, and stage 2 level 4
        // needs 40*3*4 = 480.
        return 40 * (stage + 1) * level;
    }

    public static String stageKey(int stage) {
        return "echo.shadowslave.stage." + stage;
    }

    /** Rank required to evolve INTO the given stage. */
    public static Rank rankFor(int toStage) {
        // Stage 4 and any value outside 1..6 fall through to the default, so evolving into stage 4
        // requires SUPREME.
        return switch (toStage) {
            case 1 -> Rank.AWAKENED;
            case 2 -> Rank.ASCENDED;
            case 3 -> Rank.TRANSCENDENT;
            case 5 -> Rank.SACRED;
            case 6 -> Rank.DIVINE;
            default -> Rank.SUPREME;
        };
    }

    /** The feed item consumed to evolve into the given stage. */
    public static Item costItem(int toStage) {
        // Stage 4 and any unlisted stage use the corrupted shard, matching the default branch of
        // rankFor.
        return switch (toStage) {
            case 1 -> ModItems.DORMANT_SOUL_SHARD.get();
            case 2 -> ModItems.AWAKENED_SOUL_SHARD.get();
            case 3 -> ModItems.FALLEN_SOUL_SHARD.get();
            case 5 -> ModItems.GREAT_SOUL_SHARD.get();
            case 6 -> ModItems.DIVINE_SOUL_SHARD.get();
            default -> ModItems.CORRUPTED_SOUL_SHARD.get();
        };
    }

    public static int cost(int toStage) {
        return switch (toStage) {
            case 1 -> 8;
            case 2 -> 4;
            case 3 -> 3;
            case 5 -> 5;
            case 6 -> 3;
            default -> 3;
        };
    }

    // ---- stat application -------------------------------------------------

    /** Apply base stats x growth multiplier (set, not stack). */
    public static void applyStats(Mob mob, EchoEntry entry) {
        // Example: stage 2, level 5 gives 1 + 0.06*4 = 1.24, and naming raises it to 1.364.
        double mult = 1.0 + PER_LEVEL * (entry.level - 1);
        // A named echo gets a 10% bonus.
        if (NameWords.echoNamed(entry)) {
            mult *= 1.10;
        }
        set(mob.m_21051_(Attributes.f_22276_), HEALTH_ID, HEALTH[entry.stage] * mult - 1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(mob.m_21051_(Attributes.f_22281_), DAMAGE_ID, DAMAGE[entry.stage] * mult - 1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(mob.m_21051_(Attributes.f_22284_), ARMOR_ID, ARMOR[entry.stage], AttributeModifier.Operation.ADDITION);
        mob.m_21153_(mob.m_21233_());
    }

    private static void set(@Nullable AttributeInstance attr, UUID id, double amount, AttributeModifier.Operation op) {
        if (attr == null) {
            return;
        }
        // Removing by id first is what makes repeated calls replace the bonus instead of
        // accumulating it.
        attr.m_22120_(id);
        // A zero amount leaves the attribute with no echo modifier at all.
        if (amount != 0.0) {
            attr.m_22125_(new AttributeModifier(id, "Echo growth", amount, op));
        }
    }

    // ---- mob-kill feeding ---------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths of tagged echoes return here, so an echo dying never feeds xp.
        if (dead.m_9236_().m_5776_() || dead.m_19880_().contains("shadowslave.echo")) {
            return;
        }
        int xp = Accretion.killValue(dead);
        if (xp <= 0) {
            return;
        }
        // Feeds only the killing echo, and only when its owner id resolves to an online player;
        // otherwise the xp is dropped.
        if (event.getSource().m_7639_() instanceof Mob m && m.m_19880_().contains("shadowslave.echo")) {
            // an echo killed it: feed THAT echo
            UUID ownerId = Allies.allyOf(m);
            ServerPlayer owner = ownerId == null || m.m_20194_() == null ? null
                    : m.m_20194_().m_6846_().m_11259_(ownerId);
            if (owner != null) {
                addXp(owner, Echoes.indexOf(m), xp);
            }
        } else if (event.getSource().m_7639_() instanceof ServerPlayer sp) {
            // a hand kill: a quarter of the value raises the whole squad a little
            for (Mob echo : Echoes.findEchoes(sp)) {
                // Every summoned echo gets a quarter share with a floor of 1: a kill worth 10
                // gives each echo 2, and one worth 3 still gives 1.
                addXp(sp, Echoes.indexOf(echo), Math.max(1, xp / 4));
            }
        }
    }

    public static void addXp(ServerPlayer owner, int index, int xp) {
        SoulData data = SoulDataHelper.get(owner).orElse(null);
        // Invalid indexes, such as -1 from an echo that is not found, and non-positive xp are
        // ignored.
        if (data == null || index < 0 || index >= data.getEchoes().size() || xp <= 0) {
            return;
        }
        EchoEntry e = data.getEchoes().get(index);
        if (e.level >= MAX_LEVEL) {
            return; // ready to evolve; no more level xp
        }
        e.xp += xp;
        boolean leveled = false;
        // Can pass several levels in one call: stage 0 level 1 gaining 100 pays 40 to reach level
        // 2, keeps 60, then stops short of the 80 that level 2 needs.
        while (e.level < MAX_LEVEL && e.xp >= xpToNext(e.stage, e.level)) {
            e.xp -= xpToNext(e.stage, e.level);
            e.level++;
            leveled = true;
        }
        if (e.level >= MAX_LEVEL) {
            // Leftover xp is discarded at the cap, so an evolved echo restarts from zero.
            e.xp = 0;
        }
        if (leveled) {
            Spell.whisper(owner, "echo.shadowslave.level_up", name(e), e.level);
            owner.m_6330_(SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 0.8f, 1.5f);
            // re-apply stats to the summoned echo at the new level
            for (Mob echo : Echoes.findEchoes(owner)) {
                if (Echoes.indexOf(echo) == index) {
                    // a level-up re-applies base stats (health resets): keep the
                    // echo's current wound so growth doesn't heal it.
                    float wound = echo.m_21233_() - echo.m_21223_();
                    applyStats(echo, e);
                    echo.m_21153_(Math.max(1f, echo.m_21233_() - wound));
                }
            }
        }
        // Runs even when no level was gained, so the raised xp still reaches the client.
        SoulDataHelper.refresh(owner);
    }

    // ---- stage evolution ------------------------------------------------------

    /** Evolve entry {@code index} one stage, consuming its shard. Level must be
     *  MAX; rank and item gated. */
    public static void evolve(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getEchoes().size()) {
            return;
        }
        EchoEntry e = data.getEchoes().get(index);
        // Checks run in a fixed order: max stage, then level, then rank, then shards. Each failure
        // whispers its own reason and changes nothing.
        if (e.stage >= MAX_STAGE) {
            Spell.whisper(sp, "echo.shadowslave.evolve.max", name(e));
            return;
        }
        if (e.level < MAX_LEVEL) {
            Spell.whisper(sp, "echo.shadowslave.evolve.not_ready", name(e), MAX_LEVEL);
            return;
        }
        int to = e.stage + 1;
        if (!data.getRank().atLeast(rankFor(to))) {
            Spell.whisper(sp, "echo.shadowslave.evolve.rank",
                    Component.m_237115_(rankFor(to).translationKey()));
            return;
        }
        Item item = costItem(to);
        int need = cost(to);
        // When this player flag is set, both the shard count check and the removal are skipped.
        if (!sp.m_150110_().f_35937_ && count(sp.m_150109_(), item) < need) {
            Spell.whisper(sp, "echo.shadowslave.evolve.cost", need, Component.m_237115_(item.m_5524_()));
            return;
        }
        if (!sp.m_150110_().f_35937_) {
            take(sp.m_150109_(), item, need);
        }
        // Dismissed before the entry changes, so the summoned mob is unbound under its old stage
        // and type.
        Echoes.dismiss(sp, index); // it unbinds to leave its form
        // Captured before the stage and type change, so the message can show the old and the new
        // name side by side.
        Component before = name(e);
        e.stage = to;
        e.level = 1;
        e.xp = 0;
        // mob->mob-variant: at the stage the data names, the echo's type
        // becomes the variant type.
        Path path = paths.get(e.type);
        // The type changes only once the new stage reaches the path's stage and the target type is
        // registered. Later evolutions look up paths by the new type.
        if (path != null && to >= path.stage() && ForgeRegistries.ENTITY_TYPES.containsKey(path.to())) {
            e.type = path.to();
        }
        SoulDataHelper.refresh(sp);
        sp.m_284548_().m_8767_(ParticleTypes.f_123745_,
                sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.6, 0.8, 0.6, 0.05);
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7f, 1.3f);
        sp.m_213846_(Component.m_237110_("echo.shadowslave.evolved",
                        before, Component.m_237115_(stageKey(to)), name(e))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        Guide.grant(sp, "echo_evolved");
        Quests.event(sp, "echo_evolved");
    }

    public static Component name(EchoEntry e) {
        // An unregistered type falls back to showing its raw id as the creature name.
        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(e.type);
        Component creature = t == null ? Component.m_237113_(e.type.toString()) : t.m_20676_();
        return EchoForms.formed(e.form, creature);
    }

    static int count(Inventory inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            // Sums the stack sizes of every matching slot in the inventory.
            if (inv.m_8020_(i).m_150930_(item)) {
                n += inv.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    static void take(Inventory inv, Item item, int n) {
        // Removes from slots in index order until n is met. It relies on count having already
        // confirmed enough shards; otherwise it removes only what is there.
        for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(item)) {
                int t = Math.min(n, s.m_41613_());
                s.m_41774_(t);
                n -= t;
            }
        }
    }
}
