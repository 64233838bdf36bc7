/**
 * A single point, such as where a strike lands. Its y is depthY.
 */
public final class PointEntity extends Entity {
	public int pointX;

	public PointEntity() {
		this.entityType = 2;
	}
}
