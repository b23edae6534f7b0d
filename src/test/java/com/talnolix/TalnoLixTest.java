/*
 * Checks the mod's start on one booted host: the guide book item is registered, the boot output
 * holds its welcome line, and /rebirth reports zero rebirths with a five percent boost after the
 * next.
 */
package com.talnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 1, the mod's start: Forge loads it, its entries are registered and its data read. */
class TalnoLixTest {
	private static final Host HOST = Host.boot();

	@Test
	void bootstrapRegistersEntriesAndWelcomesThePlayer() {
		assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(TalnoLix.MOD_ID, "guide_book")));
		assertTrue(HOST.bootLines().contains("You receive a guide book."));
		List<String> out = HOST.run("/rebirth");
		assertEquals("Rebirths: 0. Current boost: +0%. After the next: +5%.", out.get(0));
	}
}
