package unnamed;

/**
 * A vehicle, or Tanner on foot: a Camera body (position, radius in zoom, corner vertices in the
 * layer vectors, heading in degrees, speed along the heading in 1/1024 pixel per tick) with the
 * state the driving code and GameView read.
 */
public class Car extends Camera {
	public boolean marked;
	public boolean active;
	// the body's radius in fixed point, and its sprite's height in pixels
	public int extent;
	public int height;
	public int health = 100;
	public int[] velocity = new int[2];
	public int kind;
	// options set by VehicleSetup
	public boolean directional = true;
	public boolean traction = true;
	public boolean activeCamera = true;
	public boolean laneChange;
	// a lane change in progress: the sideways distance left, in 1/1024 pixel
	public int laneShift;

	public Car(int kind, int halfLength, int halfWidth) {
		this.kind = kind;
		// Corners in 1/1024 pixel around the centre: half length 7 and half width 4 give (±7168,
		// ±4096).
		int[][] corners = {{-halfLength << 10, -halfWidth << 10}, {halfLength << 10, -halfWidth << 10},
				{halfLength << 10, halfWidth << 10}, {-halfLength << 10, halfWidth << 10}};
		// One pixel beyond the half length, so 7 gives 8192.
		extent = (halfLength + 1) << 10;
		height = halfLength * 2;
		load(0, extent, corners, 4);
	}

	/** Turns the body to the heading (degrees, 0 east, 90 south) and rotates its corners. */
	public void turnTo(int degrees) {
		// Java's % keeps the sign, so -12 stays -12 here and becomes 348 below.
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		setHeading(degrees);
		setRotation(degrees << 10);
	}
}
