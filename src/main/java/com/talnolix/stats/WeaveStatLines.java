package com.talnolix.stats;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.trait.WeaveEvents;
import com.talnolix.trait.WeaveLineage;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the Weave rows of the Stats breakdown: labels for each weave's attribute
 * modifiers, and a contributor adding the held weaves' stat bonuses, their description
 * rows, and the legacy row with its wait time.
 */
public final class WeaveStatLines {

    private static boolean registered;
    private WeaveStatLines() {}

    /**
     * Synchronized with the flag so repeated or concurrent calls register the modifiers and
     * contributor only once; duplicates would add every weave row twice.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;

        for (WeaveLineage.Weave w : WeaveLineage.Weave.values()) {
            for (int i = 0; i < w.attributes.size(); i++) {
                // The label is computed per player at display time, so it follows whether that
                // player currently has legacy.
                StatSources.registerModifier(WeaveLineage.modifierId(w, i), StatCategory.WEAVE,
                        sp -> label(w, SoulDataHelper.get(sp).map(WeaveLineage::hasLegacy).orElse(false)));
            }
        }

        StatSources.registerContributor((sp, data, sink) -> {
            // No weaves at all means no weave rows, including no legacy row.
            if (data.getWeaves() == 0) return;
            boolean legacy = WeaveLineage.hasLegacy(data);
            for (WeaveLineage.Weave w : WeaveLineage.held(data)) {
                Component label = label(w, legacy);
                for (Map.Entry<String, Float> e : w.stats.entrySet()) {
                    // One bonus row per stat key of each held weave, all under the same weave
                    // label.
                    sink.bonus(e.getKey(), StatCategory.WEAVE, label,
                            WeaveLineage.stat(data, w, e.getKey()));
                }
                // The weave's description as a row of its own.
                sink.active(StatCategory.WEAVE, label, "",
                        Component.m_237115_(w.key() + ".desc"));
            }
            // Legacy row: time until ready, in ticks converted to whole minutes rounded up.
            if (legacy) {
                long wait = WeaveEvents.unbrokenWait(sp);
                String value = wait <= 0 ? "Ready"
                        : (wait / 20L / 60L + 1L) + " min";
                sink.active(StatCategory.WEAVE, Component.m_237115_("weave.shadowslave.legacy.name"),
                        value, Component.m_237115_("weave.shadowslave.legacy.desc"));
            }
        });
    }

    /** With legacy, the weave's name is wrapped in the legacy label. */
    private static Component label(WeaveLineage.Weave w, boolean legacy) {
        return legacy
                ? Component.m_237110_("stat_source.shadowslave.weave_legacy", w.displayName())
                : w.displayName();
    }
}
