package unnamed;

/**
 * What Matrix's collision code reports about a contact: how far along the displacement it came
 * (1024 = the whole way), where, the edge or normal that was hit, and what was hit.
 */
public final class ContactInfo {
	/**
	 * A value of 512 means the body stopped halfway along the displacement.
	 */
	public int fraction;
	public int[] contactPos = new int[2];
	public int[] normal = new int[2];
	public Camera hitBody;
	public int hitHeading;
	public boolean overlap;
	public boolean fromTile;
	public int cellCol;
	public int cellRow;
}
