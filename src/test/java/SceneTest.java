import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start, the sprite sheets, the scene objects and the draw order.
 */
public class SceneTest {
	static final int PLAYER = 0x2850DC;
	static final int TREE   = 0x3C783C;
	static final int SMALL  = 0x966432;
	static final int WHITE  = 0xFFFFFF;

	@Test
	public void startLoadsTheSceneRunsTheLoopAndLeavingEndsIt() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		GameCanvas2 world = midlet.world;
		assertSame(world, Creature.world);
		assertTrue(world.sceneHeight > world.getHeight());
		int[] kinds = { 0, 1, 2, 3, 5, 6 };
		for (int i = 0; i < kinds.length; i++) {
			assertNotNull("kind " + kinds[i], Emulator.find(world, 1, kinds[i]));
		}
		int[] types = { 5, 22, 30, 43 };
		for (int i = 0; i < types.length; i++) {
			assertNotNull("type " + types[i], Emulator.find(world, 0, types[i]));
		}
		// The display shows the world, and the loop's first step sets the creatures' depth.
		for (int wait = 0; wait < 100 && (world.player.depthY == 0 || !world.isShown()); wait++) {
			Thread.sleep(20);
		}
		assertSame(world, Display.getDisplay(midlet).getCurrent());
		Thread.sleep(200);
		assertTrue(world.player.depthY != 0 && world.loop.isAlive());
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertFalse(world.loop.isAlive());
		assertNull(GameObject.smallSheet.frames);
		assertNull(world.spriteFont.image);
	}

	@Test
	public void sheetsAreCutByTableAndByGridAndDrawTheirFrameCells() {
		Emulator.startWorld();
		// The aura sheet is cut 16 wide with -1 spanning its height; the small sheet has a table.
		assertEquals(2, Creature.auraSheet.frameCount);
		assertEquals(Creature.auraSheet.image.getHeight(), Creature.auraSheet.getFrameHeight(1));
		Image screen = Image.createImage(60, 60);
		GameObject.smallSheet.drawFrameTransformed(screen.getGraphics(), 10, 10, 10, 0, 20);
		assertEquals(SMALL, Emulator.pixel(screen, 29, 21));
		assertEquals(WHITE, Emulator.pixel(screen, 30, 21));
		assertEquals(WHITE, Emulator.pixel(screen, 29, 22));
		// Frame 0 is 16x16: coordMode 3 centres it on 40,40.
		GameObject.smallSheet.drawFrame(screen.getGraphics(), 0, 40, 40, 3);
		assertEquals(SMALL, Emulator.pixel(screen, 32, 32));
		assertEquals(SMALL, Emulator.pixel(screen, 47, 47));
		assertEquals(WHITE, Emulator.pixel(screen, 31, 40));
		assertEquals(WHITE, Emulator.pixel(screen, 48, 40));
	}

	@Test
	public void objectsTakeSizeDepthAndIconsFromTheTables() {
		GameCanvas2 world = Emulator.startWorld();
		GameObject crate = Emulator.find(world, 0, 5);
		assertEquals(16, crate.width);
		assertEquals(crate.posY + 12, crate.depthY);
		GameObject tree = Emulator.find(world, 0, 30);
		assertEquals(40, tree.height);
		assertEquals(tree.posY + 34, tree.depthY);
		GameObject slab = Emulator.find(world, 0, 43);
		assertEquals(slab.posY + slab.height, slab.depthY);
		// Full health draws the 32x40 icon, zero health the 32x24 one, which also sizes an
		// object built at zero health.
		Image screen = Image.createImage(60, 60);
		tree.posX = tree.posY = 0;
		tree.draw(screen.getGraphics());
		assertEquals(TREE, Emulator.pixel(screen, 31, 39));
		screen = Image.createImage(60, 60);
		tree.health = 0;
		tree.draw(screen.getGraphics());
		assertEquals(TREE, Emulator.pixel(screen, 31, 23));
		assertEquals(WHITE, Emulator.pixel(screen, 31, 24));
		assertEquals(24, new GameObject((byte) 30, 0, 0, 0).height);
	}

	@Test
	public void theWorldDrawsByOutlineThenDepthWithBarsLastAndBlinks() {
		GameCanvas2 world = Emulator.startWorld();
		GameObject tree = Emulator.find(world, 0, 30);
		tree.healthVisible = 1;
		// Outside the tree's columns, so depthY puts it after the tree, under the tree's bar.
		GameObject pillar = Emulator.find(world, 1, 6);
		pillar.posX = tree.posX + 22;
		pillar.posY = tree.posY - 6;
		Creature player = world.player;
		player.posX = tree.posX + 10;
		player.posY = tree.posY;
		world.step();
		// The player's feet are above the tree's profile at its column, so the tree covers it.
		assertEquals(TREE, Emulator.pixel(world, player.posX + 6, tree.posY + 10));
		assertEquals(0x00FF00, Emulator.pixel(world, pillar.posX + 2, tree.posY - 6));
		player.posY = tree.posY + 20;
		world.step();
		int[] blinking = { 3, 4, 8, 0 };
		for (int i = 0; i < blinking.length; i++) {
			player.state = (byte) blinking[i];
			world.blinkOn = false;
			assertEquals(blinking[i] == 0, Emulator.pixel(world, player.posX + 6, player.posY + 10) == PLAYER);
			world.blinkOn = true;
			assertEquals(PLAYER, Emulator.pixel(world, player.posX + 6, player.posY + 10));
		}
	}

	@Test
	public void compareDepthPlacesCreaturesAndPointsAgainstTheOutline() {
		Emulator.startWorld();
		// Type 30 has a profile of 36 at columns 8-23; type 5 has none and uses yOffsets, 12.
		// Each case: type, x (a creature's centre), depthY, and the answer.
		int[][] cases = { { 30, 110, 135, -1 }, { 30, 110, 136, 1 }, { 5, 110, 111, -1 }, { 5, 110, 112, 1 }, { 30, 138, 120, 0 }, { 5, 99, 120, 0 } };
		for (int i = 0; i < cases.length; i++) {
			GameObject object = new GameObject((byte) cases[i][0], 100, 100, 1);
			Creature creature = new Creature(1, 16, 20, cases[i][1] - 8, 0, 2);
			PointEntity point = new PointEntity();
			point.pointX = cases[i][1];
			point.depthY = creature.depthY = cases[i][2];
			assertEquals("creature " + i, cases[i][3], object.compareDepth(creature));
			assertEquals("point " + i, cases[i][3], object.compareDepth(point));
		}
		// Below the footprint, only a creature's top edge can still lie within the rows.
		Creature creature = new Creature(1, 16, 20, 102, 0, 2);
		PointEntity point = new PointEntity();
		point.pointX = 110;
		point.depthY = creature.depthY = 150;
		assertEquals(1, new GameObject((byte) 30, 100, 100, 1).compareDepth(creature));
		assertEquals(0, new GameObject((byte) 30, 100, 100, 1).compareDepth(point));
	}
}
