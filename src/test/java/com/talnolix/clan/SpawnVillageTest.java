package com.talnolix.clan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolix.util.StepBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 64: the spawn village, built by admin command after a preview, and undone from its backup. */
class SpawnVillageTest {
	private static final Host HOST = Host.boot();

	/** Job 64: /ss village rebuild needs a preview first; after it the village stands; undo restores spawn. */
	@Test
	void previewRebuildUndo() {
		assertEquals(List.of("Run the preview first, then rebuild within five minutes."), HOST.run("/ss village rebuild"));
		HOST.run("/ss village rebuild preview");
		assertTrue(HOST.run("/ss village rebuild").contains("The spawn village is being rebuilt."));
		for (int i = 0; i < 60 && !SpawnVillage.active(HOST.server()); i++) HOST.run("tick 20");
		assertTrue(SpawnVillage.active(HOST.server()));
		assertFalse(HOST.run("/ss village refresh").contains("There is no spawn village in this world."));
		assertTrue(HOST.run("/ss village undo").get(0).startsWith("The spawn is restored from the backup"));
	}

	/** Job 64: after a rebuild the vendor's shop keeps its name sign over the door. */
	@Test
	void rebuildKeepsVendorSign() {
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		HOST.run("/ss village rebuild preview");
		HOST.run("/ss village rebuild");
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		ServerLevel level = HOST.server().m_129783_();
		BlockPos site = level.m_220360_().m_7918_(VillageBuilder.VENDOR_U, 0, VillageBuilder.VENDOR_V);
		Component name = Component.m_237115_("village.shadowslave.sign.vendor");
		boolean signed = false;
		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
			signed |= level.blockEntitiesIn((site.m_123341_() >> 4) + dx, (site.m_123343_() >> 4) + dz).values().stream()
				.anyMatch(be -> be instanceof SignBlockEntity sign && name.equals(sign.m_277142_().m_276945_(1, false)));
		HOST.run("/ss village undo");
		assertTrue(signed);
	}

	/** Job 64: a chest in a chunk the village touches, but outside its footprint, keeps its items through a rebuild. */
	@Test
	void rebuildLeavesChestsOutsideAlone() {
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		HOST.run("tp -105 -60 1");
		HOST.run("use minecraft:chest");
		HOST.run("useon -105 -61 0");
		HOST.run("useon -105 -60 0");
		HOST.run("put 0 minecraft:diamond 5");
		HOST.run("key key.keyboard.escape");
		HOST.run("/ss village rebuild preview");
		HOST.run("/ss village rebuild");
		for (int i = 0; i < 60 && StepBuilder.busy("the spawn village"); i++) HOST.run("tick 20");
		HOST.run("tp -105 -60 1");
		List<String> out = HOST.run("useon -105 -60 0");
		HOST.run("key key.keyboard.escape");
		HOST.run("/ss village undo");
		assertTrue(out.stream().anyMatch(s -> s.contains("0: 5 Diamond")), out.toString());
	}
}
