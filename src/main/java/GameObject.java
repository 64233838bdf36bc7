/*
 * Holds a placed object's box, health and icon lookup, and supplies geometric tests on it: depth
 * ordering against actors and points, a quadrilateral hit test, box overlap and health-bar
 * drawing. All per-type data comes from static tables indexed by type, and these must be loaded
 * before any object is built. Creature extends it and reuses the box, health and bar helpers.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject extends Entity {

	public static SpriteSheet smallSheet;
	public static SpriteSheet largeSheet;
	/**
	 * Four bytes per type. The first pair is a sheet flag and frame for the healthy icon, and the
	 * second pair is the same for the zero-health icon. A flag of 0 selects smallSheet.
	 */
	public static byte[]      iconTable;
	public static byte[]      yOffsets;
	public static byte[][]    profiles;
	/**
	 * Eight bytes per record, holding four x, y vertex pairs measured from the object's top-left.
	 * Each record is reached through hitOffset.
	 */
	public static byte[]      hitPolygons;
	public byte               type;
	public int                posX;
	public int                posY;
	public byte               width;
	public byte               height;
	public byte[]             profile;
	public int                hitOffset;
	public boolean            hittable;
	public short              maxHealth;
	public short              health;
	public byte               healthVisible;

	public GameObject(byte type, int posX, int posY, int initialHealth) {
		this.entityType = 0;
		this.active = true;
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		// Types 42 and up are not hittable and get no size or hit record from the icon tables.
		this.hittable = this.type < 42;
		this.layer = 1;
		this.health = this.maxHealth = (byte) initialHealth;
		this.healthVisible = 0;
		this.profile = GameObject.profiles[this.type];
		if (this.type > 0 && this.type < 42) {
			// For example, type 3 with health reads iconTable[12] and [13], and at zero health it
			// reads [14] and [15].
			int index = (this.type << 2) + (this.health != 0 ? 0 : 2);
			byte icon = GameObject.iconTable[index + 1];
			if (GameObject.iconTable[index] == 0) {
				this.width = (byte) GameObject.smallSheet.getFrameWidth(icon);
				this.height = (byte) GameObject.smallSheet.getFrameHeight(icon);
			} else {
				this.width = (byte) GameObject.largeSheet.getFrameWidth(icon);
				this.height = (byte) GameObject.largeSheet.getFrameHeight(icon);
			}
			this.hitOffset = this.type << 3;
		}
		// Type 0 leaves depthY unset. Type 43 sorts by its bottom edge, and every other type sorts
		// by a per-type baseline.
		switch (this.type) {
			case 0:
				return;
			case 43:
				this.depthY = this.posY + this.height;
				break;
			default:
				this.depthY = this.posY + GameObject.yOffsets[this.type];
		}
	}

	/**
	 * Returns -1 when the other entity's depthY lies above this object's threshold at its centre
	 * column, and 1 when it is at or below. It returns 0 when the centre x falls outside the box
	 * or no case matches. The threshold is profile[relX] when a per-column profile exists,
	 * otherwise yOffsets[type]. Entity types other than 1 and 2 are tested at x 0.
	 */
	public final int compareDepth(Entity other) {
		int centerX = 0;
		Creature creature = null;
		switch (other.entityType) {
			case 1:
				creature = (Creature) other;
				centerX = creature.posX + (creature.width >> 1);
				break;
			case 2:
				centerX = ((PointEntity) other).pointX;
				break;
		}
		int relX = centerX - this.posX;
		int relY = other.depthY - this.posY;
		if (relX >= 0 && relX < this.width) {
			if (relY >= 0 && relY <= this.height) {
				if (this.profile != null) {
					if (relY < this.profile[relX]) {
						return -1;
					}
					return 1;
				}
				if (relY < GameObject.yOffsets[this.type]) {
					return -1;
				}
				return 1;
			}
			// A creature's depthY is posY + height, so offsetY is the creature's top relative to
			// this object. A top inside this object's vertical span also returns 1.
			if (other.entityType == 1) {
				int offsetY;
				if ((offsetY = relY - creature.height) >= 0 && offsetY <= this.height) {
					return 1;
				}
			}
		}
		return 0;
	}

	public final boolean containsPoint(int x, int y) {
		if (!this.hittable) {
			return false;
		}
		int relX = x - this.posX;
		int relY = y - this.posY;
		// Edges are inclusive, so a point at posX + width still goes on to the polygon test.
		if (relX < 0 || relX > this.width || relY < 0 || relY > this.height) {
			return false;
		}
		int offset = this.hitOffset;
		byte ax = GameObject.hitPolygons[offset++];
		byte ay = GameObject.hitPolygons[offset++];
		byte bx = GameObject.hitPolygons[offset++];
		byte by = GameObject.hitPolygons[offset++];
		byte cx = GameObject.hitPolygons[offset++];
		byte cy = GameObject.hitPolygons[offset++];
		byte dx = GameObject.hitPolygons[offset++];
		byte dy = GameObject.hitPolygons[offset];
		// The point is inside the quadrilateral when all edge cross products have the same sign.
		int crossAB = (relY - ay) * (bx - ax) - (relX - ax) * (by - ay);
		int crossBC = (relY - by) * (cx - bx) - (relX - bx) * (cy - by);
		int crossCD = (relY - cy) * (dx - cx) - (relX - cx) * (dy - cy);
		int crossDA = (relY - dy) * (ax - dx) - (relX - dx) * (ay - dy);
		// With the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), all four products are
		// 50, so the point is inside. A product of zero counts with the non-negative side.
		if ((crossAB & 0x80000000) == (crossBC & 0x80000000) && (crossBC & 0x80000000) == (crossCD & 0x80000000) && (crossCD & 0x80000000) == (crossDA & 0x80000000)) {
			return true;
		}
		return false;
	}

	public final boolean overlaps(GameObject other) {
		int ax1 = this.posX;
		int ay1 = this.posY;
		int ax2 = ax1 + this.width;
		int ay2 = ay1 + this.height;
		int bx1 = other.posX;
		int by1 = other.posY;
		int bx2 = bx1 + other.width;
		int by2 = by1 + other.height;
		// The comparisons are inclusive, so boxes that only touch along an edge count as
		// overlapping.
		if ((bx2 <= bx1 || bx2 >= ax1) && (by2 <= by1 || by2 >= ay1) && (ax2 <= ax1 || ax2 >= bx1) && (ay2 <= ay1 || ay2 >= by1)) {
			return true;
		}
		return false;
	}

	/**
	 * Zeroes health. Types below 20 become inactive and types below 26 become unhittable, while
	 * higher types keep both flags set.
	 */
	public void reset() {
		this.health = 0;
		this.active = this.type >= 20;
		this.hittable = this.type >= 26;
	}

	public final void draw(Graphics gfx) {
		// Uses the same healthy or zero-health icon pair the constructor measured, so the icon
		// changes as soon as health reaches zero.
		int index = (this.type << 2) + (this.health != 0 ? 0 : 2);
		byte icon = GameObject.iconTable[index + 1];
		if (GameObject.iconTable[index] == 0) {
			GameObject.smallSheet.drawFrame(gfx, icon, this.posX, this.posY, 20);
		} else {
			GameObject.largeSheet.drawFrame(gfx, icon, this.posX, this.posY, 20);
		}
	}

	public final void drawHealthBar(Graphics gfx, int cameraTop) {
		// The 26-pixel bar is centred on the object and placed 7 pixels above it, or 2 pixels
		// below it when above would start over cameraTop.
		int barX = this.posX + (this.width >> 1) - 13;
		int barY;
		if ((barY = this.posY - 7) < cameraTop) {
			barY = this.posY + this.height + 2;
		}
		gfx.setColor(0);
		gfx.fillRect(barX, barY, 26, 5);
		gfx.setColor(0xFF0000);
		gfx.fillRect(barX + 1, barY + 1, 24, 3);
		gfx.setColor(0xFF00);
		// (health << 4) + (health << 3) is health * 24, so the green fill covers the 24-pixel
		// interior in proportion to health. Health 5 of 10 fills 12 pixels.
		gfx.fillRect(barX + 1, barY + 1, ((this.health << 4) + (this.health << 3)) / this.maxHealth, 3);
	}
}
