/*
 * Animates and draws one game actor and runs its short timed state sequence. Each update counts
 * down the current frame's delay, then loads the next packed frame int from the shared animations
 * table. When a frame carries a trigger bit, update asks the static world to move the actor.
 * setAnimation picks the frame list, and faceToward chooses a facing state from a target point.
 * The static sheets, animations and world must be assigned before any instance updates or draws,
 * and drawLayer decodes the same frame int to pick a sheet, frame and flip for each kind.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Creature extends GameObject {

	/**
	 * Vertical body offset for each stage of kind 3, so stage must stay within 0 to 6.
	 */
	public static final byte[]      bobOffsets   = new byte[] { 10, 10, 11, 10, 10, 9, 9 };
	public static final byte[]      shapeDefault = new byte[] { 2, 14, 10, 14, 6, 19 };
	public static final byte[]      shapeSmall   = new byte[] { 5, 9 };
	public static final byte[]      shapeLong    = new byte[] { 3, 2, 10, 2, 16, 2, 3, 10, 16, 10, 3, 20, 16, 20, 3, 30, 16, 30, 3, 40, 16, 40 };
	public static SpriteSheet[]     spriteSheets;
	public static SpriteSheet       markerSheet;
	public static SpriteSheet       bodySheet;
	public static SpriteSheet       auraSheet;
	/**
	 * Indexed as [direction][animState][frame]. Each int packs the sheet in bits 0-2, the frame in
	 * 3-10, the x and y offsets in 11-16 and 17-22, the delay in 23-27, a trigger flag in bit 28
	 * and the flip transform in bits 29-31.
	 */
	public static int[][][]         animations;
	/**
	 * Shared callback target for movement, animation end and player death. It must be set before
	 * update or setAnimation runs.
	 */
	public static GameCanvas2       world;
	public byte                     kind;
	public byte                     direction;
	public byte                     animState;
	/**
	 * Packed int of the current frame, copied from frames[frameIndex].
	 */
	public int                      frameData;
	public byte                     frameIndex;
	public byte                     frameCount;
	public byte                     frameTimer;
	public byte                     frameDelay;
	public int[]                    frames;
	/**
	 * Ticks left until the state machine in update advances. In state 5 it also scales the push
	 * distance.
	 */
	public byte                     stateTimer;
	public byte                     state;
	public byte                     flashTimer;
	public byte[]                   shape;
	public byte                     inset;
	public byte                     stage;

	/**
	 * The superclass gets type 0, so depthY stays unset until update fills it in. The hittable
	 * flag the superclass computes is replaced here for each kind.
	 */
	public Creature(int kind, int width, int height, int startX, int startY, int health) {
		super((byte) 0, startX, startY, health);
		this.entityType = 1;
		this.kind = (byte) kind;
		this.width = (byte) width;
		this.height = (byte) height;
		this.direction = -1;
		this.animState = -1;
		this.frameCount = 0;
		this.frameIndex = 0;
		this.flashTimer = 0;
		this.stateTimer = 0;
		this.state = 0;
		switch (this.kind) {
			case 5:
				this.shape = Creature.shapeSmall;
				this.hittable = false;
				this.inset = 0;
				break;
			case 6:
				this.shape = Creature.shapeLong;
				// 232 is the byte offset of the 8-byte hitPolygons record number 29, the same
				// layout GameObject reaches through type << 3.
				this.hitOffset = 232;
				this.hittable = true;
				this.inset = 0;
				break;
			default:
				this.shape = Creature.shapeDefault;
				this.hittable = true;
				this.inset = 3;
				break;
		}
	}

	/**
	 * Reads a nested, count-prefixed layout: a byte giving the group count, then for each group a
	 * byte giving its sequence count, then for each sequence a byte giving its frame count
	 * followed by that many big-endian ints.
	 */
	public static final void loadAnimations(DataInputStream stream) throws IOException {
		Creature.animations = new int[stream.read()][][];
		for (int d = 0; d < Creature.animations.length; d++) {
			Creature.animations[d] = new int[stream.read()][];
			for (int s = 0; s < Creature.animations[d].length; s++) {
				Creature.animations[d][s] = new int[stream.read()];
				for (int f = 0; f < Creature.animations[d][s].length; f++) {
					Creature.animations[d][s][f] = stream.readInt();
				}
			}
		}
	}

	// Frame data bits 11-16 hold the x offset, biased by 32.
	private int getFrameX() {
		return (this.frameData >> 11 & 63) - 32;
	}

	// Frame data bits 17-22 hold the y offset, biased by 32.
	private int getFrameY() {
		return (this.frameData >> 17 & 63) - 32;
	}

	/**
	 * Bit 28 marks a frame whose x and y offsets are applied as a move through world.moveActor.
	 * For such frames, kind 0 then draws at posX, posY without adding the offsets.
	 */
	private boolean hasTrigger() {
		if ((this.frameData >> 28 & 1) == 1) {
			return true;
		}
		return false;
	}

	public final void update() {
		if (!this.active) {
			return;
		}
		// Depth sorting uses the bottom edge, so it is refreshed every tick as the actor moves.
		this.depthY = this.posY + this.height;
		// Because of the post-decrement, a delay of d keeps a frame for d + 1 updates. With d = 2
		// the checks see 2, then 1, then 0, and the frame advances.
		if (this.frameTimer-- == 0) {
			if (++this.frameIndex == this.frameCount) {
				this.frameIndex = 0;
				// The callback runs after the index wraps to 0 but before frame 0 is loaded. The
				// following read therefore takes frame 0 of whatever frames array is current once
				// the callback returns.
				Creature.world.onAnimationEnd(this, this.direction);
			}
			this.frameData = this.frames[this.frameIndex];
			this.frameTimer = (byte) (this.frameData >> 23 & 31);
			if (this.hasTrigger()) {
				Creature.world.moveActor(this, this.getFrameX(), this.getFrameY(), -1);
			}
		}
		if (this.flashTimer > 0) {
			this.flashTimer--;
		}
		// State 3 returns to 0 when its timer runs out. State 5 leads to 7 for 15 ticks, then 8
		// for 8 ticks, and then the actor is deactivated, or for kind 0 the world is told the
		// player died. Other states are left unchanged.
		if (this.stateTimer-- == 0) {
			switch (this.state) {
				case 3:
					this.state = 0;
					break;
				case 5:
					this.state = 7;
					this.stateTimer = 15;
					break;
				case 7:
					this.state = 8;
					this.stateTimer = 8;
					break;
				case 8:
					if (this.kind == 0) {
						Creature.world.onPlayerDeath();
					} else {
						this.active = false;
					}
					break;
			}
		} else if (this.state == 5) {
			// While in state 5, the actor is pushed along the directionVectors pair for animState,
			// shifted left by the remaining timer, so the push shrinks each tick. A pair of (1, 0)
			// with the timer at 3 moves 4, then 2, then 1.
			Creature.world.moveActor(this, Creature.world.directionVectors[this.animState << 1] << this.stateTimer, Creature.world.directionVectors[(this.animState << 1) + 1] << this.stateTimer, -1);
		}
	}

	/**
	 * Passing -1 for either argument keeps its current value. Nothing reloads unless one of the
	 * two changes, so calling this every tick with the same pair does not restart the animation.
	 */
	public final void setAnimation(int direction, int state) {
		if (direction == -1) {
			direction = this.direction;
		}
		if (state == -1) {
			state = this.animState;
		}
		if (direction != this.direction || state != this.animState) {
			this.direction = (byte) direction;
			this.animState = (byte) state;
			int[][] animGroup;
			// Groups holding only four sequences are indexed by half the facing state, so
			// animState 5 selects sequence 2. The full value is restored afterwards, so later
			// comparisons and shadow selection still see 0 to 7.
			if ((animGroup = Creature.animations[this.direction]).length == 4) {
				this.animState >>= 1;
			}
			this.frames = animGroup[this.animState];
			this.frameIndex = 0;
			this.frameCount = (byte) this.frames.length;
			this.frameData = this.frames[0];
			// Each frame's delay comes from its bits 23-27, so it ranges 0 to 31.
			this.frameTimer = (byte) (this.frameData >> 23 & 31);
			if (animGroup.length == 4) {
				this.animState = (byte) state;
			}
			// A trigger on the first frame moves the actor at once, just as update does on later
			// frames.
			if (this.hasTrigger()) {
				Creature.world.moveActor(this, this.getFrameX(), this.getFrameY(), -1);
			}
		}
	}

	public final void faceObject(GameObject other) {
		// Aims at the centre of the other object's box.
		this.faceToward(other.posX + (other.width >> 1), other.posY + (other.height >> 1));
	}

	public final void faceToward(int x, int y) {
		int newState = 0;
		int centerX = this.posX + (this.width >> 1);
		int centerY = this.posY + (this.height >> 1);
		// The horizontal gap is split into bands, each a third of the approximate distance. If
		// distanceApprox returned 30, the band is 10 and |dx| = 25 lands in the outer band. When
		// it returns less than 3, the band is 0, so even dx = 0 picks 2.
		int bandWidth = GameCanvas2.distanceApprox(centerX, centerY, x, y) / 3;
		int dx = centerX - x;
		int dy;
		// A target with a larger y picks 4 in the inner band, otherwise 0. The middle band gives 5
		// or 3, and 7 or 1. The outer band gives 6 when the target has a smaller x and 2 when it
		// has a larger or equal x.
		if ((dy = centerY - y) < 0) {
			if (dx > 0) {
				if (dx < bandWidth) {
					newState = 4;
				} else if (dx < (bandWidth << 1)) {
					newState = 5;
				} else {
					newState = 6;
				}
			} else {
				int absDx;
				if ((absDx = -dx) < bandWidth) {
					newState = 4;
				} else if (absDx < (bandWidth << 1)) {
					newState = 3;
				} else {
					newState = 2;
				}
			}
		} else if (dx > 0) {
			if (dx < bandWidth) {
				newState = 0;
			} else if (dx < (bandWidth << 1)) {
				newState = 7;
			} else {
				newState = 6;
			}
		} else {
			int absDx;
			if ((absDx = -dx) < bandWidth) {
				newState = 0;
			} else if (absDx < (bandWidth << 1)) {
				newState = 1;
			} else {
				newState = 2;
			}
		}
		this.setAnimation(-1, newState);
	}

	/**
	 * Dead actors never accept the point. Mode 0 rejects kind 0 and mode 1 rejects kind 3, while
	 * -1 or any other mode skips the kind check. The point must lie in the box shrunk by inset on
	 * each side, edges included: posX 10, width 20 and inset 3 accept x from 13 to 27.
	 */
	public final boolean canEnter(int x, int y, int mode) {
		if (this.health == 0) {
			return false;
		}
		if (mode != -1) {
			if (mode == 0 && this.kind == 0) {
				return false;
			}
			if (mode == 1 && this.kind == 3) {
				return false;
			}
		}
		if (x < this.posX + this.inset || x > this.posX + this.width - this.inset || y < this.posY + this.inset || y > this.posY + this.height - this.inset) {
			return false;
		}
		return true;
	}

	/**
	 * Zeroes health and then retires the actor according to its kind. Kind 5 is deactivated, and
	 * kind 6 stays but draws its zero-health frame. Every other kind switches to direction 3 and
	 * state 6 and stops being hittable.
	 */
	public final void reset() {
		this.health = 0;
		switch (this.kind) {
			case 5:
				this.active = false;
				break;
			case 6:
				break;
			default:
				this.setAnimation(3, -1);
				this.state = 6;
				this.hittable = false;
				break;
		}
	}

	public final void drawLayer(Graphics gfx, int pass) {
		// States 3, 4 and 8 blink by skipping draws while blinkOn is false.
		if (this.state == 3 || this.state == 4 || this.state == 8) {
			if (!Creature.world.blinkOn) {
				return;
			}
		}
		// The health bar is drawn on pass 2 whichever layer the body is drawn on.
		if (pass == 2 && this.healthVisible != 0 && this.health != 0) {
			this.drawHealthBar(gfx, Creature.world.cameraY);
		}
		if (pass != this.layer) {
			return;
		}
		// Bits 0-2 select the sheet, bits 3-10 the frame, and the top three bits the flip
		// transform.
		int sheetId = this.frameData & 7;
		int frameId = this.frameData >> 3 & 255;
		int frameOffX = this.getFrameX();
		int frameOffY = this.getFrameY();
		// For direction 1, the body is drawn one pixel higher on frames 0 and 3. In every other
		// case it is drawn one pixel below posY.
		int bodyY = this.posY + ((this.direction != 1 || (this.frameIndex != 0 && this.frameIndex != 3)) ? 1 : 0);
		int flipMode = this.frameData >>> 29;
		// States 5 to 7 reuse the marker frames of states 3 to 1, so state 6 maps to 2.
		int shadowId = this.animState < 5 ? this.animState : 8 - this.animState;
		switch (this.kind) {
			case 0:
				// In world state 7, kind 0 always draws from sheet 3. Otherwise its frame is
				// shifted by 5 for direction 1 and by 10 for directions 3 and 4.
				if (Creature.world.currentState == 7) {
					sheetId = 3;
				} else {
					switch (this.direction) {
						case 1:
							frameId += 5;
							break;
						case 3:
						case 4:
							frameId += 10;
							break;
					}
				}
				SpriteSheet playerSheet = Creature.spriteSheets[sheetId];
				// The box is resized to the frame being drawn, so later hit and depth tests use
				// the current frame's size.
				this.width = (byte) playerSheet.getFrameWidth(frameId);
				this.height = (byte) playerSheet.getFrameHeight(frameId);
				// A triggered frame's offsets were already applied through moveActor, so only
				// frames without a trigger add them here.
				if (!this.hasTrigger()) {
					playerSheet.drawFrameTransformed(gfx, frameId, this.posX + frameOffX, this.posY + frameOffY, flipMode, 20);
				} else {
					playerSheet.drawFrameTransformed(gfx, frameId, this.posX, this.posY, flipMode, 20);
				}
				break;
			case 1:
				// The packed id is 16 above the aura sheet index.
				Creature.auraSheet.drawFrameTransformed(gfx, frameId - 16, this.posX, this.posY, flipMode, 20);
				break;
			case 2:
				Creature.bodySheet.drawFrameTransformed(gfx, frameId, this.posX + 1, bodyY + 11, flipMode, 20);
				Creature.markerSheet.drawFrameTransformed(gfx, 35 + shadowId, this.posX, bodyY, flipMode, 20);
				break;
			case 3:
				if (this.direction == 3 || this.direction == 4) {
					Creature.world.spriteFont.drawFrameTransformed(gfx, 62 + frameId, this.posX + frameOffX, this.posY + frameOffY, flipMode, 20);
				} else {
					// From stage 5 onward, the body frames come 20 frames further into the sheet.
					Creature.bodySheet.drawFrameTransformed(gfx, (this.stage < 5 ? 0 : 20) + frameId, this.posX + 1, bodyY + Creature.bobOffsets[this.stage], flipMode, 20);
					// (stage << 2) + stage is stage * 5, so each stage owns five marker frames,
					// one for each shadowId from 0 to 4.
					Creature.markerSheet.drawFrameTransformed(gfx, (this.stage << 2) + this.stage + shadowId, this.posX, bodyY, flipMode, 20);
				}
				break;
			case 5:
				Creature.world.spriteFont.drawFrameTransformed(gfx, 56 + frameId, this.posX, this.posY, flipMode, 20);
				break;
			case 6:
				// Kind 6 draws two small-sheet frames while its health is above zero and a single
				// frame once its health is zero.
				if (this.health != 0) {
					GameObject.smallSheet.drawFrame(gfx, 8, this.posX, this.posY, 20);
					GameObject.smallSheet.drawFrame(gfx, 9, this.posX + 7, this.posY + 1, 20);
				} else {
					GameObject.smallSheet.drawFrame(gfx, 10, this.posX, this.posY, 20);
				}
				break;
		}
	}
}
