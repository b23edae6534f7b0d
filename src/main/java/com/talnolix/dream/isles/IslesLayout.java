package com.talnolix.dream.isles;

import com.talnolix.dream.region.RegionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pure geometry for the Chained Isles: the islands, the chains between them and the noise
 * that shapes them. It places no blocks and needs no level.
 */
public final class IslesLayout {

	/* ================================================================== plane */

	/** Plane center in world coordinates. */
	public static final int CX = 8192, CZ = 0;

	/** Half side length of the plane in blocks. */
	public static final int HALF = 320;

	/** Half side length of the original, smaller plane (see {@link #inOldEdge}). */
	public static final int OLD_HALF = 192;

	/** World-space bounds of the plane. */
	public static final int MIN_X = CX - HALF, MAX_X = CX + HALF;
	/**
	 * With CX = 8192 and HALF = 320, x spans 7872..8512 and z spans -320..320.
	 */
	public static final int MIN_Z = CZ - HALF, MAX_Z = CZ + HALF;

	/** Fixed shape seed — layouts and surface/underside noise must never change mid-world. */
	static final long SHAPE_SEED = 0xC4A1_7ED1_5135L;

	/** Below this y a player counts as fallen off the isles. */
	public static final int SKY_FLOOR = 62;

	/** Block pitch for chain link placement. */
	public static final int LINK = 6;

	/* ================================================================= islands */

	public enum Kind { LANDING, IVORY, ANCHOR, PLAIN, TEMPLE }

	/** What lies at a world column. */
	public enum Zone { VOID, ISLE, LANDING, IVORY, ANCHOR, CHAIN, TEMPLE }

	/** An island. Local XZ is center-relative; {@code top} is the deck surface level. */
	public record Isle(String name, int lx, int lz, int r, int top, Kind kind) {
		public int x() { return CX + lx; }
		public int z() { return CZ + lz; }
	}

	/** The Landing — the arrival island with the courtyard. */
	public static final Isle LANDING = new Isle("landing", 0, 150, 15, 112, Kind.LANDING);
	/** The Ivory island, the hub of the chains. */
	public static final Isle IVORY = new Isle("ivory", 0, 20, 28, 120, Kind.IVORY);
	/** The Anchor — holds the arena (see {@link #anchorArena}). */
	public static final Isle ANCHOR = new Isle("anchor", 0, -140, 20, 108, Kind.ANCHOR);
	/** Noctis — the island of the Temple of Noctis. */
	public static final Isle NOCTIS = new Isle("noctis", -250, 10, 24, 114, Kind.TEMPLE);

	public static final List<Isle> ISLES = List.of(
		LANDING, IVORY, ANCHOR,
		new Isle("e1", 110, 50, 12, 116, Kind.PLAIN),
		new Isle("e2", 130, -60, 13, 104, Kind.PLAIN),
		new Isle("w1", -110, 60, 13, 110, Kind.PLAIN),
		new Isle("w2", -125, -55, 11, 118, Kind.PLAIN),
		new Isle("nw", -60, -105, 10, 112, Kind.PLAIN),
		new Isle("ne", 65, -100, 10, 106, Kind.PLAIN),
		new Isle("se", 95, 135, 9, 118, Kind.PLAIN),
		new Isle("sw", -90, 140, 9, 106, Kind.PLAIN),
		NOCTIS,
		new Isle("w3", -240, -125, 12, 108, Kind.PLAIN),
		new Isle("w4", -232, 150, 11, 112, Kind.PLAIN),
		new Isle("s1", -55, 255, 13, 106, Kind.PLAIN),
		new Isle("s2", 90, 250, 12, 114, Kind.PLAIN),
		new Isle("e3", 255, 25, 14, 110, Kind.PLAIN),
		new Isle("e4", 240, -120, 12, 112, Kind.PLAIN),
		new Isle("e5", 238, 155, 11, 110, Kind.PLAIN),
		new Isle("n1", -95, -250, 13, 112, Kind.PLAIN),
		new Isle("n2", 60, -245, 12, 108, Kind.PLAIN),
		new Isle("spire", 0, -285, 10, 118, Kind.PLAIN));

	/* ==================================================================== chains */

	/** A chain between islands {@code a} and {@code b}: world-space ends (ax, az) and (bx, bz)
	 *  inset from the island centers, end heights ay and by, unit direction (dx, dz) and the
	 *  length between the ends. */
	public record Chain(Isle a, Isle b, double ax, double az, int ay,
						double bx, double bz, int by, double dx, double dz, double length) {
		/** Distance along the chain from its {@code a} end. */
		double along(double x, double z) {
			// This projection only gives blocks because (dx, dz) is a unit vector, as chains()
			// builds it.
			return (x - ax) * dx + (z - az) * dz;
		}
		/** Signed sideways distance from the chain's center line. */
		double across(double x, double z) {
			return -(x - ax) * dz + (z - az) * dx;
		}
		/** Deck y of link {@code k}, interpolated linearly between the two ends. */
		int linkY(int k) {
			// The +3 samples the middle of the 6-block link; t is capped at 1 for the last,
			// shorter link. With length 100 and k = 16, t = 99/100.
			double t = Math.min(1.0, (k * LINK + 3.0) / length);
			return (int) Math.round(ay + (by - ay) * t);
		}
		/**
		 * Rounded up, so a chain of 100 blocks has 17 links.
		 */
		int links() { return (int) Math.ceil(length / LINK); }
	}

	/** Island pairs joined by chains, ends inset to the island rims. */
	public static final List<Chain> CHAINS = chains(new String[][] {
		{"landing", "ivory"},
		{"ivory", "nw"}, {"nw", "anchor"},
		{"ivory", "ne"}, {"ne", "anchor"},
		{"ivory", "e1"}, {"e1", "e2"}, {"e2", "ne"},
		{"ivory", "w1"}, {"w1", "w2"}, {"w2", "nw"},
		{"landing", "se"}, {"landing", "sw"},
		{"se", "e1"}, {"sw", "w1"},
		{"w1", "noctis"}, {"w2", "noctis"}, {"noctis", "w3"}, {"noctis", "w4"},
		{"w2", "w3"}, {"sw", "w4"},
		{"sw", "s1"}, {"s1", "s2"}, {"se", "s2"},
		{"se", "e5"}, {"e5", "e3"}, {"e1", "e3"}, {"e3", "e4"}, {"e2", "e4"},
		{"ne", "n2"}, {"n2", "spire"}, {"spire", "n1"}, {"nw", "n1"}});
	/** Islands added to the original layout. {@link IslesExpansion} draws the chains touching
	 *  any of these into tiles that were built before they existed. */
	public static final Set<String> NEW_IN_227 = Set.of("noctis", "w3", "w4", "s1", "s2", "e3", "e4", "e5", "n1", "n2", "spire");

	/* ============================================================ court wall */

	/** Half-width in blocks of the Landing courtyard wall ring. */
	public static final int COURT_WALL = 8;

	/* ==================================================================== shape */

	/** Whether world (x, z) lies inside the original, smaller plane. */
	static boolean inOldEdge(int x, int z) {
		// Half-open bounds give the old plane exactly 384 blocks per side.
		return x >= CX - OLD_HALF && x < CX + OLD_HALF
			&& z >= CZ - OLD_HALF && z < CZ + OLD_HALF;
	}

	@Nullable
	public static Isle isleAt(int lx, int lz) {
		// Isles are checked in list order, so where two overlap, the earlier one wins.
		for (Isle i : ISLES) if (inside(i, lx, lz)) return i;
		return null;
	}

	/** Effective rim radius toward (lx, lz) — a per-island noise ring spoils the
	 *  mathematical circle. */
	static double edgeRadius(Isle i, int lx, int lz) {
		double angle = Math.atan2(lz - i.lz, lx - i.lx);
		// Noise is sampled on a circle of radius 20 around the isle, so the rim varies smoothly
		// with angle and closes up without a seam.
		double n = RegionBuilder.noise(SHAPE_SEED, Math.cos(angle) * 20 + i.lx,
			Math.sin(angle) * 20 + i.lz, 9.0, 3);
		// Whatever the noise returns, inside() still caps the rim at 1.15 r + 1.
		return i.r * (0.85 + 0.30 * n);
	}

	static boolean inside(Isle i, int lx, int lz) {
		double d = dist(lx, lz, i.lx, i.lz);
		// within the noisy rim, capped at 1.15 times the declared radius plus one block
		return d <= i.r * 1.15 + 1.0 && d <= edgeRadius(i, lx, lz);
	}

	/** Deck surface height at local (lx, lz): the island top varied by noise, flat inside
	 *  {@code r-4} on non-plain islands, one block lower at the rim. */
	static int top(Isle i, int lx, int lz) {
		double d = dist(lx, lz, i.lx, i.lz);
		int t = i.top + (int) Math.round(2.0 *
			(RegionBuilder.noise(SHAPE_SEED, lx, lz, 11.0, 7) - 0.5));
		// Runs after the noise is applied, so a special isle's inner deck is exactly i.top.
		if (i.kind != Kind.PLAIN && d <= i.r - 4) t = i.top; // special decks stay flat
		// Lowers the noisy and the flat deck alike, so the rim drops one block on every isle.
		if (d > edgeRadius(i, lx, lz) - 1.5) t--;
		return t;
	}

	/** Underside depth falls with distance from the center and varies with noise, so every
	 *  island hangs as a rough chunk rather than a flat slab. */
	static int bottom(Isle i, int lx, int lz) {
		double d = dist(lx, lz, i.lx, i.lz);
		// Outside the rim the max() clamp leaves a depth of 4. At the centre of an isle with r =
		// 15 and noise 0.5, depth = 4 + 19.5, which gives 24 blocks.
		double depth = 4 + i.r * 1.30
			* Math.max(0.0, 1.0 - d / edgeRadius(i, lx, lz))
			* (0.7 + 0.6 * RegionBuilder.noise(SHAPE_SEED, lx, lz, 6.0, 9));
		return i.top - (int) Math.round(depth);
	}

	/** Zone at an absolute world column. */
	public static Zone zoneAt(int x, int z) {
		int lx = x - CX, lz = z - CZ;
		Isle i = isleAt(lx, lz);
		if (i != null) return switch (i.kind) {
			case LANDING -> Zone.LANDING;
			case IVORY -> Zone.IVORY;
			case ANCHOR -> Zone.ANCHOR;
			case TEMPLE -> Zone.TEMPLE;
			case PLAIN -> Zone.ISLE;
		};
		// +0.5 measures from the column's centre, not its corner.
		return nearChain(x + 0.5, z + 0.5, 3.0) != null ? Zone.CHAIN : Zone.VOID;
	}

	/** The first chain within {@code within} blocks sideways of a world column (with a
	 *  one-block margin past its ends), or null. */
	@Nullable
	public static Chain nearChain(double x, double z, double within) {
		for (Chain c : CHAINS) {
			double u = c.along(x, z);
			// Allows one block past either end so the join at each rim still counts as chain.
			if (u < -1 || u > c.length + 1) continue;
			if (Math.abs(c.across(x, z)) <= within) return c;
		}
		return null;
	}

	/** Inside the Landing courtyard walls at or above deck level, or inside the Temple of Noctis. */
	public static boolean inCamp(double x, double y, double z) {
		double dx = x - (LANDING.x() + 0.5), dz = z - (LANDING.z() + 0.5);
		// 7.6 keeps the area just inside the wall ring at ±8 around the Landing's centre column; y
		// may be one block below the deck.
		return (Math.abs(dx) <= 7.6 && Math.abs(dz) <= 7.6 && y >= LANDING.top - 1)
			|| TempleOfNoctis.inTemple(x, y, z);
	}

	/** Standing point at the center of the Anchor's deck. */
	public static Vec3 anchorArena() {
		return new Vec3(ANCHOR.x() + 0.5, ANCHOR.top + 1, ANCHOR.z() + 0.5);
	}

	/** Position of the Landing gate. */
	public static int gateY() { return LANDING.top + 1; }
	/**
	 * For the Landing this is z + 15 - 4, which is 161 in world coordinates.
	 */
	public static int gateZ() { return LANDING.z() + LANDING.r - 4; }

	/* ================================================================== helpers */

	private static List<Chain> chains(String[][] pairs) {
		List<Chain> out = new ArrayList<>();
		for (String[] p : pairs) {
			Isle a = byName(p[0]), b = byName(p[1]);
			// len is zero only if both isles share a centre, which would give NaN directions.
			double vx = b.lx - a.lx, vz = b.lz - a.lz, len = Math.sqrt(vx * vx + vz * vz);
			double dx = vx / len, dz = vz / len;
			// Ends are inset r - 4 from the centre, so each chain runs 4 blocks into the island;
			// +0.5 centres it on the block.
			double ax = CX + a.lx + 0.5 + dx * (a.r - 4), az = CZ + a.lz + 0.5 + dz * (a.r - 4);
			double bx = CX + b.lx + 0.5 - dx * (b.r - 4), bz = CZ + b.lz + 0.5 - dz * (b.r - 4);
			double length = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
			out.add(new Chain(a, b, ax, az, a.top, bx, bz, b.top, dx, dz, length));
		}
		// The copy is unmodifiable, so CHAINS cannot be changed at runtime.
		return List.copyOf(out);
	}

	public static Isle byName(String name) {
		for (Isle i : ISLES) if (i.name.equals(name)) return i;
		// An unknown name in the CHAINS table fails class initialisation, not later lookups.
		throw new IllegalArgumentException(name);
	}

	static double dist(int ax, int az, int bx, int bz) {
		double dx = ax - bx, dz = az - bz;
		return Math.sqrt(dx * dx + dz * dz);
	}

	private IslesLayout() {
	}
}
