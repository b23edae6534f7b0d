package com.talnolix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Each test JVM starts with no saved world: the run folder's world (kept between starts) is deleted before a host boots. */
public class FreshWorld implements LauncherSessionListener {
	/**
	 * This runs once when the test launcher session opens, before any test class or its Host is
	 * loaded.
	 */
	@Override
	public void launcherSessionOpened(LauncherSession session) {
		// The run folder comes from forge.runDir and defaults to "run".
		Path world = Paths.get(System.getProperty("forge.runDir", "run"), "world");
		if (!Files.exists(world)) return;
		try (Stream<Path> files = Files.walk(world)) {
			// In reverse order a child path sorts before its parent directory, so each directory
			// is already empty when it is deleted.
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
		} catch (IOException e) {
			// Any failure stops the session rather than booting on a half-deleted world.
			throw new UncheckedIOException(e);
		}
	}
}
