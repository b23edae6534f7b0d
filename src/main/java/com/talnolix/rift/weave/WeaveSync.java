/*
 * Packs a player's weave state into one NBT compound and sends it with the given open value in a
 * single packet: known threads keyed by id, every book slot with its remaining cooldown, the
 * selected slot, mod slot count and weaver level.
 */
package com.talnolix.rift.weave;

import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.net.WeaveSyncPacket;
import com.talnolix.rift.skill.Skills;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

public final class WeaveSync {
  private WeaveSync() {}

  public static void send(ServerPlayer p, int open) {
    CompoundTag t = new CompoundTag();
    CompoundTag known = new CompoundTag();
    for (String id : WeaveState.knownIds(p)) {
      ThreadDef d = ThreadData.get(id);
      // Ids without a thread definition are left out of the known map.
      if (d == null) continue;
      CompoundTag e = new CompoundTag();
      e.m_128359_("kind", d.kind());
      e.m_128405_("tier", d.tier());
      e.m_128379_("taught", WeaveState.knowledge(p, id) == 2);
      e.m_128379_("share", WeaveState.canShare(p, id));
      known.m_128365_(id, e);
    }
    t.m_128365_("known", known);
    ListTag book = new ListTag();
    long now = p.m_9236_().m_46467_();
    int n = WeaveState.slots(p);
    for (int i = 0; i < n; i++) {
      CompoundTag s = WeaveState.slot(p, i).m_6426_();
      // Cooldown is the ticks left, never negative: readyAt 1200 at time 1000 gives 200, and a
      // past readyAt gives 0.
      s.m_128405_("cd", (int) Math.max(0L, WeaveState.readyAt(p, i) - now));
      Weave.Plan pl = Weave.plan(p, s);
      // Title and cost are added only when the slot resolves to a plan.
      if (pl != null) {
        s.m_128359_("title", pl.name(s).getString());
        s.m_128405_("cost", Math.round(Weave.costOf(p, pl)));
      }
      book.add(s);
    }
    t.m_128365_("book", book);
    t.m_128405_("sel", WeaveState.selected(p));
    t.m_128405_("modslots", WeaveState.modSlots(p));
    t.m_128405_("level", Skills.level(p, "weaver"));
    RiftNet.sendTo(p, new WeaveSyncPacket(t, open));
  }
}
