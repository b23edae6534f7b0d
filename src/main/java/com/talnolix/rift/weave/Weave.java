/*
 * Turns a player's weave slot, which names a form, an element and modifier threads, into a Plan
 * whose multipliers are the products of its modifiers, then casts it. cast checks the slot,
 * knowledge, lock, cooldown and essence, then runs the form's active with a power factor k built
 * from rank, modifiers, mastery, skill and config. Only if the active runs does it spend essence,
 * set the cooldown, award progress, feed the element to Reactions and maybe queue a twin cast.
 */
package com.talnolix.rift.weave;

import com.talnolix.aspect.Abilities;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.active.Actives;
import com.talnolix.rift.active.MemoryActiveData;
import com.talnolix.rift.skill.Skills;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;

/** Resolves a weave slot into a concrete cast and runs it through the actives engine. */
public final class Weave {
    private Weave() {}

    /** A cast, resolved and scaled by its components. */
    public record Plan(ThreadDef form, ThreadDef elem, List<ThreadDef> mods,
                       double power, double cooldown, double cost, boolean twin) {
        /** Display name: the custom label if renamed, else "Elem Form". */
        public Component name(CompoundTag slot) {
            String custom = slot.m_128461_("name");
            if (!custom.isEmpty()) return Component.m_237113_(custom);
            // Without a custom name this reads element label, a space, then form label.
            return Component.m_237119_()
                    .m_7220_(label(elem.id())).m_130946_(" ")
                    .m_7220_(label(form.id()));
        }
    }

    public static MutableComponent label(String id) {
        // Uses the thread.ssriftbound lang key, falling back to pretty(id) when no entry exists.
        return Component.m_264568_("thread.ssriftbound." + id, pretty(id));
    }

    /** Fallback name for a thread without a lang entry: "elem_fire" becomes "Fire". */
    private static String pretty(String id) {
        int u = id.indexOf('_');
        // Only the part up to the first underscore is dropped, e.g. "form_chain_bolt" becomes
        // "Chain_bolt"; an id ending in its first underscore is returned as is.
        String s = u >= 0 ? id.substring(u + 1) : id;
        return s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- planning ----

    /** Null when the slot is empty or holds non form/element threads. */
    public static Plan plan(ServerPlayer p, CompoundTag s) {
        if (!WeaveState.filled(s)) return null;
        ThreadDef form = ThreadData.get(s.m_128461_("form"));
        ThreadDef elem = ThreadData.get(s.m_128461_("elem"));
        if (form == null || elem == null || !form.kind().equals("form") || !elem.kind().equals("element"))
            return null;
        List<ThreadDef> mods = new ArrayList<>();
        // Modifier slots beyond the player's current mod slot count are ignored, even if filled.
        int limit = WeaveState.modSlots(p);
        for (int i = 0; i < limit; i++) {
            String id = s.m_128461_("m" + i);
            if (id.isEmpty()) continue;
            ThreadDef m = ThreadData.get(id);
            // Unknown ids and threads of other kinds are skipped silently rather than voiding the
            // plan.
            if (m != null && m.kind().equals("modifier")) mods.add(m);
        }
        double power = 1, cd = 1, cost = 1;
        boolean twin = false;
        // E.g. modifiers with power 1.5 and 0.8 give power 1.2; with no modifiers every multiplier
        // stays 1.
        for (ThreadDef m : mods) {
            power *= m.power();
            cd *= m.cooldown();
            cost *= m.cost();
            twin |= m.twin();
        }
        return new Plan(form, elem, mods, power, cd, cost, twin);
    }

    public static boolean knowsAll(ServerPlayer p, Plan pl) {
        if (!WeaveState.knows(p, pl.form().id()) || !WeaveState.knows(p, pl.elem().id())) return false;
        for (ThreadDef m : pl.mods()) if (!WeaveState.knows(p, m.id())) return false;
        return true;
    }

    // ---- casting ----

    /** Extra output per rank above Aspirant. */
    private static double rankScale(ServerPlayer p) {
        // Ranks at or below Aspirant give 0 steps, and no soul data gives 1.0; e.g. three ranks
        // above Aspirant gives 1.24.
        int steps = SoulDataHelper.get(p).map(d -> Math.max(0, d.getRank().ordinal() - Rank.ASPIRANT.ordinal())).orElse(0);
        return 1.0 + 0.08 * steps;
    }

    /** Thrift skill: cheaper casts, at most 60% off. */
    private static double thrift(ServerPlayer p) {
        // E.g. a flag of 25 gives 0.75; 80 is capped at 60 and gives 0.40.
        return 1.0 - Math.min(0.60, Skills.flag(p, "weave.thrift") / 100.0);
    }

    /** Tempo skill: shorter cooldowns, at most 50% off. */
    private static double tempo(ServerPlayer p) {
        // Capped at 50, so a flag of 70 gives 0.50.
        return 1.0 - Math.min(0.50, Skills.flag(p, "weave.tempo") / 100.0);
    }

    /** Essence cost: a fraction of max essence, scaled by modifiers, thrift and config. */
    public static float costOf(ServerPlayer p, Plan pl) {
        float max = SoulDataHelper.get(p).map(Abilities::maxEssence).orElse(0f);
        // E.g. max 200, costPct 0.12, modifier cost 1.0, thrift 0.75 and config 100 give 18.0; no
        // soul data gives 0.
        return (float) (max * pl.form().costPct() * pl.cost() * thrift(p)
                * RiftConfig.WEAVE_COST_PERCENT.get() / 100.0);
    }

    /** Shows a message on the action bar. */
    private static void bar(ServerPlayer p, Component c) {
        p.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(c));
    }

    /** Casts one weave slot: resolve, pay, run the active, cool down, then maybe react and twin. */
    public static void cast(ServerPlayer p, int slot) {
        if (!RiftConfig.WEAVE_ENABLED.get() || p.m_5833_() || !p.m_6084_()) return;
        if (slot < 0 || slot >= WeaveState.slots(p)) return;
        CompoundTag s = WeaveState.slot(p, slot);
        Plan pl = plan(p, s);
        if (pl == null) {
            bar(p, Component.m_237115_("ssriftbound.weave.nothing").m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (!knowsAll(p, pl)) {
            bar(p, Component.m_237115_("ssriftbound.weave.unknown").m_130940_(ChatFormatting.RED));
            return;
        }
        Component name = pl.name(s);
        long now = p.m_9236_().m_46467_();
        // The lock is checked before the cooldown; remaining ticks are shown as whole seconds plus
        // one, e.g. 30 ticks shows 2.
        if (WeaveState.lockedUntil(p, slot) > now) {
            bar(p, Component.m_237110_("ssriftbound.weave.locked", (WeaveState.lockedUntil(p, slot) - now) / 20 + 1)
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        long ready = WeaveState.readyAt(p, slot);
        if (ready > now) {
            bar(p, Component.m_237110_("ssriftbound.weave.cooldown", name, (ready - now) / 20 + 1)
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        Optional<SoulData> soul = SoulDataHelper.get(p);
        if (soul.isEmpty()) return;
        float cost = costOf(p, pl);
        // Essence is only checked here; it is deducted after the active runs.
        if (soul.get().getEssence() < cost) {
            bar(p, Component.m_237110_("ssriftbound.weave.essence", (int) Math.ceil(cost))
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // the spec stays neutral; modifier, rank and mastery scaling travel in k
        MemoryActiveData.Spec spec = new MemoryActiveData.Spec(pl.form().arch(), pl.elem().elem(), 1.0, 1.0);
        int ml = WeaveMastery.level(p, pl.form().id());
        // E.g. rankScale 1.16, plan power 1.2, mastery power 1.0, skill flag 0 and config 100 give
        // k of about 1.39.
        double k = rankScale(p) * pl.power() * WeaveMastery.power(ml)
                * (1 + Skills.flag(p, "weave.power") / 100.0) * RiftConfig.WEAVE_POWER_PERCENT.get() / 100.0;
        // When the active fails, nothing is spent, no cooldown is set and no reaction is recorded.
        if (!Actives.run(p, spec, k)) {
            bar(p, Component.m_237115_("ssriftbound.weave.notarget").m_130940_(ChatFormatting.GRAY));
            return;
        }

        // Floored at 0 so essence never goes negative.
        SoulDataHelper.modify(p, sd -> sd.setEssence(Math.max(0, sd.getEssence() - cost)));
        // Never below 40 ticks, e.g. base 600 with multipliers 0.8, 1.0 and 0.75 and config 100
        // gives 360.
        int cd = (int) Math.max(40, Actives.baseCooldown(pl.form().arch()) * pl.cooldown()
                * WeaveMastery.cooldown(ml) * tempo(p) * RiftConfig.WEAVE_COOLDOWN_PERCENT.get() / 100.0);
        WeaveState.setReady(p, slot, now + cd);
        Skills.award(p, "weaver", "cast:" + pl.form().id(), 25.0);
        WeaveMastery.record(p, pl.form().id(), name);

        // Reactions receives k as its power, so reaction damage scales with the same factors as
        // the cast; a twin cast is queued at 70% of k.
        Reactions.cast(p, pl.elem().id(), k);
        if (pl.twin()) WeaveEvents.queueTwin(p, spec, k * 0.7);

        bar(p, Component.m_237110_("ssriftbound.weave.cast", name).m_130940_(ChatFormatting.AQUA));
        WeaveSync.send(p, -1);
    }
}
