/*
 * Drives the player through the key methods and step with the loop stopped. It checks how key
 * codes become facings, the 2-pixel walk, blocking by creatures and the scene edge, the camera
 * clamp, which creature each moveActor mode ignores, and how long each frame shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Keys, walking and animation.
 */
public class ControlTest {
	@Test
	public void keysWalkStrikeAndStopThePlayerAfterConversion() {
		GameCanvas2 world = Emulator.startWorld();
		Creature player = world.player;
		// 21 and -21 become -1, the UP key; 22 and -22 become -4, RIGHT; -3 stays LEFT.
		int[] codes = { 21, -21, 22, -22, -3 };
		int[] facings = { 0, 0, 2, 2, 6 };
		for (int i = 0; i < codes.length; i++) {
			world.keyPressed(codes[i]);
			// A press sets walk group 1 at the key's facing, a release of that facing clears
			// walkFacing, and a repeat counts as another press.
			assertEquals("press " + codes[i], facings[i], player.animState);
			world.keyReleased(codes[i]);
			assertEquals("release " + codes[i], -1, world.walkFacing);
			world.keyRepeated(codes[i]);
			assertEquals("repeat " + codes[i], facings[i], world.walkFacing);
			world.keyReleased(codes[i]);
		}
		int y = player.posY;
		world.keyPressed(21);
		world.step();
		assertEquals(1, player.direction);
		// UP's vector 0,-1 is doubled to 2 pixels.
		assertEquals(y - 2, player.posY);
		world.keyReleased(21);
		world.step();
		// The release set idle because the walk group was playing, so this step does not move.
		assertEquals(0, player.direction);
		assertEquals(y - 2, player.posY);
		world.keyPressed(-5);
		assertEquals(2, player.direction);
	}

	@Test
	public void walkingStopsAtCreaturesAndTheEdgeAndTheCameraFollows() {
		GameCanvas2 world = Emulator.startWorld();
		Creature player = world.player;
		world.keyPressed(-4);
		int x = player.posX;
		world.step();
		assertEquals(x + 2, player.posX);
		GameObject blocker = Emulator.find(world, 1, 2);
		blocker.posX = player.posX + 9;
		blocker.posY = player.posY;
		world.step();
		assertEquals(x + 2, player.posX);
		blocker.posY = 0;
		player.posX = world.sceneWidth - 12;
		world.step();
		// A step right from sceneWidth - 12 would put a shape point outside the scene, so
		// moveActor refuses it.
		assertEquals(world.sceneWidth - 12, player.posX);
		assertEquals(world.sceneHeight - world.getHeight(), world.cameraY);
		player.posY = 100;
		world.step();
		// At posY 100 the player's centre is at 100 + 10, and cameraY places that centre
		// mid-screen.
		assertEquals(100 + 10 - world.getHeight() / 2, world.cameraY);
	}

	@Test
	public void moveActorModesSkipThePlayerOrKindThree() {
		GameCanvas2 world = Emulator.startWorld();
		Creature mover = (Creature) Emulator.find(world, 1, 1);
		Creature[] others = { world.player, (Creature) Emulator.find(world, 1, 3) };
		for (int i = 0; i < others.length; i++) {
			others[i].posX = mover.posX + 8;
			others[i].posY = mover.posY;
			for (int mode = -1; mode < 2; mode++) {
				int x = mover.posX;
				world.moveActor(mover, 2, 0, mode);
				// Mode -1 lets the mover past neither creature; mode 0 ignores the player and mode
				// 1 ignores kind 3, so only mode == i moves it 2.
				assertEquals("kind " + others[i].kind + " mode " + mode, mode == i ? x + 2 : x, mover.posX);
				mover.posX = x;
			}
			others[i].posY = 0;
		}
	}

	@Test
	public void sequencesShowEachFrameForItsDelayAndMoveOnTriggers() {
		GameCanvas2 world = Emulator.startWorld();
		Creature player = world.player;
		int x = player.posX;
		// The strike facing right: frames of delay 1, 3 and 1, the first and last triggers
		// moving 2 pixels right and back.
		player.setAnimation(2, 2);
		assertEquals(x + 2, player.posX);
		int[] shown = { 2, 4, 2 };
		// Each frame shows for its delay plus one step, so delays 1, 3 and 1 give 2, 4 and 2
		// steps.
		for (int frame = 0; frame < shown.length; frame++) {
			for (int i = 0; i < shown[frame]; i++) {
				assertEquals(2, player.direction);
				assertEquals(frame, player.frameIndex);
				world.step();
			}
		}
		assertEquals(x, player.posX);
		assertEquals(0, player.direction);
		assertEquals(2, player.animState);
		// The strike's four sequences serve two facings each; idle has one for each facing.
		player.setAnimation(2, 3);
		// Facing 3 shares strike sequence 3 >> 1 = 1 with facing 2.
		assertSame(Creature.animations[2][1], player.frames);
		assertEquals(3, player.animState);
		player.setAnimation(0, 3);
		assertSame(Creature.animations[0][3], player.frames);
	}
}
