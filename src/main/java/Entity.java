/**
 * Anything the world orders by depth. entityType is 0 for a placed object, 1 for a creature and 2
 * for a point entity.
 */
public class Entity {
	public byte    entityType;
	public boolean active;
	public byte    layer;
	public int     depthY;
}
