// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on every advancement. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress m_135996_(Advancement advancement) {                       // getOrStartProgress
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.m_8198_(a.criteriaNames(), a.m_138329_());
            return p;
        });
    }
    /** award: a criterion granted; the advancement just completed announces itself to every player, when its display says so. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress progress = m_135996_(advancement);
        boolean wasDone = progress.m_8193_();
        if (!progress.m_8196_(criterion)) return false;
        Component line = !wasDone && progress.m_8193_() ? advancement.announcement(player.m_5446_()) : null;
        if (line != null) player.f_8924_.m_6846_().m_240416_(line, false);
        return true;
    }
    public boolean m_135998_(Advancement advancement, String criterion) { return m_135996_(advancement).m_8209_(criterion); } // revoke
}
