package com.talnolix.clan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.util.StepBuilder;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 64: the spawn village, built by admin command after a preview, and undone from its backup. */
class SpawnVillageTest {
	private static final Host HOST = Host.boot();

	/** Job 64: /ss village rebuild needs a preview first; after it the village stands; undo restores spawn. */
	@Test
	void previewRebuildUndo() {
		// Without a preview the rebuild is refused; a preview opens a five-minute window for it.
		assertEquals(List.of("Run the preview first, then rebuild within five minutes."), HOST.run("/ss village rebuild"));
		HOST.run("/ss village rebuild preview");
		assertTrue(HOST.run("/ss village rebuild").contains("The spawn village is being rebuilt."));
		// Waits up to 60 rounds of 20 ticks, 1200 in all, for the build to stand.
		for (int i = 0; i < 60 && !SpawnVillage.active(HOST.server()); i++) HOST.run("tick 20");
		assertTrue(SpawnVillage.active(HOST.server()));
		assertFalse(HOST.run("/ss village refresh").contains("There is no spawn village in this world."));
		assertTrue(HOST.run("/ss village undo").get(0).startsWith("The spawn is restored from the backup"));
	}

	/** Job 64: a chest in a chunk the village touches, but outside its footprint, keeps its items through a rebuild. */
	@Test
	void rebuildLeavesChestsOutsideAlone() {
		// Waits for any village build still running before placing the chest.
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		HOST.run("tp -105 -60 1");
		HOST.run("use minecraft:chest");
		// The chest is placed against the block at y -61, so it stands at -60 where the next line
		// opens it.
		HOST.run("useon -105 -61 0");
		HOST.run("useon -105 -60 0");
		// Five diamonds in slot 0 are what must survive the rebuild.
		HOST.run("put 0 minecraft:diamond 5");
		// Escape closes the chest screen so later commands do not go to it.
		HOST.run("key key.keyboard.escape");
		HOST.run("/ss village rebuild preview");
		HOST.run("/ss village rebuild");
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		HOST.run("tp -105 -60 1");
		// Read before undo but checked after it, so spawn is restored even when the check fails.
		List<String> out = HOST.run("useon -105 -60 0");
		HOST.run("key key.keyboard.escape");
		HOST.run("/ss village undo");
		assertTrue(out.stream().anyMatch(s -> s.contains("0: 5 Diamond")), out.toString());
	}
}
