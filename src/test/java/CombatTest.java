/*
 * Each test starts the game headless through Emulator with the loop stopped and places the player
 * and creatures by hand. It then calls strike, step, update, onAnimationEnd or the key methods
 * directly. It checks health, state, the animation group held in direction, the facing held in
 * animState, and whether an object is active. With the loop stopped, every change comes from these
 * calls alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Strikes, creatures and the player's death.
 */
public class CombatTest {
	@Test
	public void fireStrikesTheObjectAheadUntilItsZeroHealthReset() {
		GameCanvas2 world = Emulator.startWorld();
		GameObject crate = Emulator.find(world, 0, 5);
		// Facing right, the strike point lands 4 pixels right of the feet: the crate's centre.
		world.player.setAnimation(0, 2);
		// Facing 2 has vector 1,0, so strike puts the point at posX + width/2 + 4 and posY +
		// height; with the player 12 by 20 that is crate.posX + 8, crate.posY + 8.
		world.player.posX = crate.posX - 2;
		world.player.posY = crate.posY - 12;
		// Key -5 acts as FIRE: the player takes strike group 2 and strike runs at once, costing
		// the crate 1 health.
		world.keyPressed(-5);
		assertEquals(1, crate.health);
		assertEquals(1, crate.healthVisible);
		assertEquals(2, world.player.direction);
		world.keyPressed(-5);
		// At zero health strike calls reset, which the reset test expects to leave a type below 20
		// inactive.
		assertEquals(0, crate.health);
		assertFalse(crate.active);
	}

	@Test
	public void containsPointNeedsTheBoxAndThePolygon() {
		Emulator.startWorld();
		GameObject crate = new GameObject((byte) 5, 100, 100, 2);
		assertTrue(crate.containsPoint(108, 108));
		assertFalse(crate.containsPoint(117, 108));
		assertFalse(crate.containsPoint(101, 101));
		assertFalse(new GameObject((byte) 43, 100, 100, 1).containsPoint(100, 100));
	}

	@Test
	public void resetFollowsTheObjectTypeAndTheCreatureKind() {
		GameCanvas2 world = Emulator.startWorld();
		int[] types = { 5, 22, 30 };
		for (int i = 0; i < types.length; i++) {
			GameObject object = new GameObject((byte) types[i], 0, 0, 2);
			object.reset();
			// Expected: 5 goes inactive, 22 stays active but unhittable, and 30 stays active and
			// hittable.
			assertEquals("type " + types[i], types[i] >= 20, object.active);
			assertEquals("type " + types[i], types[i] >= 26, object.hittable);
		}
		GameObject pickup = Emulator.find(world, 1, 5);
		pickup.reset();
		assertFalse(pickup.active);
		GameObject pillar = Emulator.find(world, 1, 6);
		pillar.reset();
		assertTrue(pillar.active && pillar.hittable);
	}

	@Test
	public void aStruckCreatureIsHurtThenDies() {
		GameCanvas2 world = Emulator.startWorld();
		Creature body = (Creature) Emulator.find(world, 1, 2);
		// Facing down, the strike point lands 4 pixels below the feet: inside the body.
		world.player.setAnimation(0, 4);
		// Facing 4 has vector 0,1: the point is at posX + 2 + 6 = body.posX + 8 and at posY - 10 +
		// 20 + 4 = body.posY + 14.
		world.player.posX = body.posX + 2;
		world.player.posY = body.posY - 10;
		world.strike(world.player);
		assertEquals(1, body.health);
		assertEquals(3, body.state);
		assertEquals(4, body.direction);
		// No new hit while hurt.
		world.strike(world.player);
		assertEquals(1, body.health);
		for (int i = 0; i < 11; i++) {
			body.update();
		}
		assertEquals(0, body.state);
		world.strike(world.player);
		assertEquals(0, body.health);
		assertFalse(body.hittable);
		// The last hit resets the creature, which the test expects to leave it unhittable in state
		// 6, playing death group 3.
		assertEquals(6, body.state);
		assertEquals(3, body.direction);
	}

	@Test
	public void theFallRunsFiveSevenEightThenEndsTheCreature() {
		GameCanvas2 world = Emulator.startWorld();
		Creature[] fallers = { (Creature) Emulator.find(world, 1, 2), world.player };
		for (int i = 0; i < fallers.length; i++) {
			Creature faller = fallers[i];
			faller.reset();
			// reset brings state 6, so ending group 3 starts the fall at state 5 with a timer of
			// 3.
			world.onAnimationEnd(faller, 3);
			int[] states = { 5, 7, 8 };
			int[] updates = { 4, 16, 9 };
			// Each state is checked before every update, so state 5 lasts 4 updates, state 7 lasts
			// 16 and state 8 lasts 9.
			for (int s = 0; s < states.length; s++) {
				for (int u = 0; u < updates[s]; u++) {
					assertEquals(states[s], faller.state);
					faller.update();
				}
			}
			assertEquals(faller.kind != 0, !faller.active);
			assertEquals(faller.kind == 0 ? 7 : 0, world.currentState);
		}
	}

	@Test
	public void kindThreeFacesThePlayerAndStrikesItWithinReach() {
		GameCanvas2 world = Emulator.startWorld();
		Creature guard = (Creature) Emulator.find(world, 1, 3);
		Creature player = world.player;
		// The gap is 12 across and 4 down, so distanceApprox gives 12 + 4/2 = 14, within the reach
		// of 24.
		player.posX = guard.posX + 12;
		player.posY = guard.posY + 4;
		world.step();
		assertEquals(2, guard.animState);
		assertEquals(2, guard.direction);
		assertEquals(4, player.health);
		assertEquals(3, player.state);
	}

	@Test
	public void faceTowardPicksTheBandOfEachOfTheEightFacings() {
		Emulator.startWorld();
		Creature creature = new Creature(1, 16, 16, 100, 100, 1);
		creature.setAnimation(0, 4);
		// Targets around the centre, 108,108; the second is at distance 30, 15 right and above.
		int[][] targets = { { 108, 85 }, { 123, 85 }, { 138, 108 }, { 123, 131 }, { 108, 130 }, { 93, 131 }, { 80, 108 }, { 93, 85 } };
		for (int facing = 0; facing < 8; facing++) {
			creature.faceToward(targets[facing][0], targets[facing][1]);
			assertEquals(facing, creature.animState);
		}
	}

	@Test
	public void thePlayerTouchingAPickupMakesItVanish() {
		GameCanvas2 world = Emulator.startWorld();
		GameObject pickup = Emulator.find(world, 1, 5);
		Creature player = world.player;
		// Above the pickup, two pixels apart, then touching.
		player.posX = pickup.posX;
		player.posY = pickup.posY - player.height - 2;
		assertFalse(player.overlaps(pickup));
		// The player walks down, and step moves it before updating the creatures, so the same step
		// finds the overlap and resets the pickup.
		world.keyPressed(-2);
		world.step();
		assertTrue(player.overlaps(pickup));
		assertFalse(pickup.active);
	}

	@Test
	public void thePlayersDeathStopsTheCreaturesAndDrawsItFromSheetThree() {
		GameCanvas2 world = Emulator.startWorld();
		Creature guard = (Creature) Emulator.find(world, 1, 3);
		Creature player = world.player;
		player.health = 1;
		player.posX = guard.posX + 12;
		player.posY = guard.posY + 4;
		for (int i = 0; i < 200 && world.currentState != 7; i++) {
			world.step();
		}
		assertEquals(7, world.currentState);
		assertEquals(0, player.health);
		int timer = guard.frameTimer;
		// In state 7 step returns right after the blink flip, so no creature updates and the
		// guard's frame timer stays put.
		world.step();
		assertEquals(timer, guard.frameTimer);
		world.blinkOn = true;
		assertEquals(0x828282, Emulator.pixel(world, player.posX + 6, player.posY + 10));
	}
}
