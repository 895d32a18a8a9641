/*
 * Holds a target Node, a 128-byte data buffer with its used length, and a two-int range.
 */
package unnamed;

public final class ReadBuffer {    
    public Node target;
    public byte[] data = new byte[128];
    public int length;
    public int[] range = new int[2];

    public ReadBuffer() {
    }
}
