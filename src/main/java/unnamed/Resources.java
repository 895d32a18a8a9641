package unnamed;

/**
 * The manifest of the bundled resources, read by ResourceLoader: how many of each type (by the
 * index of ResourceLoader.EXTENSIONS) and one flag byte per resource, type after type
 * (2 = bundled in the jar as /index.ext, 4 = loaded at start-up).
 *
 * Images: 1 loading form, 2 title, 3-5 the tile sheets of Miami, Nice and Istanbul, 6-10 the
 * car strips (player, pursuer, target, traffic) and Tanner, 11-15 sparks, smoke, explosion,
 * checkpoint flag and target marker, 16-19 speed gauge, tachometer, health bar and guide arrow.
 * Sounds 1-12. Data: 0-2 the city maps, 3-9 the Driving Games (Drive, Follow, Evade, Kill,
 * Defend, Speed Demon, Fugitive), 10-12 the Undercover missions.
 */
public final class Resources {
	/**
	 * Counts by the index of ResourceLoader.EXTENSIONS; their sum (0+20+13+0+0+13+0 = 46) must
	 * equal the length of resourceFlags.
	 */
	public static final int[] resourceCounts = { 0, 20, 13, 0, 0, 13, 0 };
	/**
	 * 6 is 2 and 4 together (bundled and loaded at start-up); entries flagged 0 are neither.
	 */
	public static final byte[] resourceFlags = {
		// images
		0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
		// sounds
		0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
		// maps and levels
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
	};
}
