/*
 * Checks the server and client config files that Forge loading writes, and the migration of an
 * older server file. The migration test loads a file from a temporary folder into the same
 * SoulConfig values the rest of the mod reads, so it reloads the world's server config in a
 * finally block.
 */
package com.talnolix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ConfigTest {
	private static final Host HOST = Host.boot();

	/** Job 87: Forge load writes the server config (in the world) and the client config files at this build's version. */
	@Test
	void loadWritesServerAndClientFiles() throws Exception {
		Path dir = FMLPaths.CONFIGDIR.get();
		// The server file is read from the world's server config folder, while the client file is
		// checked in the general config folder.
		String server = Files.readString(ServerLifecycleHooks.getServerConfigPath(HOST.server()).resolve("shadowslave-server.toml"));
		assertTrue(server.contains("configVersion = " + ConfigMigration.CURRENT));
		assertTrue(server.contains("lanternHostEnabled"));
		assertTrue(Files.exists(dir.resolve("shadowslave-client.toml")));
		assertEquals(3, SoulConfig.REFORGE_COST_SUPREME.get());
	}

	/** Job 87 rules: an old file gets renamed keys carried over and untouched old defaults moved, set values kept. */
	@Test
	void oldFileIsMigrated(@TempDir Path old) throws Exception {
		// A version 0 file; after loading, the cost reads 3 instead of 8, respawn 5 is kept,
		// lantern host is off, and stalkerEnabled is gone from the saved file.
		Files.writeString(old.resolve("shadowslave-server.toml"), "configVersion = 0\n[memories]\nreforgeToSupreme = 8\n"
				+ "[guards]\nrespawnMinutes = 5\n[worldBoss]\nstalkerEnabled = false\n");
		try {
			ModLoadingContext.loadConfigs(ModConfig.Type.SERVER, old);
			assertEquals(3, SoulConfig.REFORGE_COST_SUPREME.get());
			assertEquals(5, SoulConfig.GUARD_RESPAWN_MINUTES.get());
			assertFalse(SoulConfig.LANTERN_HOST_ENABLED.get());
			assertEquals(ConfigMigration.CURRENT, SoulConfig.CONFIG_VERSION.get());
			String saved = Files.readString(old.resolve("shadowslave-server.toml"));
			assertTrue(saved.contains("configVersion = 1"));
			assertFalse(saved.contains("stalkerEnabled"));
		} finally {
			// Restores the world's own server config even when an assertion fails.
			ModLoadingContext.loadConfigs(ModConfig.Type.SERVER, ServerLifecycleHooks.getServerConfigPath(HOST.server()));
		}
	}
}
