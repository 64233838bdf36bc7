import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: loads the sheets, tables, animations and scene from /game.dat, steps the creatures
 * and draws everything by depth on its own thread.
 */
public final class GameCanvas2 extends BaseCanvas implements Runnable {

	// x,y per facing 0-7, clockwise from up.
	public final int[]         directionVectors = new int[] { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
	public boolean             blinkOn2;
	public int                 cameraY;
	public int                 currentState;
	public SpriteSheet         spriteFont;
	public int                 sceneWidth;
	public int                 sceneHeight;
	// The placed objects first, then the creatures.
	public GameObject[]        objects;
	public GameObject[]        drawList;
	public Creature            player;
	public volatile boolean    running;
	public Thread              loop;

	public GameCanvas2() throws IOException {
		super(false);
		Creature.world = this;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/game.dat"));
		Creature.spriteSheets = new SpriteSheet[stream.read()];
		for (int i = 0; i < Creature.spriteSheets.length; i++) {
			Creature.spriteSheets[i] = new SpriteSheet(stream);
		}
		Creature.markerSheet = new SpriteSheet(stream, 16, 4);
		Creature.bodySheet = new SpriteSheet(stream, 16, 12);
		Creature.auraSheet = new SpriteSheet(stream, 16, -1);
		GameObject.smallSheet = new SpriteSheet(stream);
		GameObject.largeSheet = new SpriteSheet(stream);
		this.spriteFont = new SpriteSheet(stream, 8, 8);
		GameObject.iconTable = GameCanvas2.readByteArray(stream);
		GameObject.yOffsets = GameCanvas2.readByteArray(stream);
		GameObject.hitPolygons = GameCanvas2.readByteArray(stream);
		// A type without a profile has an empty entry.
		GameObject.profiles = new byte[stream.read()][];
		for (int i = 0; i < GameObject.profiles.length; i++) {
			byte[] profile = GameCanvas2.readByteArray(stream);
			GameObject.profiles[i] = profile.length == 0 ? null : profile;
		}
		Creature.loadAnimations(stream);
		this.sceneWidth = stream.readShort();
		this.sceneHeight = stream.readShort();
		int objectCount = stream.read();
		this.objects = new GameObject[objectCount + stream.read()];
		this.drawList = new GameObject[this.objects.length];
		for (int i = 0; i < objectCount; i++) {
			this.objects[i] = new GameObject(stream.readByte(), stream.readShort(), stream.readShort(), stream.read());
		}
		for (int i = objectCount; i < this.objects.length; i++) {
			// Kind, width, height, x, y and health.
			Creature creature = new Creature(stream.read(), stream.read(), stream.read(), stream.readShort(), stream.readShort(), stream.read());
			if (creature.kind == 0) {
				this.player = creature;
			}
			this.objects[i] = creature;
			creature.setAnimation(0, 4);
		}
		stream.close();
	}

	// An image is a two-byte length and that many bytes of PNG.
	public static Image readImage(DataInputStream stream) throws IOException {
		byte[] data = GameCanvas2.readByteArray(stream);
		return Image.createImage(data, 0, data.length);
	}

	public static int[] readIntArray(DataInputStream stream) throws IOException {
		int[] values = new int[stream.readUnsignedShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readInt();
		}
		return values;
	}

	private static byte[] readByteArray(DataInputStream stream) throws IOException {
		byte[] values = new byte[stream.readUnsignedShort()];
		stream.readFully(values);
		return values;
	}

	public static int distanceApprox(int x1, int y1, int x2, int y2) {
		return 0;
	}

	public final void onAnimationEnd(Creature creature, int group) {
	}

	public final void moveActor(Creature actor, int dx, int dy, int mode) {
	}

	public final void onPlayerDeath() {
	}

	public final void start() {
		this.running = true;
		this.loop = new Thread(this);
		this.loop.start();
	}

	// Ends the loop and waits for its last frame.
	public final void stop() {
		this.running = false;
		try {
			this.loop.join();
		} catch (InterruptedException e) {
		}
	}

	public final void run() {
		Graphics gfx = this.getGraphics();
		while (this.running) {
			synchronized (this) {
				this.step();
				this.render(gfx);
			}
			this.flushGraphics();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void step() {
		this.blinkOn2 = !this.blinkOn2;
		for (int i = 0; i < this.objects.length; i++) {
			if (this.objects[i].entityType == 1) {
				((Creature) this.objects[i]).update();
			}
		}
		this.cameraY = Math.max(0, Math.min(this.sceneHeight - this.getHeight(), this.player.posY + (this.player.height >> 1) - (this.getHeight() >> 1)));
	}

	/**
	 * Positive when a must be drawn after b. An object orders itself against a creature or point
	 * entity by its outline, and depthY orders the rest and what lies outside the outline.
	 */
	public static int compareDraw(Entity a, Entity b) {
		int order = 0;
		if (a.entityType == 0 && b.entityType != 0) {
			order = -((GameObject) a).compareDepth(b);
		} else if (b.entityType == 0 && a.entityType != 0) {
			order = ((GameObject) b).compareDepth(a);
		}
		if (order == 0) {
			order = a.depthY - b.depthY;
		}
		return order;
	}

	public final void render(Graphics gfx) {
		gfx.setColor(0x407040);
		gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
		gfx.translate(0, -this.cameraY);
		// The active objects and creatures, insertion-sorted by depth.
		int count = 0;
		for (int i = 0; i < this.objects.length; i++) {
			GameObject item = this.objects[i];
			if (!item.active) {
				continue;
			}
			int j = count++;
			while (j > 0 && GameCanvas2.compareDraw(this.drawList[j - 1], item) > 0) {
				this.drawList[j] = this.drawList[j - 1];
				j--;
			}
			this.drawList[j] = item;
		}
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < count; i++) {
				GameObject item = this.drawList[i];
				if (item.entityType == 1) {
					((Creature) item).drawLayer(gfx, pass);
				} else {
					if (pass == item.layer) {
						item.draw(gfx);
					}
					if (pass == 2 && item.healthVisible != 0) {
						item.drawHealthBar(gfx, this.cameraY);
					}
				}
			}
		}
		gfx.translate(0, this.cameraY);
	}

	public final void dispose() {
		for (int i = 0; i < Creature.spriteSheets.length; i++) {
			Creature.spriteSheets[i].dispose();
		}
		Creature.markerSheet.dispose();
		Creature.bodySheet.dispose();
		Creature.auraSheet.dispose();
		GameObject.smallSheet.dispose();
		GameObject.largeSheet.dispose();
		this.spriteFont.dispose();
	}
}
