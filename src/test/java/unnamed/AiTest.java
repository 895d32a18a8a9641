/*
 * Checks the path planner against the running game world. Each test starts a Driving Games mission
 * with Harness.frozen, which stops the game loop so the test ticks MissionGame itself on the event
 * thread. Tests then teleport cars with placeAt, run ticks and assert on road nodes, routes,
 * steering flags, spawned traffic and units. nodeAt finds a road node by its tile column and row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** PathPlanner joined to the game world: the road graph, routes, steering, spawns and the units. */
public class AiTest {
	/**
	 * Linear search of the first nodeCount entries of game.effects for the node whose position
	 * equals (col, row); returns null when no node lies on that tile.
	 */
	private static Node nodeAt(MissionGame game, int col, int row) {
		for (int i = 0; i < game.nodeCount; i++) {
			if (game.effects[i].position[0] == col && game.effects[i].position[1] == row) {
				return game.effects[i];
			}
		}
		return null;
	}

	@Test(timeout = 30000)
	public void theRoadGraphLinksTheCrossingsUnlessAWallCutsTheRoad() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Node corner = nodeAt(game, 3, 3);
		// children is indexed by direction: the asserts show 1 leading to a higher column, 2 to a
		// higher row and 3 back to a lower column, with 0 and 3 empty at (3, 3).
		assertSame(nodeAt(game, 11, 3), corner.children[1]);
		assertSame(nodeAt(game, 3, 11), corner.children[2]);
		assertNull(corner.children[0]);
		assertNull(corner.children[3]);
		assertSame(corner, nodeAt(game, 11, 3).children[3]);
		// traffic turns back at a dead end and stays on a node with no roads
		Node end = new Node(), alone = new Node();
		end.children[3] = corner;
		// end's only road leads back to corner, so pickRandomNeighbor returns corner even when
		// corner is the node just left; with no children at all, the node itself comes back.
		assertSame(corner, game.traffic.pickRandomNeighbor(end, corner));
		assertSame(alone, game.traffic.pickRandomNeighbor(alone, null));
		// Istanbul's road between (27, 27) and (35, 27) is closed
		Harness.onEventThread(() -> {
			// startMission on the event thread rebuilds the road graph for mission index 2, where
			// the graph has 64 nodes and (27, 27) keeps only its link toward a higher row.
			game.isReplay = 0;
			game.missionIndex = 2;
			game.startMission();
		});
		assertEquals(64, game.nodeCount);
		assertNull(nodeAt(game, 27, 27).children[1]);
		assertSame(nodeAt(game, 27, 35), nodeAt(game, 27, 27).children[2]);
	}

	@Test
	public void aPursuersRouteLeadsAlongTheRoadsToItsCar() throws Exception {
		MissionGame game = Harness.frozen("Evade");
		// The player car sits at tile (35, 35), and one tick lets the first unit plan a route to
		// it.
		Harness.placeAt(game.cars[0], 35, 35, 0);
		Harness.ticks(1, 0);
		Snapshot unit = game.units[0];
		assertEquals(0, unit.index);
		// route.data holds direction indexes into children; the loop walks them from the last
		// entry to the first, so the last entry is the first step.
		ReadBuffer route = unit.buffer;
		assertTrue(route.length >= 6);
		// the steps lead from the unit's node, or the next one it heads for, to the car's node
		Node from = route.target, other = game.units[0].actor.previousNode;
		for (int i = route.length - 1; i >= 0; i--) {
			from = from == null ? null : from.children[route.data[i]];
			other = other == null ? null : other.children[route.data[i]];
		}
		Node goal = nodeAt(game, 35, 35);
		assertTrue(from == goal || other == goal);
		// start copies the pursuer's position before the chase, and before is the player's
		// distance to that point; after 220 ticks the gap must be under half of it.
		int[] start = { game.cars[3].position[0], game.cars[3].position[1] };
		int before = MissionGame.distance(game.cars[0], start);
		// never far enough to count as lost
		game.mission.range = 5000;
		Harness.ticks(220, 0);
		assertTrue("the pursuer closes in", MissionGame.distance(game.cars[0], game.cars[3].position) < before / 2);
	}

	@Test
	public void steeringFlagsTurnTowardTheTargetAndPaceTheSpeed() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		PathPlanner planner = game.traffic;
		// updateSteering writes four flags; these asserts use 0 and 1 for turning, 2 for speeding
		// up and 3 for slowing down.
		boolean[] flags = new boolean[4];
		Actor actor = new Actor();
		actor.size[0] = 4096;
		actor.velocity[1] = -40960;
		planner.updateSteering(actor, flags);
		assertArrayEquals("north of an eastbound car: heading down, slower for the turn", new boolean[] { true, false, false, true }, flags);
		// zIndex is cleared and the target moved to (0, -1024), so the second call sets only flag
		// 2.
		actor.zIndex = 0;
		actor.size[0] = 0;
		actor.size[1] = -1024;
		planner.updateSteering(actor, flags);
		assertArrayEquals("ahead and far: faster", new boolean[] { false, false, true, false }, flags);
		// a target a little to the right (12 degrees clockwise) is turned toward by flag 1 only
		actor = new Actor();
		// With the target at 4096 across and the heading (40960, 10212), 12 calls must raise flag
		// 1 at least once and flag 0 never.
		actor.size[0] = 4096;
		actor.velocity[0] = 40960;
		actor.velocity[1] = 10212;
		boolean right = false, left = false;
		for (int i = 0; i < 12; i++) {
			planner.updateSteering(actor, flags);
			right |= flags[0];
			left |= flags[1];
		}
		assertTrue(left);
		assertFalse(right);
		// at the target: slow down
		actor = new Actor();
		// A size[0] of 7168 with zero velocity counts as being at the target, which raises flag 3.
		actor.size[0] = 7168;
		planner.updateSteering(actor, flags);
		assertTrue(flags[3]);
	}

	@Test
	public void trafficSpawnsInTheRingAfterSevenSecondsByItsCountersAndLeavesWithTheView() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Harness.placeAt(game.cars[0], 27, 27, 0);
		// Ten ticks before missionTicks reaches 7000 spawn no traffic.
		Harness.ticks(10, 0);
		assertEquals(0, game.trafficCount);
		game.missionTicks = 7000;
		// Counters 2 and 4 are zeroed and counter 3 is set to 5, so the spawn can only draw state
		// 3.
		game.traffic.setCounter(2, 0);
		game.traffic.setCounter(3, 5);
		game.traffic.setCounter(4, 0);
		Harness.ticks(1, 0);
		assertEquals(1, game.trafficCount);
		// items[0] records the spawn; its actor.acceleration is where cars[5], the first traffic
		// slot, was put.
		TileMapHolder spawn = game.items[0];
		assertEquals("the counter of state 3 holds every draw", 3, spawn.actor.state);
		assertTrue(game.cars[5].active);
		assertArrayEquals(spawn.actor.acceleration, game.cars[5].position);
		assertTrue(game.traffic.inBounds(spawn.actor.position, false));
		Harness.ticks(1, 0);
		assertEquals("up to the limit", 2, game.trafficCount);
		assertTrue(game.cars[6].active);
		// setLimit(0) stops further spawns, and moving the player to (59, 59) leaves both cars out
		// of view, so two ticks deactivate them.
		game.traffic.setLimit(0);
		Harness.placeAt(game.cars[0], 59, 59, 0);
		Harness.ticks(1, 0);
		Harness.ticks(1, 0);
		assertFalse(game.cars[5].active || game.cars[6].active);
		assertEquals(0, game.trafficCount);
	}

	@Test
	public void eachMissionsUnitsActAsItsTypeNeeds() throws Exception {
		MissionGame game = Harness.frozen("Follow");
		// toGo runs from the followed car cars[3] to cars[2]'s position; 100 << 10 is 100 pixels,
		// because positions carry 10 fraction bits.
		int toGo = MissionGame.distance(game.cars[3], game.cars[2].position);
		Harness.ticks(75, 0);
		assertTrue("the followed car drives to its destination",
				MissionGame.distance(game.cars[3], game.cars[2].position) < toGo - (100 << 10));

		// frozen's result is dropped and game is reused, which holds only while gameWorld stays
		// the same object across missions.
		Harness.frozen("Kill");
		Harness.placeAt(game.cars[0], 19, 3, 0);
		Harness.ticks(100, 0);
		assertTrue("the target flees", MissionGame.distance(game.cars[0], game.cars[3].position) > 100 << 10);

		Harness.frozen("Defend");
		// actor.type is the tick until which a unit is held (the next test expects missionTicks +
		// 2000); MAX_VALUE never expires.
		game.units[0].actor.type = Integer.MAX_VALUE;
		int gap = MissionGame.distance(game.cars[4], game.cars[3].position);
		Harness.ticks(75, 0);
		assertTrue("the attacker goes for the marked car", MissionGame.distance(game.cars[4], game.cars[3].position) < gap);
	}

	@Test
	public void unitsThatCollideAreHeldThroughPushApart() throws Exception {
		MissionGame game = Harness.frozen("Defend");
		// The two cars face each other two tiles apart in one column, so four moves of cars[3] at
		// MAX_SPEED drive it into cars[4].
		Harness.placeAt(game.cars[3], 3, 30, 90);
		Harness.placeAt(game.cars[4], 3, 32, 270);
		Harness.ram(3, 4);
		assertEquals("held 2 s", game.missionTicks + 2000, game.units[0].actor.type);
	}

	@Test
	public void theMarkerIsDrawnOverTheMarkedUnitsButDefendsAttacker() throws Exception {
		MissionGame game = Harness.frozen("Defend");
		Harness.placeAt(game.cars[0], 3, 20, 90);
		Harness.placeAt(game.cars[3], 3, 16, 90);
		Harness.placeAt(game.cars[4], 4, 23, 90);
		Harness.ticks(1, 0);
		// The view is painted into an off-screen image of canvas size, so that its pixels can be
		// read.
		Image image = Image.createImage(GameView.canvasWidth, GameView.canvasHeight);
		Harness.onEventThread(() -> Harness.midlet.gameView.paint(image.getGraphics()));
		assertEquals(0xff0000, marker(game, image, game.cars[3]));
		assertTrue(game.cars[4].marked);
		assertFalse(0xff0000 == marker(game, image, game.cars[4]));
	}

	private static int marker(MissionGame game, Image image, Car car) {
		// Samples the pixel 9 above the car's top edge: world position shifted right by 10 into
		// pixels, minus the physics scroll and half the car's height; the alpha byte of getRGB is
		// masked off.
		int x = (car.position[0] >> 10) - game.physics.getScrollX();
		int y = (car.position[1] >> 10) - game.physics.getScrollY() - (car.height >> 1) - 9;
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}
}
