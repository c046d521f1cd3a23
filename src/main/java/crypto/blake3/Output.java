package crypto.blake3;

import java.util.Arrays;

/**
 * A node of the BLAKE3 tree not yet compressed: its input chaining value, block words, counter,
 * block length and flags. Compressed once it gives the node's chaining value; with flag 8 (ROOT)
 * it gives the output blocks (Blake3Hasher.digest does that).
 */
public final class Output {
    public final int[] inputChainingValue;
    public final int[] blockWords;
    public final long counter;
    public final int blockLength;
    public final int flags;

    public Output(int[] inputChainingValue, int[] blockWords, long counter, int blockLength, int flags) {
        this.inputChainingValue = inputChainingValue;
        this.blockWords = blockWords;
        this.counter = counter;
        this.blockLength = blockLength;
        this.flags = flags;
    }

    public static int[] chainingValue(Output output) {
        return Arrays.copyOfRange(Blake3Hasher.compress(output.inputChainingValue, output.blockWords, output.counter, output.blockLength, output.flags), 0, 8);
    }
}
