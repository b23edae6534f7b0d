package com.talnolix.rift.worldboss;

import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.entity.CrimsonReaper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Roaming boss: once a player is marked, the Crimson Reaper is announced, taunts
 * the player once per in-game day, and spawns after the configured number of days.
 * While alive it periodically relocates near its prey when it has no target and is
 * far away, and the hunt ends when either the reaper or the prey dies.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class RoamingBossEvents {
  private RoamingBossEvents() {}

  private static final long ROAM_EVERY = 12000; // ticks — half of Minecraft's day

  public static final class Hunt {
    long spawnAt;   // reach this tick -> appear
    long lastSeen;  // last tick the reaper was confirmed alive
    long nextRoam;  // when it moves again
    long nextTaunt; // next in-game-day taunt (game-time tick)
    UUID reaper;    // live reaper, or null before it spawns
  }

  public static final class Data extends SavedData {
    final Map<UUID, Hunt> hunts = new HashMap<>();

    static Data get(MinecraftServer server) {
      return server.m_129783_().m_8895_().m_164861_(
          Data::load, Data::new, "ssriftbound_roaming_boss");
    }

    static Data load(CompoundTag t) {
      Data d = new Data();
      ListTag l = t.m_128437_("hunts", 10);
      for (int i = 0; i < l.size(); i++) {
        CompoundTag c = l.m_128728_(i);
        if (!c.m_128403_("prey")) continue;
        Hunt h = new Hunt();
        h.spawnAt = c.m_128454_("spawn");
        h.nextTaunt = c.m_128454_("taunt");
        h.lastSeen = c.m_128454_("seen");
        h.nextRoam = c.m_128454_("roam");
        if (c.m_128403_("reaper")) h.reaper = c.m_128342_("reaper");
        d.hunts.put(c.m_128342_("prey"), h);
      }
      return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
      ListTag l = new ListTag();
      for (Map.Entry<UUID, Hunt> en : hunts.entrySet()) {
        CompoundTag c = new CompoundTag();
        c.m_128362_("prey", en.getKey());
        c.m_128356_("spawn", en.getValue().spawnAt);
        c.m_128356_("taunt", en.getValue().nextTaunt);
        c.m_128356_("seen", en.getValue().lastSeen);
        c.m_128356_("roam", en.getValue().nextRoam);
        if (en.getValue().reaper != null) c.m_128362_("reaper", en.getValue().reaper);
        l.add(c);
      }
      t.m_128365_("hunts", l);
      return t;
    }
  }

  /** Marks a player as the reaper's prey, unless already marked or the feature is off. */
  public static void hunt(ServerPlayer p) {
    if (!RiftConfig.ROAMING_BOSS.get() || p.m_20194_() == null) return;
    Data d = Data.get(p.m_20194_());
    if (d.hunts.containsKey(p.m_20148_())) return;
    Hunt h = new Hunt();
    long now = p.m_20194_().m_129783_().m_46467_();
    // Announce now; the reaper itself appears after the configured number of days.
    h.spawnAt = now + RiftConfig.ROAMING_BOSS_DELAY.get() * 24_000L;
    h.nextTaunt = now + 24_000L;
    d.hunts.put(p.m_20148_(), h);
    d.m_77762_();
    p.m_213846_(Component.m_237115_("ssriftbound.roaming.marked")
        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
  }

  /**
   * Whether this entity counts as the active reaper: true for anything that is not
   * a reaper with prey, otherwise only for the reaper its prey's hunt records.
   */
  public static boolean isCurrent(Entity e) {
    if (e.m_20194_() == null || !(e instanceof CrimsonReaper r) || r.prey() == null) return true;
    Hunt h = Data.get(e.m_20194_()).hunts.get(r.prey());
    return h != null && e.m_20148_().equals(h.reaper);
  }

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || !RiftConfig.ROAMING_BOSS.get()) return;
    MinecraftServer server = e.getServer();
    if (server.m_129921_() % 100 != 0) return; // ~5s
    Data d = Data.get(server);
    if (d.hunts.isEmpty()) return;
    ServerLevel level = server.m_129783_();
    long now = level.m_46467_();

    var it = d.hunts.entrySet().iterator();
    while (it.hasNext()) {
      var en = it.next();
      Hunt h = en.getValue();
      ServerPlayer p = server.m_6846_().m_11259_(en.getKey());

      // Existing reaper: roam its current prey while it lives.
      if (h.reaper != null && level.m_8791_(h.reaper) instanceof CrimsonReaper r && r.m_6084_()) {
        h.lastSeen = now;
        d.m_77762_();
        // Roaming only happens while the prey is online, alive and in the same level as the
        // reaper.
        if (p != null && p.m_6084_() && p.m_9236_() == level) roam(level, h, r, p, now);
        continue;
      }
      // The reaper is missing: give it two in-game days to show up again, then make it due anew.
      if (h.reaper != null) {
        // 48,000 ticks is two in-game days; an unseen reaper is assumed unloaded until then, and
        // only afterwards is the hunt reset so a new one spawns.
        if (now - h.lastSeen < 48_000) continue; // probably unloaded, not died
        h.reaper = null;
        h.spawnAt = now;
        d.m_77762_();
      }
      // Offline or dead prey keeps the hunt pending; nothing spawns or taunts until they return.
      if (p == null || !p.m_6084_()) continue; // never spawn on nobody

      // Taunt once per in-game day until the reaper is due.
      if (now < h.spawnAt && now >= h.nextTaunt) {
        h.nextTaunt += 24_000L;
        // After a long absence, stepping one day may still lie in the past; rebasing on now
        // prevents a burst of taunts.
        if (h.nextTaunt <= now) h.nextTaunt = now + 24_000L;
        // Days left, rounded up, at least 1: 30,000 ticks remaining gives (30,000 + 23,999) /
        // 24,000 = 2.
        int left = (int) Math.max(1, (h.spawnAt - now + 23_999) / 24_000L);
        p.m_213846_(Component.m_237110_(
                "ssriftbound.roaming.taunt." + level.f_46441_.m_188503_(6), left)
            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        d.m_77762_();
      }
      // Due and the player is present: summon.
      if (p.m_9236_() == level && !p.m_5833_() && now >= h.spawnAt) {
        spawn(level, h, p, now);
        d.m_77762_();
      }
    }
  }

  /** Moves an idle reaper that is far from its prey to a fresh spot near them, at most every ROAM_EVERY ticks. */
  private static void roam(ServerLevel level, Hunt h, CrimsonReaper r, ServerPlayer p, long now) {
    if (now < h.nextRoam) return;
    // The roam timer advances even when no move happens, so a busy or nearby reaper is checked
    // again only after ROAM_EVERY ticks.
    h.nextRoam = now + ROAM_EVERY;
    // Compares squared distance, so 90 * 90 means 90 blocks; a reaper with a target is never
    // moved.
    if (r.m_5448_() != null || p.m_20280_(r) < 90 * 90) return;
    Vec3 at = spot(level, p);
    if (at == null) return;
    r.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
    r.m_21573_().m_26573_();
    p.m_213846_(Component.m_237110_("ssriftbound.roaming.stalk",
            WorldBossEvents.compass(at.m_82546_(p.m_20182_())))
        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
  }

  private static Vec3 spot(ServerLevel level, ServerPlayer p) {
    for (int i = 0; i < 30; i++) {
      double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
      // Candidate spots lie 90 to 130 blocks from the player, just past the 90-block threshold, so
      // a relocated reaper does not move again straight away.
      double dist = 90 + level.f_46441_.m_188500_() * 40;
      double x = p.m_20185_() + Math.cos(a) * dist;
      double z = p.m_20189_() + Math.sin(a) * dist;
      BlockPos bp = BlockPos.m_274561_(x, 0, z);
      if (!level.m_46805_(bp)) continue;
      BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp);
      // A spot is accepted only when the block under the surface holds no fluid, so the reaper
      // never lands on water or lava.
      if (level.m_6425_(surface.m_7495_()).m_76178_()) return new Vec3(x, surface.m_123342_(), z);
    }
    return null;
  }

  /** Spawns the reaper near its prey and tells them roughly where it is. */
  static boolean spawn(ServerLevel level, Hunt h, ServerPlayer prey, long now) {
    Vec3 at = WorldBossEvents.findSpot(level, prey, null, false);
    if (at == null) return false;
    CrimsonReaper boss = RiftRegistry.CRIMSON_REAPER.get().m_20615_(level);
    if (boss == null) return false;
    boss.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360f, 0);
    // The prey is set before finalizing and adding to the level, so isCurrent and the death
    // handler see it from the first tick.
    boss.setPrey(prey.m_20148_());
    boss.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)),
        MobSpawnType.EVENT, null, null);
    level.m_7967_(boss);
    h.reaper = boss.m_20148_();
    h.lastSeen = now;
    h.nextRoam = now + ROAM_EVERY;
    prey.m_213846_(Component.m_237110_("ssriftbound.roaming.rises",
            boss.m_6095_().m_20676_())
        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    // Distance, rounded down to tens, and direction.
    int dist = (int) (Math.sqrt(at.m_82557_(prey.m_20182_())) / 10) * 10;
    prey.m_213846_(Component.m_237110_("ssriftbound.worldboss.hint",
            dist, WorldBossEvents.compass(at.m_82546_(prey.m_20182_())), "you")
        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    return true;
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent e) {
    if (e.getEntity().m_9236_().f_46443_ || e.getEntity().m_20194_() == null) return;
    MinecraftServer server = e.getEntity().m_20194_();
    if (e.getEntity() instanceof CrimsonReaper r && r.prey() != null) {
      Data d = Data.get(server);
      Hunt h = d.hunts.get(r.prey());
      // Only the reaper the hunt records ends it; a stray or duplicate reaper with the same prey
      // changes nothing.
      if (h == null || !r.m_20148_().equals(h.reaper)) return;
      d.hunts.remove(r.prey());
      d.m_77762_();
      ServerPlayer p = server.m_6846_().m_11259_(r.prey());
      if (p != null) {
        p.m_213846_(Component.m_237115_("ssriftbound.roaming.slain")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
      }
      return;
    }
    // The prey died: end the hunt and remove its reaper.
    if (e.getEntity() instanceof ServerPlayer p) {
      Data d = Data.get(server);
      // The hunt is removed before despawning the reaper; that discard is not a death, so the
      // branch above does not run.
      Hunt h = d.hunts.remove(p.m_20148_());
      if (h == null) return;
      d.m_77762_();
      if (h.reaper != null && p.m_284548_().m_7654_().m_129783_().m_8791_(h.reaper) instanceof CrimsonReaper r) {
        r.m_146870_();
      }
    }
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent e) {
    e.getDispatcher().register(Commands.m_82127_("riftbound")
        .then(Commands.m_82127_("reaper")
            .executes(c -> {
              ServerPlayer p = c.getSource().m_81375_();
              Hunt h = Data.get(c.getSource().m_81377_()).hunts.get(p.m_20148_());
              c.getSource().m_288197_(() -> Component.m_237115_(
                  h == null ? "ssriftbound.roaming.status.none"
              : h.reaper == null ? "ssriftbound.roaming.status.coming" : "ssriftbound.roaming.status.alive"), false);
              return 1;
            })
            // Op: start a hunt on yourself that is due at once.
            .then(Commands.m_82127_("spawn").requires(s -> s.m_6761_(3))
                .executes(c -> {
                  ServerPlayer p = c.getSource().m_81375_();
                  Data d = Data.get(c.getSource().m_81377_());
                  if (d.hunts.containsKey(p.m_20148_())) {
                    c.getSource().m_81352_(Component.m_237113_("The Crimson Reaper is already hunting you."));
                    return 0;
                  }
                  hunt(p); // marks + announces (gated by the config switch)
                  // Hunt does nothing when the config switch is off, so a missing entry here means
                  // the feature is disabled.
                  Hunt h = d.hunts.get(p.m_20148_());
                  if (h == null) {
                    c.getSource().m_81352_(Component.m_237113_("The roaming boss is switched off in the config."));
                    return 0;
                  }
                  // A spawnAt of 0 is always passed, so the next 100-tick check summons the reaper
                  // once the prey is eligible.
                  h.spawnAt = 0; // the next check makes it arrive
                  return 1;
                }))
            // Op: end every pending hunt, removing the reaper if it is out.
            .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                .executes(c -> {
                  Data d = Data.get(c.getSource().m_81377_());
                  for (Hunt h : d.hunts.values()) {
                    if (h.reaper != null
                        && c.getSource().m_81377_().m_129783_().m_8791_(h.reaper) instanceof CrimsonReaper r) {
                      r.m_146870_();
                    }
                  }
                  d.hunts.clear();
                  d.m_77762_();
                  c.getSource().m_288197_(
                      () -> Component.m_237113_("All Crimson Reaper hunts ended."), true);
                  return 1;
                }))));
  }
}
