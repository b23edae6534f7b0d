package com.talnolix.rift;

import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.Waygate;
import com.talnolix.memory.Memories;
import com.talnolix.rift.client.GuidePages;
import com.talnolix.rift.dream.CinderRegion;
import com.talnolix.rift.dream.abyss.AbyssEvents;
import com.talnolix.rift.dream.blight.BlightEvents;
import com.talnolix.rift.dream.court.CourtTrip;
import com.talnolix.rift.dream.court.GateCourtRegion;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.HubGates;
import com.talnolix.rift.dream.haven.HavenRegion;
import com.talnolix.rift.dream.mirror.MirrorEvents;
import com.talnolix.rift.dream.realm.GateEvents;
import com.talnolix.rift.dream.realm.RealmGate;
import com.talnolix.rift.dream.school.LakeCave;
import com.talnolix.rift.dream.tomb.HangingIsle;
import com.talnolix.vendor.VendorStock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The few seams where the Riftbound layer folds into the host mod. Each hook is a pure function, so
 * the call-sites stay one-liners and the host carries no Riftbound logic.
 */
public final class RiftHooks {
    private RiftHooks() {}

    /** Add the Cinder Wastes, the frontier and haven regions and the GateCourt to the Dream's regions. */
    public static List<Region> regions(List<Region> base) {
        // The base list is copied so the caller's list is never changed; each addition is skipped
        // when equals already finds it, so running the hook twice adds nothing twice.
        List<Region> all = new java.util.ArrayList<>(base);
        if (!all.contains(CinderRegion.INSTANCE)) all.add(CinderRegion.INSTANCE);
        for (Region r : FrontRegion.ALL) if (!all.contains(r)) all.add(r);
        for (Region r : HavenRegion.ALL) if (!all.contains(r)) all.add(r);
        if (!all.contains(GateCourtRegion.INSTANCE)) all.add(GateCourtRegion.INSTANCE);
        // The result is immutable, and it keeps the base regions first, in their own order, with
        // the additions after them.
        return java.util.List.copyOf(all);
    }

    /** Add the Rift's aspect, the Souls', the Lights' and the Second Aspects' to the aspect-roll pool. */
    public static java.util.List<com.talnolix.aspect.Aspects.Entry> pool(java.util.List<com.talnolix.aspect.Aspects.Entry> base) {
        // Unlike regions, pool adds without a contains check, so an entry already in base appears
        // twice and weighs twice in any roll that counts list entries.
        java.util.List<com.talnolix.aspect.Aspects.Entry> pool = new java.util.ArrayList<>(base);
        pool.add(com.talnolix.rift.aspect.RiftAspect.poolEntry());
        for (com.talnolix.rift.souls.Souls s : com.talnolix.rift.souls.Souls.values())
            pool.add(com.talnolix.rift.souls.SoulsAspects.poolEntry(s));
        for (com.talnolix.rift.lights.Light l : com.talnolix.rift.lights.Light.values())
            pool.add(com.talnolix.rift.lights.LightAspects.poolEntry(l));
        for (com.talnolix.rift.eclipse.SecondAspects.Def d : com.talnolix.rift.eclipse.SecondAspects.ALL)
            pool.add(new com.talnolix.aspect.Aspects.Entry(d.id(), 2, true));
        return java.util.List.copyOf(pool);
    }

    /** The Rift's Aspect defaults, folded with the Monarchs', the Second Aspects', the Souls' and the
     *  Lights' for the central tuning file. */
    public static java.util.Map<ResourceLocation, com.talnolix.aspect.AspectTuning> tunings(
            java.util.Map<ResourceLocation, com.talnolix.aspect.AspectTuning> base) {
        // Later puts overwrite earlier ones, so a Riftbound default replaces a base tuning under
        // the same id, and the last loop wins when two sources share an id.
        java.util.Map<ResourceLocation, com.talnolix.aspect.AspectTuning> out = new java.util.HashMap<>(base);
        out.put(com.talnolix.rift.aspect.RiftAspect.ID, com.talnolix.rift.aspect.RiftAspect.defaultTuning());
        for (com.talnolix.rift.monarch.Monarch m : com.talnolix.rift.monarch.Monarch.values())
            out.put(m.aspect(), com.talnolix.rift.monarch.MonarchAspects.defaultTuning(m));
        for (com.talnolix.rift.eclipse.SecondAspects.Def d : com.talnolix.rift.eclipse.SecondAspects.ALL)
            out.put(d.id(), d.defaultTuning());
        for (com.talnolix.rift.souls.Souls s : com.talnolix.rift.souls.Souls.values())
            out.put(s.aspect(), com.talnolix.rift.souls.SoulsAspects.defaultTuning(s));
        for (com.talnolix.rift.lights.Light l : com.talnolix.rift.lights.Light.values())
            out.put(l.aspect(), com.talnolix.rift.lights.LightAspects.defaultTuning(l));
        return java.util.Collections.unmodifiableMap(out);
    }

    /** The abilities each Rift aspect grants. */
    public static java.util.Map<ResourceLocation, String[]> abilities(java.util.Map<ResourceLocation, String[]> base) {
        java.util.Map<ResourceLocation, String[]> out = new java.util.HashMap<>(base);
        out.put(com.talnolix.rift.aspect.RiftAspect.ID, com.talnolix.rift.aspect.RiftAspect.ABILITIES);
        for (com.talnolix.rift.eclipse.SecondAspects.Def d : com.talnolix.rift.eclipse.SecondAspects.ALL) out.put(d.id(), d.abilities());
        for (com.talnolix.rift.monarch.Monarch m : com.talnolix.rift.monarch.Monarch.values()) out.put(m.aspect(), m.abilities());
        for (com.talnolix.rift.souls.Souls s : com.talnolix.rift.souls.Souls.values()) out.put(s.aspect(), s.abilities());
        for (com.talnolix.rift.lights.Light l : com.talnolix.rift.lights.Light.values()) out.put(l.aspect(), l.abilities());
        return java.util.Collections.unmodifiableMap(out);
    }

    /** Rank each Rift aspect: the walker by its weight, a Monarch on its own path. */
    public static java.util.Map<ResourceLocation, com.talnolix.soul.Rank> ranks(
            java.util.Map<ResourceLocation, com.talnolix.soul.Rank> base,
            java.util.Map<ResourceLocation, com.talnolix.aspect.AspectTuning> defaults) {
        // The defaults map must hold a tuning for every Souls and Light aspect, because
        // defaults.get(...).weight() throws a NullPointerException on a missing id.
        java.util.Map<ResourceLocation, com.talnolix.soul.Rank> out = new java.util.HashMap<>(base);
        out.put(com.talnolix.rift.aspect.RiftAspect.ID,
                com.talnolix.rift.aspect.AspectPower.of(com.talnolix.rift.aspect.RiftAspect.ID,
                        com.talnolix.rift.aspect.RiftAspect.defaultTuning().weight()));
        for (com.talnolix.rift.monarch.Monarch m : com.talnolix.rift.monarch.Monarch.values())
            out.put(m.aspect(), com.talnolix.rift.aspect.AspectPower.monarch(m));
        for (com.talnolix.rift.souls.Souls s : com.talnolix.rift.souls.Souls.values())
            out.put(s.aspect(), com.talnolix.rift.aspect.AspectPower.of(s.aspect(),
                    defaults.get(s.aspect()).weight()));
        for (com.talnolix.rift.lights.Light l : com.talnolix.rift.lights.Light.values())
            out.put(l.aspect(), com.talnolix.rift.aspect.AspectPower.of(l.aspect(),
                    defaults.get(l.aspect()).weight()));
        // Every other merged Aspect ranks by the weight its tuning gave it.
        for (java.util.Map.Entry<ResourceLocation, com.talnolix.aspect.AspectTuning> e : defaults.entrySet())
            out.computeIfAbsent(e.getKey(), k -> com.talnolix.rift.aspect.AspectPower.of(k, e.getValue().weight()));
        return java.util.Collections.unmodifiableMap(out);
    }

    /** A rank for any other Riftbound aspect, scaled by its own weight; null without a tuning. */
    public static com.talnolix.soul.Rank rankFallback(ResourceLocation id,
                                                            java.util.Map<ResourceLocation, com.talnolix.aspect.AspectTuning> defaults) {
        com.talnolix.aspect.AspectTuning t = defaults.get(id);
        // Null tells the caller this id has no tuning here, so it is not a Riftbound aspect and
        // should be ranked some other way.
        return t == null ? null : com.talnolix.rift.aspect.AspectPower.of(id, t.weight());
    }

    /** Give each Riftbound aspect its behavior. */
    public static java.util.Map<ResourceLocation, com.talnolix.aspect.AspectBehavior> behaviors(
            java.util.Map<ResourceLocation, com.talnolix.aspect.AspectBehavior> base) {
        // Each call builds new behavior objects, and the returned map stays mutable, unlike the
        // maps the other hooks return.
        java.util.Map<ResourceLocation, com.talnolix.aspect.AspectBehavior> out = new java.util.HashMap<>(base);
        out.put(com.talnolix.rift.aspect.RiftAspect.ID, new com.talnolix.rift.aspect.RiftWalker());
        for (com.talnolix.rift.eclipse.SecondAspects.Def d : com.talnolix.rift.eclipse.SecondAspects.ALL)
            out.put(d.id(), d.behavior());
        for (com.talnolix.rift.monarch.Monarch m : com.talnolix.rift.monarch.Monarch.values())
            out.put(m.aspect(), new com.talnolix.rift.monarch.MonarchBehavior(m));
        for (com.talnolix.rift.souls.Souls s : com.talnolix.rift.souls.Souls.values())
            out.put(s.aspect(), new com.talnolix.rift.souls.SoulsBehavior(s));
        for (com.talnolix.rift.lights.Light l : com.talnolix.rift.lights.Light.values())
            out.put(l.aspect(), new com.talnolix.rift.lights.LightBehavior(l));
        return out;
    }

    /** Merge every form-name registry into one. */
    public static java.util.Map<ResourceLocation, String> echoForms(java.util.Map<ResourceLocation, String> base) {
        // LinkedHashMap keeps the base order; on a clash the Light form names win over the Monarch
        // ones, and both win over the base names.
        java.util.Map<ResourceLocation, String> out = new java.util.LinkedHashMap<>(base);
        out.putAll(com.talnolix.rift.monarch.MonarchForms.FORM_NAMES);
        out.putAll(com.talnolix.rift.lights.LightForms.FORM_NAMES);
        return java.util.Collections.unmodifiableMap(out);
    }

    /** The base gates plus any of {@code more} not already among them. */
    private static java.util.List<Waygate> plus(java.util.List<Waygate> base, java.util.List<Waygate> more) {
        java.util.List<Waygate> all = new java.util.ArrayList<>(base);
        for (Waygate g : more) if (!all.contains(g)) all.add(g);
        return java.util.List.copyOf(all);
    }

    /** The Steppe's gates plus the hub's gates. */
    public static java.util.List<Waygate> steppeGates(java.util.List<Waygate> base) {
        return plus(base, HubGates.gates());
    }

    /** Add the lake cave's gate to the bastion's gates. */
    public static java.util.List<Waygate> bastionGates(java.util.List<Waygate> base) {
        return plus(base, java.util.List.of(LakeCave.gate()));
    }

    /** Add the hanging isle's gate to the isles' gates. */
    public static java.util.List<Waygate> islesGates(java.util.List<Waygate> base) {
        return plus(base, java.util.List.of(HangingIsle.gate()));
    }

    /** Build the lake cave into the generated bastion. */
    public static void bastionDecorate(RegionBuilder.Clip clip) {
        LakeCave.decorate(clip);
    }

    /** Build the hanging isle into the generated isles. */
    public static void islesDecorate(RegionBuilder.Clip clip) {
        HangingIsle.decorate(clip);
    }

    /**
     * The Waygate entry delegate the host's DreamRealm routes through. Returns {@code true} when it
     * took the gate (the core then does nothing); {@code false} lets the core's normal travel run.
     */
    public static boolean enter(net.minecraft.server.level.ServerPlayer player, Region region, Waygate gate) {
        // The checks run in order: the court return, then the front exits, then realm gates, then
        // the court gates. The court return must come first so that a trip begun at the court is
        // not sent to the plain leave handlers.
        if (gate == null) return false;
        if (returnToCourt(player, gate)) return true;
        if (FrontRegion.BLIGHT.exitGateId().equals(gate.id())) { BlightEvents.leave(player); return true; }
        if (FrontRegion.ABYSS.exitGateId().equals(gate.id())) { AbyssEvents.leave(player); return true; }
        if (FrontRegion.MIRROR.exitGateId().equals(gate.id())) { MirrorEvents.leave(player); return true; }
        if (RealmGate.byExit(gate.id()) != null) {
            GateEvents.leave(player);
            return true;
        }
        // court_road is excluded so the road back out of the Court counts as an ordinary gate and
        // clears the trip.
        boolean court = gate.id().startsWith("court_") && !gate.id().equals("court_road");
        // The GateCourt's Cinder Reliquary gate is handled by its own gated entry.
        if (court && gate.id().equals("court_cinder")) {
            var gateResult = com.talnolix.rift.dream.ReliquaryGate.tryEnter(player);
            if (gateResult != com.talnolix.rift.dream.ReliquaryGate.Result.OK)
                player.m_5661_(com.talnolix.rift.dream.ReliquaryGate.describe(gateResult, player), true);
            // The gate is always consumed here, even when entry is refused; the player only sees
            // the reason as an action-bar message.
            return true;
        }
        final var target = FrontRegion.byId(gate.target());
        if (target == null) return false;
        // Returning true on a refusal stops the core's travel without any further step.
        if (!com.talnolix.rift.dream.front.FrontRules.mayEnter(player, target)) return true;
        // Vesper Coast only opens at night when entered from the GateCourt.
        if (court && target == FrontRegion.VESPER && !night(player)) {
            player.m_5661_(Component.m_237115_("ssriftbound.court.vesper_night")
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        // A GateCourt travel remembers its country; any other gate clears it.
        if (court) CourtTrip.set(player, target.id().toString());
        else CourtTrip.clear(player);
        return false;
    }

    /** True from sunset to dawn. */
    private static boolean night(net.minecraft.server.level.ServerPlayer p) {
        // The day time is taken modulo 24000 ticks; for example, 37500 gives 13500, which is
        // night. Night runs from 13000 up to, but not including, 23000.
        long t = p.m_20194_().m_129783_().m_46468_() % 24000L;
        return t >= 13000L && t < 23000L;
    }

    /**
     * The GateCourt trip: when a player steps the exit gate of an extra country they reached from the
     * GateCourt, send them back to that country's gate at the Court. Returns {@code true} if it
     * handled the entry.
     */
    private static boolean returnToCourt(net.minecraft.server.level.ServerPlayer player, Waygate gate) {
        FrontRegion fr = null;
        for (var f : FrontRegion.ALL)
            if (f.exitGateId().equals(gate.id())) { fr = f; break; }
        // Only the extra countries listed by HubGates take part in court trips; any other front
        // exit goes on to its own leave handler.
        if (fr == null || !HubGates.isExtra(fr)) return false;
        if (!CourtTrip.is(player, fr.id().toString())) return false; // no active trip -> normal walk
        for (var g : HubGates.courtGates())
            if (g.id().equals(HubGates.courtId(fr))) {
                DreamRealm.travel(player, GateCourtRegion.INSTANCE, g.exit(), g.exitYaw());
                return true;
            }
        // When no court gate matches, the entry is left to the remaining checks in enter.
        return false;
    }

    /** The nightmare-gating seam: whether the story blocks this player from a nightmare of that tier. */
    public static boolean nightmareBlocked(net.minecraft.server.level.ServerPlayer player, int tier, boolean notify) {
        return com.talnolix.rift.story.Story.blocks(player, tier, notify);
    }

    /** The extra echo slots the owner's skills grant, never negative. */
    public static int extraEchoes(com.talnolix.soul.SoulData sd) {
        // The flag is truncated to an int and clamped at 0, so a negative skill total gives no
        // slots.
        return Math.max(0, (int) com.talnolix.rift.skill.Owners.flag(sd, "pack.slots"));
    }

    /** Whether the owner's skills unlocked the Vault Crafter. */
    public static boolean vaultCrafter(com.talnolix.soul.SoulData sd) {
        return com.talnolix.rift.skill.Owners.flag(sd, "forge.vault") > 0;
    }

    /**
     * After a mob's drops roll, the "forge.drops" skill gives a percent chance to roll them again.
     * {@code rollingAgain} guards re-entry from that second roll.
     */
    private static boolean rollingAgain = false;

    public static void afterRollDrops(net.minecraft.server.level.ServerPlayer p, net.minecraft.world.entity.Mob mob) {
        if (rollingAgain) return;
        double chance = com.talnolix.rift.skill.Skills.flag(p, "forge.drops");
        // nextInt(100) gives 0 to 99, so a chance of 25 passes on 0 to 24, a 25% chance, and a
        // chance of 100 or more always passes.
        if (chance <= 0 || p.m_217043_().m_188503_(100) >= chance) return;
        rollingAgain = true;
        // The finally block resets the guard even if the second roll throws, so later drops are
        // not blocked for good.
        try { Memories.rollDrops(p, mob); }
        finally { rollingAgain = false; }
    }

    /**
     * {@code true} while {@code (x,z)} lies near one of the region's boss arenas (its radius plus a
     * margin) or one of its Waygate portals; any failure counts as "not covered".
     */
    public static boolean citadelRefused(Region region, int x, int z) {
        try {
            // The arena check adds this margin to each boss radius, while Waygates use a fixed
            // 48-block radius. Both compare squared distances, which avoids a square root.
            final double margin = 38.0;
            for (RegionBoss b : region.bosses()) {
                double dx = (double) x - b.arena().f_82479_;
                double dz = (double) z - b.arena().f_82481_;
                double limit = b.radius() + margin;
                if (dx * dx + dz * dz < limit * limit) return true;
            }
            for (Waygate g : region.waygates()) {
                double dx = (double) x - g.portal().m_123341_();
                double dz = (double) z - g.portal().m_123343_();
                if (dx * dx + dz * dz < 48 * 48) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * The host's vendor stock with the {@link com.talnolix.rift.memory.RiftVendor} entries folded
     * in, skipping memories already stocked. Null stays null.
     */
    public static VendorStock.Table vendor(VendorStock.Table base, net.minecraft.server.packs.resources.ResourceManager manager) {
        if (base == null) return null;
        java.util.List<VendorStock.Entry> extra = com.talnolix.rift.memory.RiftVendor.load(manager);
        // When there are no extra entries, the same base table instance is returned unchanged.
        if (extra.isEmpty()) return base;
        java.util.List<VendorStock.Entry> all = new java.util.ArrayList<>(base.stock());
        java.util.Set<ResourceLocation> have = new java.util.HashSet<>();
        for (VendorStock.Entry e : all) have.add(e.memory());
        // Set.add returns false on a duplicate, so the first entry for a memory is kept, with base
        // ahead of extra and earlier extras ahead of later ones.
        for (VendorStock.Entry e : extra) if (have.add(e.memory())) all.add(e);
        return new VendorStock.Table(base.refreshDays(), base.offers(), base.offersPerLevel(), base.levelXp(),
                base.uses(), java.util.List.copyOf(all), base.buy(), base.neverBuys());
    }

    /** Whether the player's skills unlocked hearth inscribing. */
    public static boolean hearthInscribe(net.minecraft.server.level.ServerPlayer p) {
        return p != null && com.talnolix.rift.skill.Skills.flag(p, "hearth.inscribe") > 0;
    }

    /** How many hearth places the player's skills allow. */
    public static int hearthSlots(net.minecraft.server.level.ServerPlayer p) {
        // The skill value is truncated toward zero and is not clamped, so a negative total comes
        // back negative.
        return p == null ? 0 : (int) com.talnolix.rift.skill.Skills.flag(p, "hearth.slots");
    }

    /** The hearth levels the player's skills grant, 0 without a player. */
    public static int hearthLevels(net.minecraft.server.level.ServerPlayer p) {
        return p == null ? 0 : (int) com.talnolix.rift.skill.Skills.flag(p, "hearth.levels");
    }

    /** Guide integration: fold the Riftbound pages into the guide JSON for the given language. */
    public static void guide(com.google.gson.JsonObject guide, String lang) {
        if (guide != null) GuidePages.merge(guide, lang);
    }
}
