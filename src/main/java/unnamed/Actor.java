/*
 * Plain data record for one moving object: state, two-int velocity, acceleration, position and
 * size vectors, node links, neighbouring Actor links and ordering fields.
 */
package unnamed;

public final class Actor {
	public int state;
	public int flags;
	public int timer;
	public int[] velocity = new int[2];
	public int[] acceleration = new int[2];
	public int[] position = new int[2];
	public int[] size = new int[2];
	public Node node;
	public Node previousNode;
	public Actor prev;
	public Actor next;
	public int index;
	public int height;
	public int zIndex;
	public int type;
	public int group;

	public Actor() {
	}
}
