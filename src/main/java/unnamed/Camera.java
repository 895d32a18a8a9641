package unnamed;

/**
 * Camera state: a fixed-point position with its 1024-unit cell, optional clamping bounds, and up
 * to ten vertices, given in localVertices and rotated into vertices.
 */
public class Camera {
	public boolean flipped;
	public boolean visible;
	public boolean dirty;
	public boolean locked;
	public int angle = 0, turnRate;
	public int[] position = new int[2];
	public int cellX, cellY;
	public int maxX, maxY;
	public boolean boundsEnabled = false;
	public int[][] localVertices, vertices;
	public int vertexCount, rotation;
	public int depth, pivotX;
	public int tilt, zoom, clipWidth, speed, frameIndex, targetId = -1;
	public int lodLevel, offsetY, ticks = 0, heading = 0;

	public Camera() {
		// Ten slots of two ints each are allocated once, so load and setRotation can write into
		// them without allocating; vertexCount above ten would index past these.
		this.localVertices = new int[10][];
		this.vertices = new int[10][];
		for (int i = 0; i < 10; i++) {
			this.localVertices[i] = new int[2];
			this.vertices[i] = new int[2];
		}
		this.depth = 1;
		// reset leaves zoom, position and the vertex arrays untouched; it only clears flags, bounds
		// and the vertex count.
		this.reset();
	}

	public void reset() {
		this.heading = 0;
		this.flipped = false;
		this.visible = false;
		this.boundsEnabled = false;
		this.maxX = 0;
		this.maxY = 0;
		this.vertexCount = 0;
		this.rotation = 0;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	/**
	 * Sets the camera position (world coordinates are in 1024-unit cells).
	 */
	public void setPosition(int x, int y) {
		// Clamping applies only after setBounds; a negative x then becomes 0 and x above maxX
		// becomes maxX, e.g. bounds of 3 cells cap x at 3072.
		if (this.boundsEnabled) {
			// Clamp X coordinate
			if (x < 0) {
				x = 0;
			} else if (x > this.maxX) {
				x = this.maxX;
			}
			
			// Clamp Y coordinate
			if (y < 0) {
				y = 0;
			} else if (y > this.maxY) {
				y = this.maxY;
			}
		}
		
		// Set X: store full position and cell (position >> 10)
		this.position[0] = x;
		// An arithmetic shift, so negative positions round down: -1 gives cell -1, 1023 gives 0,
		// 1024 gives 1.
		this.cellX = x >> 10;
		
		// Set Y: store full position and cell (position >> 10)
		this.position[1] = y;
		this.cellY = y >> 10;
	}

	/**
	 * Sets the camera world bounds (in 1024-unit cells).
	 */
	public void setBounds(int width, int height) {
		this.boundsEnabled = true;
		// Width and height are in cells and become position units, e.g. 5 cells gives maxX 5120.
		this.maxX = width << 10;
		this.maxY = height << 10;
	}

	/**
	 * Sets whether the camera is visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return this.visible;
	}

	public boolean getFlipped() {
		return this.flipped;
	}

	/**
	 * Sets whether the camera is flipped.
	 */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	/**
	 * Loads a camera config with vertices and rotation.
	 */
	public void load(int rotation, int zoom, int[][] localVertices, int vertexCount) {
		this.zoom = zoom;
		
		// Source vectors are copied first and vertexCount is set before setRotation, because
		// setRotation reads only the first vertexCount slots.
		for (int i = 0; i < vertexCount; i++) {
			FixedMath.copy(this.localVertices[i], localVertices[i]);
		}
		
		this.vertexCount = vertexCount;
		this.setRotation(rotation);
	}

	/**
	 * Applies rotation to all vertices using a rotation matrix.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		
		// With no vertices only the stored rotation changes; vertices keep whatever they held
		// before.
		if (this.vertexCount <= 0) {
			return;
		}
		
		// Zero rotation skips the trig and copies each vector as it is.
		if (rotation != 0) {
			// Angle is taken from the high bits (rotation >> 10)
			int sin = FixedMath.sin(rotation >> 10);
			int cos = FixedMath.cos(rotation >> 10);
			
			// Build rotation matrix: [cos, -sin, sin, cos]
			FixedMath.setMatrix(Matrix.tempMatrix, cos, -sin, sin, cos);
			
			// Apply rotation to each vertex
			for (int i = 0; i < this.vertexCount; i++) {
				FixedMath.transform(this.vertices[i], Matrix.tempMatrix, this.localVertices[i]);
			}
		} else {
			// No rotation: just copy the vertices
			for (int i = 0; i < this.vertexCount; i++) {
				FixedMath.copy(this.vertices[i], this.localVertices[i]);
			}
		}
	}

	/**
	 * Moves the camera by the given delta.
	 */
	public void move(int dx, int dy) {
		// Moving goes through setPosition, so bounds clamping and cell updates also apply to
		// relative moves.
		this.setPosition(this.position[0] + dx, this.position[1] + dy);
	}
}
