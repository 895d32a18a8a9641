/*
 * Holds data for one tree node: an actor, a parent link, up to four children, a two-int position
 * and byte and int fields.
 */
package unnamed;

public final class Node {
   public Actor actor;
   public Node parent;
   public int depth;
   public int count;
   public int size;
   public Node[] children = new Node[4];
   public byte type;
   public byte flags;
   public byte state;
   public int[] position = new int[2];
}
