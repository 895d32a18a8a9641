/*
 * Pairs an Actor and a ReadBuffer, both created with it, with an index.
 */
package unnamed;

public final class Snapshot  {    
    public Actor actor = new Actor();
    public int index;
    public ReadBuffer buffer = new ReadBuffer();

    public Snapshot() {
    }
}
