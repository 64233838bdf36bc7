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
	public boolean             blinkOn;
	public int                 cameraY;
	public int                 currentState;
	public SpriteSheet         spriteFont;
	public int                 sceneWidth;
	public int                 sceneHeight;
	// The placed objects first, then the creatures.
	public GameObject[]        objects;
	public GameObject[]        drawList;
	public Creature            player;
	public PointEntity         strikePoint = new PointEntity();
	// The facing of the held direction key, or -1.
	public int                 walkFacing = -1;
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

	// The larger axis distance plus half the smaller, within about an eighth of the true one.
	public static int distanceApprox(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
	}

	/**
	 * Strike and hurt sequences return to idle. The end of the death sequence of a creature in
	 * state 6 starts its fall, which update carries on to states 7 and 8.
	 */
	public final void onAnimationEnd(Creature creature, int group) {
		if (group == 2 || group == 4) {
			creature.setAnimation(0, -1);
		} else if (group == 3 && creature.state == 6) {
			creature.state = 5;
			creature.stateTimer = 3;
		}
	}

	/**
	 * Refuses the step when a point of the actor's shape at the new place lies outside the scene
	 * or in another creature that canEnter holds for in this mode.
	 */
	public final void moveActor(Creature actor, int dx, int dy, int mode) {
		int newX = actor.posX + dx;
		int newY = actor.posY + dy;
		for (int p = 0; p < actor.shape.length; p += 2) {
			int x = newX + actor.shape[p];
			int y = newY + actor.shape[p + 1];
			if (x < 0 || x >= this.sceneWidth || y < 0 || y >= this.sceneHeight) {
				return;
			}
			for (int i = 0; i < this.objects.length; i++) {
				GameObject other = this.objects[i];
				if (other != actor && other.entityType == 1 && ((Creature) other).canEnter(x, y, mode)) {
					return;
				}
			}
		}
		actor.posX = newX;
		actor.posY = newY;
	}

	public final void onPlayerDeath() {
		this.currentState = 7;
	}

	/**
	 * Puts the strike point 4 pixels ahead of the attacker's feet along its facing. Every other
	 * object or creature whose outline holds it loses 1 health and shows its bar; a creature left
	 * with health is hurt, and none is hit again while hurt.
	 */
	public final void strike(Creature attacker) {
		int facing = attacker.animState << 1;
		this.strikePoint.pointX = attacker.posX + (attacker.width >> 1) + this.directionVectors[facing] * 4;
		this.strikePoint.depthY = attacker.posY + attacker.height + this.directionVectors[facing + 1] * 4;
		for (int i = 0; i < this.objects.length; i++) {
			GameObject target = this.objects[i];
			if (target == attacker || target.health == 0 || !target.containsPoint(this.strikePoint.pointX, this.strikePoint.depthY)) {
				continue;
			}
			if (target.entityType == 1 && ((Creature) target).state == 3) {
				continue;
			}
			target.healthVisible = 1;
			if (--target.health == 0) {
				target.reset();
			} else if (target.entityType == 1) {
				Creature creature = (Creature) target;
				creature.state = 3;
				creature.stateTimer = 10;
				creature.setAnimation(4, -1);
			}
		}
	}

	// Facing 0-7 runs clockwise from up, so the four directions are the even facings.
	private int facingOf(int keyCode) {
		switch (this.getGameAction(keyCode)) {
			case UP:
				return 0;
			case RIGHT:
				return 2;
			case DOWN:
				return 4;
			case LEFT:
				return 6;
		}
		return -1;
	}

	// A direction walks the player and FIRE strikes, until the player's health is gone.
	@Override
	protected synchronized void onKeyPressed(int keyCode) {
		if (this.player.health == 0) {
			return;
		}
		int facing = this.facingOf(keyCode);
		if (facing != -1) {
			this.walkFacing = facing;
			this.player.setAnimation(1, facing);
		} else if (this.getGameAction(keyCode) == FIRE) {
			this.player.setAnimation(2, -1);
			this.strike(this.player);
		}
	}

	@Override
	protected synchronized void onKeyReleased(int keyCode) {
		if (this.walkFacing != -1 && this.facingOf(keyCode) == this.walkFacing) {
			this.walkFacing = -1;
			if (this.player.direction == 1) {
				this.player.setAnimation(0, -1);
			}
		}
	}

	@Override
	protected void onKeyRepeated(int keyCode) {
		this.onKeyPressed(keyCode);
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

	@Override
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

	/**
	 * Once the player is dead, only the blinking goes on. Kind 3 creatures face the player and,
	 * from idle, strike it within reach; a kind 5 creature that the player touches vanishes.
	 */
	public final void step() {
		this.blinkOn = !this.blinkOn;
		if (this.currentState == 7) {
			return;
		}
		// The player walks 2 pixels a step while its walk sequence plays.
		if (this.walkFacing != -1 && this.player.direction == 1) {
			this.moveActor(this.player, this.directionVectors[this.walkFacing << 1] << 1, this.directionVectors[(this.walkFacing << 1) + 1] << 1, -1);
		}
		for (int i = 0; i < this.objects.length; i++) {
			if (this.objects[i].entityType != 1 || !this.objects[i].active) {
				continue;
			}
			Creature creature = (Creature) this.objects[i];
			creature.update();
			if (creature.kind == 3 && creature.health != 0 && this.player.health != 0) {
				creature.faceObject(this.player);
				if (creature.direction == 0 && GameCanvas2.distanceApprox(creature.posX, creature.posY, this.player.posX, this.player.posY) <= 24) {
					creature.setAnimation(2, -1);
					this.strike(creature);
				}
			} else if (creature.kind == 5 && this.player.overlaps(creature)) {
				creature.reset();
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
		gfx.setColor(0x203040);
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
