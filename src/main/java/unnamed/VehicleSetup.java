package unnamed;

/** Puts the driving options chosen in Options on a car. */
public final class VehicleSetup {
	/**
	 * Copies each flag as given; a null car throws NullPointerException.
	 */
	public static void configure(Car car, boolean directional, boolean traction, boolean activeCamera,
			boolean laneChange) {
		car.directional = directional;
		car.traction = traction;
		car.activeCamera = activeCamera;
		car.laneChange = laneChange;
	}
}
