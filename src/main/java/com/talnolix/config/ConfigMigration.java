package com.talnolix.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;
import com.talnolix.TalnoLix;

import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Server-config migrations: renamed keys are carried over to their new names, and knobs whose
 * default changed are moved to the new default when an older file still holds the old one.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigMigration {

    /** The config version this build writes. */
    public static final int CURRENT = 1;

    /** {@link SoulConfig#SPEC}, wrapped so renamed keys are carried over (see {@link RenamingSpec}). */
    public static final RenamingSpec SERVER_SPEC = new RenamingSpec(SoulConfig.SPEC);

    private ConfigMigration() {}

    // Old server-config keys and the names they have now.
    private static final Map<String, String> RENAMED = Map.of(
            "worldBoss.stalkerEnabled",              "worldBoss.lanternHostEnabled",
            "worldBoss.stalkerCycleDays",            "worldBoss.lanternHostCycleDays",
            "worldBoss.stalkerRestDays",             "worldBoss.lanternHostRestDays");

    /** A knob whose default has changed. {@code since} is the config version that changed it. */
    private record Change(int since, String name, ForgeConfigSpec.IntValue value, int oldDefault, int newDefault) {}

    /** Every knob whose default changed, with its old and new default. */
    private static List<Change> changes() {
        // onLoad only runs while a file's version is below CURRENT. A new entry therefore needs
        // CURRENT raised to its since. An entry whose since is above CURRENT would apply once and
        // then never again.
        return List.of(
                new Change(1, "memories.reforgeToSupreme", SoulConfig.REFORGE_COST_SUPREME, 8, 3),
                new Change(1, "guards.respawnMinutes", SoulConfig.GUARD_RESPAWN_MINUTES, 10, 2));
    }

    /** Re-write the old default of any changed knob to the new one, when the file still holds it. */
    @SubscribeEvent
    public static void onLoad(final ModConfigEvent.Loading event) {
        ModConfig config = event.getConfig();
        // This is an identity check against the wrapper. The server config only matches when it is
        // registered with SERVER_SPEC, not with SoulConfig.SPEC.
        if (config.getSpec() != SERVER_SPEC) return; // only the server config is migrated

        int from = SoulConfig.CONFIG_VERSION.get();
        // Example: a file at version 0 goes through both changes below (since 1) and is then
        // stamped 1.
        if (from >= CURRENT) return; // a file written by this version or a newer one

        for (Change c : changes()) {
            if (c.since() <= from) continue;                       // the file already went through this change
            // A value still equal to the old default is taken as never set. reforgeToSupreme at 8
            // becomes 3, and at 5 it stays 5.
            if (c.value().get() != c.oldDefault()) continue;       // changed from the old default: leave it

            c.value().set(c.newDefault());
            TalnoLix.LOGGER.info("Shadow Slave: server config {} was still at its old default {}: now {}. "
                            + "Set it again if you did want {}.",
                    c.name(), c.oldDefault(), c.newDefault(), c.oldDefault());
        }
        // The file is stamped even when no knob moved, so each file is migrated once. save()
        // writes the new version to the file.
        SoulConfig.CONFIG_VERSION.set(CURRENT);
        SoulConfig.CONFIG_VERSION.save();
    }

    /** Move values under renamed keys to their new names, unless the new name is already set.
     *  The old key is removed either way. */
    private static void renameKeys(CommentedConfig data) {
        RENAMED.forEach((from, to) -> {
            // Keys are dotted paths: worldBoss.stalkerEnabled is stalkerEnabled inside the
            // worldBoss table.
            if (!data.contains(from)) return;                 // the old key was never in THIS file
            Object value = data.remove(from);                 // pull it out under its own name
            if (data.contains(to)) return;                    // the new name is already set: its choice stands
            data.set(to, value);
            TalnoLix.LOGGER.info("Shadow Slave: server config {} is now {}, still {}.", from, to, value);
        });
    }

    /**
     * The server spec, renaming old keys in a file before the wrapped spec accepts it. Everything
     * else is handed to the wrapped spec unchanged.
     */
    public static final class RenamingSpec extends UnmodifiableConfigWrapper<ForgeConfigSpec>
            implements IConfigSpec<RenamingSpec> {

        private RenamingSpec(ForgeConfigSpec spec) {
            super(spec);
        }

        @Override
        public void acceptConfig(CommentedConfig data) {
            // Keys are renamed before the wrapped spec accepts the data, so the spec receives each
            // value under its new key. Null is passed on as it is.
            if (data != null) renameKeys(data);
            config.acceptConfig(data);
        }

        @Override
        public boolean isCorrecting() {
            return config.isCorrecting();
        }

        @Override
        public boolean isCorrect(CommentedConfig data) {
            return config.isCorrect(data);
        }

        @Override
        public int correct(CommentedConfig data) {
            return config.correct(data);
        }

        @Override
        public void afterReload() {
            config.afterReload();
        }
    }
}
