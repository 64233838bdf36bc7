import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator with no screen, and stops the world's loop
 * so that a test steps and draws it itself.
 */
final class Emulator {
	static GameCanvas2 startWorld() {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		GameCanvas2 world = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).world;
		world.stop();
		return world;
	}

	static int pixel(GameCanvas2 world, int x, int y) {
		Image screen = Image.createImage(world.getWidth(), world.getHeight());
		world.render(screen.getGraphics());
		return Emulator.pixel(screen, x, y - world.cameraY);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// The first placed object of this type, or with entityType 1, creature of this kind.
	static GameObject find(GameCanvas2 world, int entityType, int typeOrKind) {
		for (int i = 0; i < world.objects.length; i++) {
			GameObject item = world.objects[i];
			if (item.entityType == entityType && (entityType == 0 ? item.type : ((Creature) item).kind) == typeOrKind) {
				return item;
			}
		}
		return null;
	}
}
