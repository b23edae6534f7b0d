package com.talnolix.seventh;

import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.EchoForms;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.RebirthKeepPacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What a player keeps across a rebirth: up to five memories and five echoes.
 *
 * <p>Chosen entries are kept first; picks that no longer exist are skipped and
 * the remaining slots are filled with the strongest memories and echoes.</p>
 */
public final class RebirthKeep {
    private RebirthKeep() {}

    /**
     * Stored under the player's persisted nightmare data. The "memories" list holds memory ids;
     * the "echoes" list holds echo indices.
     */
    static final String KEY = "shadowslave_rebirth_keep";   // two ListTags of string ids

    // ---- the saved choice ----

    /** The player's saved keep choices. */
    static CompoundTag choice(ServerPlayer player) {
        return SeventhNightmare.persisted(player).m_128469_(KEY);
    }

    static Set<String> chosen(ServerPlayer player, String kind) {
        Set<String> ids = new LinkedHashSet<>();
        // 8 = string tag type
        for (Tag tag : choice(player).m_128437_(kind, 8)) {
            ids.add(tag.m_7916_());
        }
        return ids;
    }

    /** All memories and vault entries, highest power first. */
    static List<MemoryEntry> memories(SoulData data) {
        List<MemoryEntry> all = new ArrayList<>(data.getMemories());
        // Vault entries compete for the same five slots as memories that are in use.
        all.addAll(data.getVault());
        all.sort(Comparator.<MemoryEntry>comparingDouble(MemoryEntry::power).reversed());
        return all;
    }

    /** Echo indices ordered by stage, then level, highest first. */
    static List<Integer> echoOrder(SoulData data) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < data.getEchoes().size(); i++) {
            order.add(i);
        }
        // Ordered by stage first, then by level, with the comparator reversed so the highest comes
        // first.
        order.sort(Comparator.<Integer>comparingInt(i -> data.getEchoes().get(i).stage)
            .thenComparingInt(i -> data.getEchoes().get(i).level).reversed());
        return order;
    }

    // ---- the selection screen ----

    public static void open(ServerPlayer player) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) {
            return;
        }
        Set<String> wantMem = chosen(player, "memories");
        Set<String> wantEcho = chosen(player, "echoes");
        List<RebirthKeepPacket.Row> mem = new ArrayList<>();
        List<RebirthKeepPacket.Row> echo = new ArrayList<>();
        for (MemoryEntry m : memories(data)) {
            mem.add(new RebirthKeepPacket.Row(m.id.toString(), m.displayName(),
                m.tier, m.level, wantMem.contains(m.id.toString())));
        }
        for (int idx : echoOrder(data)) {
            EchoEntry e = data.getEchoes().get(idx);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(e.type);
            Component base = type != null ? type.m_20676_()
                : (Component) Component.m_237113_(String.valueOf(e.type));
            // Echoes are identified by their position in the list, not by a stable id. The saved
            // picks only stay meaningful while the echo list keeps its order.
            echo.add(new RebirthKeepPacket.Row(String.valueOf(idx),
                EchoForms.formed(e.form, base), e.stage, e.level, wantEcho.contains(String.valueOf(idx))));
        }
        ModNetwork.sendToPlayer(new RebirthKeepPacket(true, mem, echo), player);
    }

    public static void save(ServerPlayer player, List<String> wantMem, List<String> wantEcho) {
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) {
            return;
        }
        // Filter the packet against the server's own data: only memories that
        // exist, only echo indices that exist, never more than five each.
        Set<String> knownMem = new LinkedHashSet<>();
        for (MemoryEntry m : memories(data)) {
            knownMem.add(m.id.toString());
        }
        ListTag mem = new ListTag();
        ListTag echo = new ListTag();
        for (String id : wantMem) {
            // Only the first five valid ids in the order the client sent them are kept. Unknown
            // ids are dropped.
            if (knownMem.contains(id) && mem.size() < 5) {
                mem.add(StringTag.m_129297_(id));
            }
        }
        for (String id : wantEcho) {
            try {
                // Indices that do not parse or are out of range are skipped without notice.
                int idx = Integer.parseInt(id);
                if (idx >= 0 && idx < data.getEchoes().size() && echo.size() < 5) {
                    echo.add(StringTag.m_129297_(id));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        CompoundTag keep = new CompoundTag();
        keep.m_128365_("memories", mem);
        keep.m_128365_("echoes", echo);
        SeventhNightmare.persisted(player).m_128365_(KEY, keep);
        Spell.whisper(player, "rebirth.shadowslave.keep_saved", mem.size(), echo.size(), 5);
    }

    // ---- what is kept ----

    /** Up to five memories: chosen ones first, then the strongest. */
    static List<MemoryEntry> keepMemories(ServerPlayer player, SoulData data) {
        Set<String> picks = chosen(player, "memories");
        List<MemoryEntry> all = memories(data);
        List<MemoryEntry> kept = new ArrayList<>();
        // The loop walks the power-sorted list rather than the picks, so chosen entries are kept
        // strongest first. Picks that no longer exist never match.
        for (MemoryEntry m : all) {
            if (kept.size() < 5 && picks.contains(m.id.toString())) {
                kept.add(m);
            }
        }
        for (MemoryEntry m : all) {
            // Fills any free slots with the strongest remaining entries, so five are kept whenever
            // at least five exist.
            if (kept.size() < 5 && !kept.contains(m)) {
                kept.add(m);
            }
        }
        return kept;
    }

    /** Up to five echoes: chosen ones by saved index first, then the strongest. */
    static List<EchoEntry> keepEchoes(ServerPlayer player, SoulData data) {
        Set<String> picks = chosen(player, "echoes");
        List<EchoEntry> kept = new ArrayList<>();
        for (int idx : echoOrder(data)) {
            if (kept.size() < 5 && picks.contains(String.valueOf(idx))) {
                kept.add(data.getEchoes().get(idx));
            }
        }
        for (int idx : echoOrder(data)) {
            // The check uses the entry's own equality, so two echoes that compare equal can leave
            // a slot unfilled.
            if (kept.size() < 5 && !kept.contains(data.getEchoes().get(idx))) {
                kept.add(data.getEchoes().get(idx));
            }
        }
        return kept;
    }

    /** Clears the saved choices. */
    static void forget(ServerPlayer player) {
        SeventhNightmare.persisted(player).m_128473_(KEY);
    }
}
