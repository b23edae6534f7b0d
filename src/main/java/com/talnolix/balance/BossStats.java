package com.talnolix.balance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-boss balance. Each region boss's health and damage sit under their own config knob, so
 * turning one boss up or down does not disturb the rest.
 *
 * <p>The boss keeps its own numbers as a base: a knob of 1.0 changes nothing. The change rides on an
 * attribute modifier that is checked each time the boss joins a level and replaced if the knob moved.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossStats {

    /** The nine region bosses, by entity id (what the entity registry calls them). */
    public static final List<String> BOSSES = List.of("barrow_king", "drowned_champion", "bound_wyrm",
            "bone_sentinel", "hollow_king", "crow_mother", "carrion_queen", "frozen_general",
            "southern_titan");

    /** id -> health/damage multiplier (1.0 = the boss's own). */
    static final Map<String, ForgeConfigSpec.DoubleValue> HEALTH = new LinkedHashMap<>();
    static final Map<String, ForgeConfigSpec.DoubleValue> DAMAGE = new LinkedHashMap<>();

    // Fixed modifier ids, so a boss's existing modifier is found again and replaced.
    static final UUID HEALTH_ID = UUID.fromString("5c1e7a52-9b0d-4c8e-a3f1-0b9d2c7e4a01");
    static final UUID DAMAGE_ID = UUID.fromString("5c1e7a52-9b0d-4c8e-a3f1-0b9d2c7e4a02");

    private BossStats() {}

    public static void define(ForgeConfigSpec.Builder b) {
        b.comment("Each region boss's health and damage, as multipliers of its built-in numbers (1.0 = unchanged)")
                .push("regionBosses");
        for (String id : BOSSES) {
            // Both knobs start at 1.0 and are held between 0.1 and 20.
            HEALTH.put(id, b.defineInRange(id + "Health", 1.0, 0.1, 20.0));
            DAMAGE.put(id, b.defineInRange(id + "Damage", 1.0, 0.1, 20.0));
        }
        b.pop();
    }

    public static double health(String id) {
        ForgeConfigSpec.DoubleValue v = HEALTH.get(id);
        // An id with no knob, or one looked up before define ran, counts as unchanged.
        return v == null ? 1.0 : v.get();
    }

    public static double damage(String id) {
        ForgeConfigSpec.DoubleValue v = DAMAGE.get(id);
        return v == null ? 1.0 : v.get();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Server levels only; client-side joins never receive the modifier.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // Only this mod's own namespace and one of the listed ids; an entity from another mod with
        // a matching path is ignored.
        if (key == null || !key.m_135827_().equals("shadowslave")
                || !BOSSES.contains(key.m_135815_())) return;
        apply(mob, Attributes.f_22276_, HEALTH_ID, health(key.m_135815_()));
        apply(mob, Attributes.f_22281_, DAMAGE_ID, damage(key.m_135815_()));
        // Clamps current health down when a lowered knob shrinks the maximum below it.
        if (mob.m_21223_() > mob.m_21233_()) mob.m_21153_(mob.m_21233_());
    }

    static void apply(Mob mob, Attribute attr,
                      UUID id, double mult) {
        AttributeInstance instance = mob.m_21051_(attr);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        // An unchanged knob leaves the existing modifier alone, so rejoining a level does not
        // reset health.
        if (old == null ? Math.abs(mult - 1.0) < 1e-6
                : Math.abs(old.m_22218_() - (mult - 1.0)) < 1e-6) return;
        boolean fresh = old == null;
        if (old != null) instance.m_22120_(id);
        // A knob of 1.0 leaves no modifier at all; a later non-1.0 value then counts as fresh
        // again.
        if (Math.abs(mult - 1.0) > 1e-6) {
            // MULTIPLY_BASE adds mult - 1 times the base: a knob of 2.0 adds 1.0, doubling a 300
            // base health to 600.
            instance.m_22125_(new AttributeModifier(id, "Shadow Slave boss balance",
                    mult - 1.0, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // A boss getting the modifier for the first time enters at its new full health, now and
        // again once the server next runs its queued tasks.
        if (fresh && attr == Attributes.f_22276_) {
            mob.m_21153_(mob.m_21233_());
            if (mob.m_20194_() != null) {
                // The queued second set catches health that is reapplied after the join event,
                // such as from saved data.
                mob.m_20194_().execute(() -> mob.m_21153_(mob.m_21233_()));
            }
        }
    }
}
