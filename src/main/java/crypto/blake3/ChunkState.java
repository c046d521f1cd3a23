/*
 * Tracks one 1024-byte chunk: a 64-byte block buffer with its fill level, the count of blocks
 * already compressed, the running chaining value, and the chunk's counter and flags.
 */
package crypto.blake3;

public final class ChunkState {
    public byte[] block = new byte[64];
    public byte blockLength = 0;
    public byte blocksCompressed = 0;
    public int[] chainingValue;
    public final long counter;
    public final int flags;

    public ChunkState(int[] chainingValue, long counter, int flags) {
        this.chainingValue = chainingValue;
        this.counter = counter;
        this.flags = flags;
    }
}
